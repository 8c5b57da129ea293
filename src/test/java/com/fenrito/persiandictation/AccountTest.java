package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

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

    @Test public void logOutReturnsThePageToTheLoggedOutSummary() throws Exception {
        signIn("09124444444");
        activity.account();
        choose(3);
        assertEquals(List.of(FREE, LOGGED_OUT), sent("account"));
    }
}
