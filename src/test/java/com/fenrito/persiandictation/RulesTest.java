/*
 * Tests LanguageDetector's signal check, speech trimming, confidence bar and minimum speech
 * length, GrantSignature's Ed25519 checks, and ArabicReshaper's choice of presentation forms, all
 * without an activity. pcm and join build 16-bit little-endian audio in 960-byte chunks of 480
 * samples, which is 30 ms each at the 16 kHz that 16 chunks = 480 ms implies.
 */
package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

/** The rules of the parts that need no Android host: language detection, signatures and shaping. */
public class RulesTest {
    /**
     * The loop steps 4 bytes and fills only the first of each pair of samples, so every other
     * sample is amplitude and the rest stay zero; pcm(n, 0) is n chunks of silence.
     */
    static byte[] pcm(int chunks, int amplitude) {
        byte[] out = new byte[chunks * 960];
        for (int i = 0; i < out.length; i += 4) { out[i] = (byte) amplitude; out[i + 1] = (byte) (amplitude >> 8); }
        return out;
    }

    static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test public void hasSignalNeedsAMeanSquareOf1024OverWholeSamples() {
        // {32, 0} is a sample of 32, whose square is 1024, so a mean of 1024 passes; 31 gives 961
        // and fails. A trailing odd byte is ignored, and a length of 0 never has signal.
        assertTrue(LanguageDetector.hasSignal(new byte[] {32, 0, 32, 0}, 4));
        assertFalse(LanguageDetector.hasSignal(new byte[] {31, 0, 31, 0}, 4));
        assertTrue(LanguageDetector.hasSignal(new byte[] {32, 0, 127}, 3));
        assertFalse(LanguageDetector.hasSignal(new byte[] {127, 127}, 0));
    }

    /**
     * The first case keeps 15 chunks: the single loud chunk, seven before it and seven after; the
     * 500-byte tail is less than a chunk and is dropped.
     */
    @Test public void speechOnlyKeepsChunksAboveTheFloorPaddedBySevenAndDropsAPartialChunk() {
        // Every other sample at 1000 (about -36 dBFS) and at 40 (about -64 dBFS, under the -55 floor).
        assertEquals(15 * 960, LanguageDetector.speechOnly(join(pcm(20, 0), pcm(1, 1000), pcm(20, 0), new byte[500])).length);
        // Speech at the very start has nothing before it to pad, so 2 + 7 chunks remain.
        assertEquals(2 * 960 + 7 * 960, LanguageDetector.speechOnly(join(pcm(2, 1000), pcm(20, 0))).length);
        // A level of 40 is under the floor, so nothing is kept.
        assertEquals(0, LanguageDetector.speechOnly(join(pcm(20, 0), pcm(1, 40), pcm(20, 0))).length);
        // Audio that is loud all the way through comes back empty.
        assertEquals(0, LanguageDetector.speechOnly(pcm(30, 1000)).length);
        assertEquals(0, LanguageDetector.speechOnly(new byte[959]).length);
    }

    @Test public void confidenceBarFallsWithDurationAndNeedsATenthsLead() {
        // At 3000 ms, .80 with .65 second passes but .72 second fails (a lead of .08, under a
        // tenth). Under 1000 ms nothing is confident; at 1500 ms .84 fails and .86 passes; by 6000
        // ms .61 passes, and by 10000 ms .51. "other" and "nospeech" never count as confident.
        assertTrue(new LanguageDetector.Prediction("fa", .80f, .65f, 3000).confident());
        assertFalse(new LanguageDetector.Prediction("fa", .80f, .72f, 3000).confident());
        assertFalse(new LanguageDetector.Prediction("fa", .99f, 0f, 999).confident());
        assertFalse(new LanguageDetector.Prediction("fa", .84f, 0f, 1500).confident());
        assertTrue(new LanguageDetector.Prediction("fa", .86f, 0f, 1500).confident());
        assertTrue(new LanguageDetector.Prediction("fa", .61f, .4f, 6000).confident());
        assertTrue(new LanguageDetector.Prediction("fa", .51f, .4f, 10000).confident());
        assertFalse(new LanguageDetector.Prediction("other", .99f, 0f, 20000).confident());
        assertFalse(new LanguageDetector.Prediction("nospeech", .99f, 0f, 20000).confident());
    }

    @Test public void predictGivesNothingUnderHalfASecondOfSpeech() throws Exception {
        try (LanguageDetector detector = new LanguageDetector(new File("stubs/voice-service/models/lid"))) {
            // Two loud chunks keep 16 (480 ms), three keep 17 (510 ms).
            assertNull(detector.predict(join(pcm(20, 0), pcm(2, 1000), pcm(20, 0))));
            assertEquals(510, detector.predict(join(pcm(20, 0), pcm(3, 1000), pcm(20, 0))).speechMs);
        }
    }

    @Test public void signaturesVerifyOnlyWhenCanonicalAndWhole() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] message = "grant".getBytes(StandardCharsets.UTF_8), key = keys.getPublic().getEncoded();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        // The strict and the legacy check both accept a real signature and both reject it for a
        // changed message.
        assertTrue(GrantSignature.verify(key, message, signature));
        assertTrue(GrantSignature.verifyLegacy(key, message, signature));
        assertFalse(GrantSignature.verify(key, "grant!".getBytes(StandardCharsets.UTF_8), signature));
        assertFalse(GrantSignature.verifyLegacy(key, "grant!".getBytes(StandardCharsets.UTF_8), signature));
        // A signature one byte short is refused.
        assertFalse(GrantSignature.verify(key, message, java.util.Arrays.copyOf(signature, 63)));
        // S + L verifies in lax verifiers; it is refused as non-canonical.
        byte[] s = new byte[32];
        // Bytes 32 to 63 hold S little-endian; reading them backwards gives the big-endian order
        // that BigInteger expects.
        for (int i = 0; i < 32; i++) s[i] = signature[63 - i];
        byte[] sum = new BigInteger(1, s).add(new BigInteger("1000000000000000000000000000000014def9dea2f79cd65812631a5cf5d3ed", 16)).toByteArray();
        byte[] lax = signature.clone();
        // Writes the low 32 bytes of the sum back in little-endian order, leaving the first half
        // (R) unchanged.
        for (int i = 0; i < 32; i++) lax[32 + i] = sum[sum.length - 1 - i];
        assertFalse(GrantSignature.verify(key, message, lax));
    }

    @Test public void shapeChoosesFormsByNeighboursPassingOverMarks() {
        // Beh takes its initial form, seen its medial form and meem its final form.
        assertEquals("\uFE91\uFEB4\uFEE2", ArabicReshaper.shape("بسم"));
        assertEquals("\uFE8F", ArabicReshaper.shape("ب"));
        // Dal and alef do not join to the letter after them, so each following beh stands
        // isolated.
        assertEquals("\uFEA9\uFE8F \uFE8D\uFE8F", ArabicReshaper.shape("دب اب"));
        // The fatha is passed over, so the two behs still join as initial and final.
        assertEquals("\uFE91\u064E\uFE90", ArabicReshaper.shape("بَب"));
        // A Latin letter and a digit do not join, so the beh stays isolated.
        assertEquals("a\uFE8F1", ArabicReshaper.shape("aب1"));
        // Tatweel joins forward, so the beh after it takes its final form.
        assertEquals("\u0640\uFE90", ArabicReshaper.shape("\u0640ب"));
    }
}
