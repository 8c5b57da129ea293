package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import voiceservice.VoiceService;

public class AccountTest extends AppTest {
    static final String LOGGED_OUT = "ورود به حساب · ۱۵ دقیقه فارسی رایگان", FREE = "فارسی رایگان · ۱۵:۰۰ باقی‌مانده";

    void choose(int item) throws Exception {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test public void signInRefusesAWrongPhoneAndCodeThenLogsInAndRefreshes() throws Exception {
        activity.account();
        answer("12345");
        activity.account();
        answer("09121111111");
        answer(String.format("%06d", (Integer.parseInt(service.codes.get("09121111111")) + 1) % 1000000));
        assertEquals(List.of(VoiceAccount.explain(new VoiceAccount.Failure("invalid_phone")),
                VoiceAccount.explain(new VoiceAccount.Failure("otp_invalid"))), sent("message"));
        assertTrue(sent("account").isEmpty());
        signIn("09121111111");
        activity.account();
        choose(0);
        assertEquals(List.of(FREE, FREE), sent("account"));
    }

    @Test public void subscribeOpensTheCheckoutAndStaysUnpaid() throws Exception {
        signIn("09122222222");
        activity.account();
        choose(1);
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertTrue(checkout.getDataString().startsWith("https://voice-service.example/voicetext/checkout/"));
        assertEquals(List.of(FREE, FREE), sent("account"));
    }

    @Test public void supportSendsListsOpensRepliesAndPagesInOlderMessages() throws Exception {
        signIn("09123333333");
        activity.account();
        choose(2);
        choose(0);
        answer("پیام 0");
        assertEquals("پیام 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        choose(1);
        for (int i = 1; i <= 5; i++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            answer("پیام " + i);
        }
        AlertDialog conversation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(conversation).getMessage().toString().contains("پیام 5"));
        assertFalse(shadowOf(conversation).getMessage().toString().contains("پیام 0"));
        conversation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("شما: پیام 0\n"));
    }

    /** A reply envelope signed with the stand-in's key. */
    static JSONObject signed(JSONObject payload) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(Files.readAllBytes(Paths.get("stubs/voice-service/signing-key.txt"))))));
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        signer.update(bytes);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return new JSONObject().put("payload", base64.encodeToString(bytes)).put("signature", base64.encodeToString(signer.sign()));
    }

    JSONObject contract(VoiceAccount account, String kind, long time) throws Exception {
        return new JSONObject().put("package", activity.getPackageName()).put("device_id", account.deviceId())
                .put("nonce", "n").put("kind", kind).put("server_time", time);
    }

    @Test public void verifyRefusesAForeignSignatureAndEveryContractMismatch() throws Exception {
        VoiceAccount account = new VoiceAccount(activity);
        assertEquals(5, account.verify(signed(contract(account, "k", 5)), "n", "k").getLong("server_time"));
        account.verify(signed(contract(account, "k", 5).put("nonce", "any")), null, "k");
        for (Object[] wrong : new Object[][] {{"package", "other"}, {"device_id", "0"}, {"nonce", "m"}, {"kind", "j"}, {"server_time", 0}})
            assertThrows(wrong[0].toString(), SecurityException.class,
                    () -> account.verify(signed(contract(account, "k", 5).put((String) wrong[0], wrong[1])), "n", "k"));
        JSONObject forged = signed(contract(account, "k", 5)).put("payload", signed(contract(account, "k", 6)).getString("payload"));
        assertThrows(SecurityException.class, () -> account.verify(forged, "n", "k"));
        String generic = VoiceAccount.explain(new java.io.IOException());
        assertEquals(generic, VoiceAccount.explain(new VoiceAccount.Failure("unknown")));
        assertNotEquals(generic, VoiceAccount.explain(new VoiceAccount.Failure("free_time_finished")));
    }

    @Test public void savedGrantsMustKeepThePolicyAndPaidLapsesWithoutVerification() throws Exception {
        signIn("09125555555");
        VoiceAccount account = new VoiceAccount(activity);
        long now = VoiceService.now();
        Object[][] grants = {{}, {"monthly_price_toman", 98000}, {"verified_until", now + 1001},
                {"expires_at", now + 90000, "verified_until", now + 86401}, {"free_remaining_ms", 900001}};
        for (Object[] change : grants) {
            JSONObject grant = contract(account, "voice_entitlement", now).put("paid", true).put("expires_at", now + 1000)
                    .put("verified_until", now + 10).put("monthly_price_toman", 99000).put("period_days", 30)
                    .put("sku", "monthly_99000").put("free_persian_ms", 900000).put("free_remaining_ms", 0);
            for (int i = 0; i < change.length; i += 2) grant.put((String) change[i], change[i + 1]);
            activity.getSharedPreferences("voice_account", 0).edit().putString("grant", signed(grant).toString())
                    .putLong("grant_anchor", SystemClock.elapsedRealtime()).commit();
            assertEquals(grant.toString(), change.length == 0, new VoiceAccount(activity).paid());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(new VoiceAccount(activity).paid());
    }

    @Test public void recordingRollsLeasesOverCheckpointsAndKeepsItsJournalThroughAFailedSettle() throws Exception {
        signIn("09126666666");
        VoiceAccount account = new VoiceAccount(activity);
        SharedPreferences prefs = activity.getSharedPreferences("voice_account", 0);
        VoiceAccount.Recording recording = account.recording("fa");
        recording.acceptBytes(3200);
        assertEquals(30000, new JSONArray(prefs.getString("settlements", "")).getJSONObject(0).getInt("used_ms"));
        for (int i = 1; i < 10; i++) recording.acceptBytes(3200);
        assertEquals(1000, new JSONArray(prefs.getString("settlements", "")).getJSONObject(0).getInt("used_ms"));
        for (int i = 10; i < 300; i++) recording.acceptBytes(3200);
        assertEquals(3200, recording.acceptBytes(3200));
        assertEquals(VoiceService.FREE_MS - 60000, service.accounts.get("09126666666").freeRemainingMs);
        service.stop();
        recording.close();
        assertEquals(100, new JSONArray(prefs.getString("settlements", "")).getJSONObject(0).getInt("used_ms"));
        service.listen(443);
        account.flushSettlements();
        assertEquals(VoiceService.FREE_MS - 30100, service.accounts.get("09126666666").freeRemainingMs);
        assertEquals("[]", prefs.getString("settlements", ""));
    }

    @Test public void logOutReturnsThePageToTheLoggedOutSummary() throws Exception {
        signIn("09124444444");
        activity.account();
        choose(3);
        assertEquals(List.of(FREE, LOGGED_OUT), sent("account"));
    }
}
