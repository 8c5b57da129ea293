/*
 * Checks the page host and the recorder control. It covers which requests the WebViewClient serves
 * from app assets, which it blocks, and which it hands to another app. It also checks that events
 * reach the page only after the page has loaded. Last, it checks that VoiceRecorderView calls its
 * actions only when ready and that a swipe up during a hold locks the recording.
 */
package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules of the page host and the recorder control. */
public class ScreenTest extends AppTest {
    /**
     * Every method called on this proxy returns the parsed Uri, so only getUrl gives a meaningful
     * answer.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test public void pageServesItsAssetsAloneAndSendsHttpsLinksOut() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("voiceNativeEvent"));
        // An asset that does not exist gets an empty body, not null.
        WebResourceResponse missing = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/app.js"));
        assertEquals(-1, missing.getData().read());
        // A path that climbs out with .. gets null.
        assertNull(client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/../voice-account.json")));
        assertEquals(-1, client.shouldInterceptRequest(web, request("https://voice-service.example/index.html")).getData().read());
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/index.html")));
        // An http link is consumed but opens nothing; only https is handed to another activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void eventsWaitForThePageLoad() throws Exception {
        Page.scripts.clear();
        // Events sent before onPageFinished are dropped, not queued: "lost" never reaches the
        // page.
        ApprovedUi ui = new ApprovedUi(activity, null, "{\"a\":1}");
        ui.event("draft", "\"lost\"");
        assertTrue(Page.scripts.isEmpty());
        shadowOf(ui.view).getWebViewClient().onPageFinished(ui.view, "");
        ui.event("draft", "\"kept\"");
        // Finishing the load sends the restore state exactly once.
        assertEquals(1, sent("restore").size());
        assertEquals(List.of("kept"), sent("draft"));
    }

    @Test public void recorderStartsOnlyWhenReadyAndASwipeUpLocksAHold() {
        List<String> asked = new ArrayList<>();
        VoiceRecorderView view = new VoiceRecorderView(activity, new VoiceRecorderView.Actions() {
            @Override public void start() { asked.add("start"); }
            @Override public void stop() { asked.add("stop"); }
            @Override public void cancel() { asked.add("cancel"); }
        });
        view.layout(0, 0, 1000, 1000);
        // Clicks before ready, and after ready(true) followed by finishing, call no action.
        view.performClick();
        view.ready(true);
        view.finishing();
        view.performClick();
        assertTrue(asked.isEmpty());
        view.ready();
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // begin marks the recording as started, as the host does once start has run.
        view.begin();
        // Moving 70 dp up during the hold locks it, so the release that follows does not stop.
        touch(view, MotionEvent.ACTION_MOVE, 0, -70);
        touch(view, MotionEvent.ACTION_UP, 0, -70);
        assertEquals(List.of("start"), asked);
        // With the recording locked, a tap stops it.
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(List.of("start", "stop"), asked);
    }
}
