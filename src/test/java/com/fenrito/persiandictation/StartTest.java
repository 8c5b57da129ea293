/*
 * Checks the state right after launch. The restore event must list en-fa as the first model and
 * txt as the output, and the vad, lid and en-fa model files must be on disk. A click on the
 * recorder must report recording at once, then the signed-out login_required message once the
 * queues have run.
 */
package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {
    @Test public void startRestoresThePageDownloadsTheModelsAndReadiesTheRecorder() throws Exception {
        JSONObject restore = (JSONObject) sent("restore").get(0);
        assertEquals("en-fa", restore.getJSONArray("models").getJSONObject(0).getString("model"));
        assertEquals("txt", restore.getString("output"));
        for (String model : new String[] {"vad", "lid", "en-fa"})
            assertTrue(model, new File(activity.getFilesDir(), "models/" + model).isFile());
        recorder.performClick();
        assertEquals("recording", sent("state").get(0));
        idle();
        assertEquals(VoiceAccount.explain(new VoiceAccount.Failure("login_required")), sent("message").get(0));
    }
}
