/*
 * Builds an AutomaticTranscriber directly on the models the activity downloaded, plus a zh model
 * and a language-id file written for each test. It feeds the transcriber tone sequences in
 * 3200-byte pieces, which is 100 ms each of 16 kHz PCM16. The listener records only language
 * reports, commits and warnings into heard, in order, so each test compares the whole sequence of
 * decisions.
 */
package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Routing and turn rules of AutomaticTranscriber, on the stand-in models that the app downloaded. */
public class TranscriberTest extends AppTest {
    final List<String> heard = new ArrayList<>();
    AutomaticTranscriber transcriber;

    /**
     * Writes the zh model file and the given detector file into the models directory, then adds zh
     * to a fresh ModelStore with two codes and two names, so that the reported name shows which
     * variant was chosen.
     */
    AutomaticTranscriber open(String lid) throws Exception {
        File models = new File(activity.getFilesDir(), "models"), lidFile = new File(models, "test-lid");
        Files.writeString(new File(models, "zh").toPath(), "500 nihao\n");
        Files.writeString(lidFile.toPath(), lid);
        ModelStore store = new ModelStore(activity);
        store.models.add(new ModelStore.Model(new JSONObject(
                "{name: zh, codes: [zh-Hant, zh-Hans], names: [Hant, Hans], url: 'https://voice-service.example/models/zh'}")));
        File vad = new File(models, "vad");
        return transcriber = new AutomaticTranscriber(store, new LanguageDetector(lidFile),
                vad, Engine.load(new File(models, "en-fa").getPath(), vad.getPath()), new AtomicBoolean(), new AutomaticTranscriber.Listener() {
            @Override public void progress(String model, long received, long total) { }
            @Override public void language(String model, String language, float confidence) { heard.add(model + "/" + language); }
            @Override public void draft(String text) { }
            @Override public void commit(String text) { heard.add("commit " + text); }
            @Override public void warning(String message) { heard.add("warning"); }
        });
    }

    void push(byte[] pcm) throws Exception {
        // The last piece is shorter when the length is not a multiple of 3200.
        for (int i = 0; i < pcm.length; i += 3200) transcriber.push(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 3200)));
    }

    @Test public void englishGoesToThePersianModelScriptsToTheirVariantAndAMissingLanguageWarnsOnce() throws Exception {
        open("nospeech 0\nfa 240\nen 400\nzh 500\nde 700\nother 900\n");
        push(tones(0, 300, 380, 2000, 0, 1200));
        push(tones(0, 300, 500, 2000, 0, 1200));
        push(tones(0, 300, 700, 2000, 0, 1200));
        // English is reported under the English model and committed; zh is reported under the Hans
        // name. No model in the store covers de, so it gives a single warning and no commit.
        assertEquals(List.of("English/en", "commit hello", "Hans/zh", "commit nihao", "warning"), heard);
    }

    @Test public void aConfirmedLanguageSwitchesOnlyOnAStrongPrediction() throws Exception {
        open("nospeech 0\nzh 500\nja 580\nother 2000\n");
        // 390 ms tones and 90 ms gaps, on 30 ms frames: zh is confirmed at 2 s; at 10 s the mean pitch
        // (about 557 Hz) makes ja the winner at about 0.70, confident but under 0.80.
        int[] pairs = new int[84];
        // Builds 21 pairs of a 390 ms tone and a 90 ms silence: the tones at i = 0 to 32 are 500
        // Hz (nine), the twelve after are 600 Hz, and the silence entries stay 0 Hz.
        for (int i = 0; i < 84; i += 4) { pairs[i] = i < 36 ? 500 : 600; pairs[i + 1] = 390; pairs[i + 3] = 90; }
        push(tones(pairs));
        push(tones(0, 1200));
        // All 21 tones end in one zh turn of 21 words, because the later ja prediction stays under
        // the bar for switching.
        assertEquals(List.of("Hans/zh", "commit nihao" + " nihao".repeat(20)), heard);
    }

    @Test public void turnsEndOnSilenceOrSizeAndLeadingSilenceIsDropped() throws Exception {
        open("nospeech 0\nfa 240\nother 900\n");
        push(tones(0, 300, 180, 2000, 0, 1000));
        // The language is reported first; the commit waits for more silence.
        assertEquals(List.of("فارسی/fa"), heard);
        // Another 100 ms of silence closes the turn.
        push(tones(0, 100));
        assertEquals("commit سلام", heard.get(1));
        // 10 s of silence leaves one chunk in the turn; 199 chunks of tone more make 640000 bytes.
        push(tones(0, 10000, 260, 19800));
        assertEquals(List.of("فارسی/fa", "commit سلام", "فارسی/fa"), heard);
        // This 100 ms piece is the 199th tone chunk, bringing the turn to 640000 bytes, and
        // reaching that size ends it.
        push(tones(260, 100));
        assertEquals("commit خوب", heard.get(heard.size() - 1));
    }

    @Test public void wordsJoinWithOneSpaceUnlessFlagged() throws Exception {
        StringBuilder text = new StringBuilder("x ");
        // The commit's words go onto the builder after "x ": ab, then c joined with no space, the
        // empty word adding nothing, then d after one space. apply returns the partial's tail
        // text, e.
        assertEquals("e", AutomaticTranscriber.apply(new JSONArray("[{type: commit, words: [{text: ab}, {text: c, join: true},"
                + " {text: ''}, {text: d}]}, {type: partial, open: [], tail: [{text: e}]}]"), text, "old"));
        assertEquals("x abc d", text.toString());
    }
}
