/*
 * Loads a language-identification model into native memory and classifies mono 16-bit PCM. predict
 * strips silence with speechOnly, caps the length, gets one probability per entry of languages
 * from Engine.lidPredict, and wraps the top two scores in a Prediction. This object owns the
 * native handle until close frees it and zeroes it, so a second close does nothing.
 */
package com.fenrito.persiandictation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Classifies mono PCM16 audio with a native language-identification model. */
final class LanguageDetector implements AutoCloseable {
    static final class Prediction {
        /**
         * runnerUp is the highest probability among the non-winning languages, and speechMs is the
         * duration of the kept speech.
         */
        final String language; final float confidence, runnerUp; final int speechMs;
        Prediction(String language, float confidence, float runnerUp, int speechMs) {
            this.language = language; this.confidence = confidence; this.runnerUp = runnerUp;
            this.speechMs = speechMs;
        }
        /**
         * The winner must clear a bar that depends on duration and lead the runner-up by 0.10.
         * With 3 s of speech, 0.80 against 0.65 passes (bar 0.75, gap 0.15), but 0.80 against 0.72
         * fails the gap.
         */
        boolean confident() {
            return !"other".equals(language) && !"nospeech".equals(language)
                    && confidence >= minimum(speechMs) && confidence - runnerUp >= 0.10f;
        }
    }

    private long handle;
    final String[] languages;

    LanguageDetector(File model) throws IOException {
        byte[] bytes;
        try (InputStream in = new FileInputStream(model); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The whole file is buffered because lidLoad takes a byte array, not a path.
            byte[] buffer = new byte[64 * 1024]; for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        }
        handle = Engine.lidLoad(bytes);
        if (handle == 0) throw new IOException("مدل تشخیص زبان بارگذاری نشد.");
        languages = Engine.lidLanguages(handle);
    }
    Prediction predict(byte[] pcm) throws IOException {
        byte[] speech = speechOnly(pcm);
        int length = Math.min(speech.length, 960_000);
        // Dividing by 32 treats audio as 32 bytes per millisecond, which is 16 kHz PCM16. The 960
        // 000-byte cap is therefore 30 s, and under 500 ms of speech gives null.
        int speechMs = length / 32;
        if (speechMs < 500) return null;
        float[] probabilities = new float[languages.length];
        if (!Engine.lidPredict(handle, speech, 0, length, false, probabilities))
            throw new IOException("تشخیص زبان انجام نشد؛ زبان را دستی انتخاب کن.");
        int best = 0;
        // On a tie the lower index wins.
        for (int i = 1; i < probabilities.length; ++i) if (probabilities[i] > probabilities[best]) best = i;
        float runner = 0; for (int i = 0; i < languages.length; ++i) if (i != best)
            runner = Math.max(runner, probabilities[i]);
        return new Prediction(languages[best], probabilities[best], runner, speechMs);
    }
    private static float minimum(int speechMs) {
        if (speechMs < 1_000) return 2.00f;
        if (speechMs < 2_000) return 0.85f;
        if (speechMs < 5_000) return 0.75f;
        if (speechMs < 10_000) return 0.60f;
        return 0.50f;
    }

    /**
     * The mean square over whole samples must be at least 1024, which means an RMS of at least 32
     * on the 16-bit scale. A trailing odd byte is ignored, and a length of 0 gives false.
     */
    static boolean hasSignal(byte[] pcm, int length) {
        long energy = 0; for (int i = 0; i + 1 < length; i += 2) {
            short sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8); energy += sample * sample;
        }
        int samples = length / 2; return samples > 0 && energy / samples >= 1024L;
    }
    static byte[] speechOnly(byte[] pcm) {
        int chunkBytes = 960; // 480 PCM16 samples per chunk
        // Each 960-byte chunk is 30 ms at 16 kHz, and a partial final chunk is dropped.
        int chunks = pcm.length / chunkBytes; if (chunks == 0) return new byte[0];
        float[] levels = new float[chunks];
        for (int c = 0; c < chunks; ++c) {
            double energy = 0;
            for (int i = c * chunkBytes; i < (c + 1) * chunkBytes; i += 2) {
                double sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8) / 32768.0; energy += sample * sample;
            }
            // The level is mean power in dB relative to full scale, and 1e-12 keeps a silent chunk
            // at -120 dB instead of negative infinity.
            levels[c] = (float) (10 * Math.log10(energy / (chunkBytes / 2) + 1e-12));
        }
        float[] sorted = levels.clone(); Arrays.sort(sorted);
        // Keep chunks 12 dB above the 10th-percentile noise floor, padded by 7 chunks on each side.
        float threshold = Math.max(sorted[(int) (chunks * 0.10f)] + 12f, -55f);
        boolean[] keep = new boolean[chunks]; int kept = 0;
        for (int c = 0; c < chunks; ++c) if (levels[c] > threshold) {
            // Marking a chunk only when it is not yet kept keeps the count exact where padding
            // windows overlap, so result is sized correctly.
            for (int n = Math.max(0, c - 7); n <= Math.min(chunks - 1, c + 7); ++n) if (!keep[n]) { keep[n] = true; ++kept; }
        }
        byte[] result = new byte[kept * chunkBytes]; int offset = 0;
        for (int c = 0; c < chunks; ++c) if (keep[c]) {
            System.arraycopy(pcm, c * chunkBytes, result, offset, chunkBytes); offset += chunkBytes;
        }
        return result;
    }

    @Override public void close() { if (handle != 0) { Engine.lidFree(handle); handle = 0; } }
}
