package com.fenrito.persiandictation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import voiceservice.VoiceService;

/** Starts the voice-service stand-in and MainActivity as the host starts it, and reads what the page was sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Page.class)
public abstract class AppTest {
    /** Keeps every script sent to the page, not only the last. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static VoiceService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    VoiceRecorderView recorder;

    @AfterClass public static void shut() { service.stop(); }

    @Before public void launch() throws Exception {
        // Started here, not in @BeforeClass, so that its TLS comes from the host's provider (Conscrypt).
        if (service == null) service = VoiceService.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
    }

    /** Launches MainActivity as the host does and finishes its page's load. */
    void open() throws Exception {
        Page.scripts.clear();
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        recorder = (VoiceRecorderView) root.getChildAt(2);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/index.html");
        idle();
    }

    /** The page's bridge, as the page's script calls it. */
    ApprovedUi.Bridge page() { return (ApprovedUi.Bridge) shadowOf(web).getJavascriptInterface("VoiceNative"); }

    /** Touches the recorder's button, moved by dx and dy in dp. */
    static void touch(VoiceRecorderView view, int action, float dx, float dy) {
        float density = view.getResources().getDisplayMetrics().density;
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() - 47 * density + dx * density,
                view.getHeight() - 48 * density + dy * density, 0));
    }

    /** Runs the worker's queue and the UI thread's until both are quiet. */
    void idle() throws Exception {
        for (int i = 0; i < 4; i++) {
            activity.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The data of each event of this type that the page got, parsed. */
    List<Object> sent(String type) throws Exception {
        List<Object> values = new ArrayList<>();
        for (String script : Page.scripts) {
            JSONArray call = new JSONArray("[" + script.substring(script.lastIndexOf("Event(") + 6, script.length() - 1) + "]");
            if (call.getString(0).equals(type)) values.add(new JSONTokener(call.getString(1)).nextValue());
        }
        return values;
    }

    /** Types into the newest dialog's field and confirms it. */
    void answer(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** 16 kHz PCM16 of (Hz, ms) pairs; 0 Hz is silence. */
    static byte[] tones(int... pairs) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int p = 0; p < pairs.length; p += 2)
            for (int i = 0; i < pairs[p + 1] * 16; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * pairs[p] * i / 16000.0));
                out.write(sample); out.write(sample >> 8);
            }
        return out.toByteArray();
    }

    /** The microphone plays pcm once, then gives no bytes; returns after the app has read it all. */
    void speak(byte[] pcm, Runnable start) throws Exception {
        AtomicInteger position = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                int n = Math.min(length, pcm.length - position.get());
                if (n <= 0) { SystemClock.sleep(2); return 0; }
                System.arraycopy(pcm, position.getAndAdd(n), buffer, offset, n);
                return n;
            }
        });
        start.run();
        while (position.get() < pcm.length) Thread.sleep(5);
    }

    void signIn(String phone) throws Exception {
        activity.account();
        answer(phone);
        answer(service.codes.get(phone));
    }
}
