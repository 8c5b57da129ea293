/*
 * Runs whole dictation sessions through MainActivity. Each test signs a phone number in, gives the
 * shadowed microphone a tone sequence through speak, and starts and stops recording from the page
 * bridge or from touches on the recorder. It then reads the draft, commit, state and message
 * events that the page received. The service's account records are read or changed directly, to
 * check how free time is spent, what happens when it runs out, and how start-up recovers after the
 * service was down.
 */
package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import voiceservice.VoiceService;

public class DictationTest extends AppTest {
    /** سلام at 180 Hz and خوب at 260 Hz in the en-fa stand-in model: 2100 ms in all. */
    static final byte[] PERSIAN = tones(0, 300, 180, 500, 0, 400, 260, 500, 0, 400);

    /**
     * Presses the recorder's button, moved dx dp sideways; the shared helper converts dp to pixels
     * with the display density.
     */
    void touch(int action, float dx) { touch(recorder, action, dx, 0); }

    /**
     * Keeps the finger down for 200 ms of main-looper time, so the press acts as a hold that a
     * later release or slide ends.
     */
    void hold() { touch(MotionEvent.ACTION_DOWN, 0); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    @Test public void freePersianFromThePageIsDraftedCommittedAndSpendsFreeTime() throws Exception {
        signIn("09120000001");
        // speak returns only after the app has read every byte, so stop comes after the whole 2100
        // ms has been recorded.
        speak(PERSIAN, () -> page().start("en-fa", "fa"));
        page().stop();
        idle();
        // Several drafts may arrive; one of them only has to be exactly the first word.
        assertTrue(sent("draft").contains("سلام"));
        assertEquals(List.of("سلام خوب"), sent("commit"));
        // Free time falls by exactly the audio's length: 300 + 500 + 400 + 500 + 400 = 2100 ms.
        assertEquals(VoiceService.FREE_MS - 2100, service.accounts.get("09120000001").freeRemainingMs);
        assertEquals("ready", sent("state").get(sent("state").size() - 1));
    }

    @Test public void freeTimeRunningOutMidRecordingStillCommitsWhatWasSaid() throws Exception {
        signIn("09120000007");
        // Leaves 1000 ms against a 1100 ms recording (300 + 500 + 300), so the allowance runs out
        // after the only word has been said.
        service.accounts.get("09120000007").freeRemainingMs = 1000;
        // No stop is sent: the recording must end on its own when the service reports the free
        // time finished.
        speak(tones(0, 300, 180, 500, 0, 300), () -> page().start("en-fa", "fa"));
        idle();
        assertEquals(List.of(VoiceAccount.explain(new VoiceAccount.Failure("free_time_finished"))), sent("message"));
        assertEquals(List.of("سلام"), sent("commit"));
    }

    @Test public void turningTheScreenMidRecordingKeepsTheRecording() throws Exception {
        signIn("09120000008");
        speak(PERSIAN, () -> page().start("en-fa", "fa"));
        // Swaps width and height in dp and sets landscape, then applies the change while the
        // recording is still running.
        Configuration upright = activity.getResources().getConfiguration(), turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        controller.configurationChange(turned);
        page().stop();
        idle();
        assertEquals(List.of("سلام خوب"), sent("commit"));
    }

    @Test public void tapAndHoldOnTheRecorderEachRecordAndCommit() throws Exception {
        signIn("09120000002");
        // A tap (down, then up at once) starts the first recording.
        speak(PERSIAN, () -> { touch(MotionEvent.ACTION_DOWN, 0); touch(MotionEvent.ACTION_UP, 0); });
        // A second tap stops it.
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 0);
        idle();
        speak(PERSIAN, this::hold);
        // Releasing after the hold ends the second recording; both recordings must commit the full
        // text.
        touch(MotionEvent.ACTION_UP, 0);
        idle();
        assertEquals(List.of("سلام خوب", "سلام خوب"), sent("commit"));
    }

    @Test public void slideLeftCancelCommitsNothing() throws Exception {
        signIn("09120000003");
        speak(PERSIAN, this::hold);
        // Slides 150 dp left while holding; releasing there cancels instead of stopping.
        touch(MotionEvent.ACTION_MOVE, -150);
        touch(MotionEvent.ACTION_UP, -150);
        idle();
        assertTrue(sent("commit").isEmpty());
        // The last draft is empty, which clears the draft shown on the page.
        assertEquals("", sent("draft").get(sent("draft").size() - 1));
    }

    @Test public void otherLanguagesAndAutoAreRefusedWhileUnpaid() throws Exception {
        signIn("09120000004");
        // An unpaid account may only use en-fa: both the Arabic start and the auto start must each
        // give the subscription message and record nothing.
        page().start("ar", "ar");
        idle();
        page().start("auto", "auto");
        idle();
        String refused = VoiceAccount.explain(new VoiceAccount.Failure("subscription_required"));
        assertEquals(List.of(refused, refused), sent("message"));
        assertTrue(sent("commit").isEmpty());
    }

    @Test public void paidAutoDownloadsTheModelReportsTheLanguageAndCommitsItsWords() throws Exception {
        signIn("09120000005");
        // Marks the account paid for 30 days, taking 86400 as a day in the service's time unit,
        // which opens auto detection.
        service.accounts.get("09120000005").paidUntil = VoiceService.now() + 30 * 86400;
        // Three tones at 560, 640 and 600 Hz with silences, and a 1500 ms silent tail.
        speak(tones(0, 300, 560, 500, 0, 300, 640, 500, 0, 300, 600, 500, 0, 1500), () -> page().start("auto", "auto"));
        page().stop();
        idle();
        // The last progress event of the model download must show every byte received.
        JSONObject progress = (JSONObject) sent("progress").get(sent("progress").size() - 1);
        assertEquals("العربية", progress.getString("model"));
        assertEquals(progress.getLong("total"), progress.getLong("received"));
        assertEquals("ar", ((JSONObject) sent("language").get(0)).getString("language"));
        assertEquals(List.of("مرحبا صباح شكرا"), sent("commit"));
    }

    @Test public void aTapAfterAFailedStartUpRunsItAgainAndThenRecords() throws Exception {
        signIn("09120000006");
        // Stops the service and deletes the downloaded models, then reopens the activity, so the
        // start-up download has to fail.
        service.stop();
        for (File model : new File(activity.getFilesDir(), "models").listFiles()) model.delete();
        open();
        page().start("en-fa", "fa");
        idle();
        // The failure is shown with the same text that explain gives for an IOException.
        assertEquals(List.of(VoiceAccount.explain(new IOException())), sent("message"));
        // With the service listening again, the next start reruns start-up and ends in ready.
        service.listen(443);
        page().start("en-fa", "fa");
        idle();
        assertEquals("ready", sent("state").get(sent("state").size() - 1));
        speak(PERSIAN, () -> page().start("en-fa", "fa"));
        page().stop();
        idle();
        assertEquals(List.of("سلام خوب"), sent("commit"));
    }
}
