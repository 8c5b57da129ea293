/*
 * Runs a dictation account against a server whose replies are signed, and meters free recording
 * time through server-issued audio leases. Each request carries the package, a hashed device id, a
 * fresh nonce and any session; replies are checked for signature, package, device, nonce and kind
 * before use. The entitlement grant is cached in SharedPreferences together with a monotonic
 * anchor, so paid status can be judged without the wall clock. Leases are written to a settlements
 * journal before any audio is accepted under them, and flushSettlements later reports actual
 * usage. recording() checks login and entitlement, Recording reserves and meters leases, and
 * settle or close hands the journal to flushSettlements.
 */
package com.fenrito.persiandictation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VoiceAccount {
/**
 * Meters one recording. unlimited is taken once from paid() when the object is built: a paid
 * recording never reserves leases but rechecks paid() on every chunk, while a free one counts
 * bytes against the current lease.
 */
final class Recording implements AutoCloseable { private final String language; private String lease = ""; private int allowance, used, lastCheckpoint, usedBytes; private boolean unlimited = paid();
  /**
   * A free recording reserves its first lease here, so a refused reservation throws before any
   * audio is accepted.
   */
  Recording(String language) throws Exception { this.language = language; if (!unlimited) next(); }
  /**
   * The request id is saved before the network call. If the call fails or the process dies,
   * flushSettlements can resend the same id, and a later next() reuses it instead of making a new
   * one.
   */
  private void next() throws Exception { flushSettlements(); String request = prefs.getString("pending_reserve", ""); if (request.isEmpty()) { request = nonce(); prefs.edit().putString("pending_reserve", request).putString("pending_language", language).commit(); }
    // A saved reservation for another language is refused rather than reused under this
    // recording's language.
    if (!language.equals(prefs.getString("pending_language", language))) throw new Failure("recording_already_active");
    // The lease is rejected if its allowance is outside 1..30000 ms, if it is already settled, or
    // if it expires at or before the server's own time.
    JSONObject response = call("/v1/audio/reserve", new JSONObject().put("request_id", request).put("language", language), "audio_lease"); allowance = response.getInt("allowed_ms"); if (allowance < 1 || allowance > 30000 || response.optBoolean("settled") || response.getLong("expires_at") <= response.getLong("server_time")) throw new SecurityException("Invalid audio lease");
    // The lease is journaled at its full allowance before the saved reservation is cleared, so at
    // every moment one of the two keys records it. If the process dies before any checkpoint, the
    // whole allowance is what gets settled.
    lease = response.getString("lease_id"); used = 0; lastCheckpoint = 0; usedBytes = 0; synchronized (VoiceAccount.this) { JSONArray pending = pending(); pending.put(new JSONObject().put("lease_id", lease).put("used_ms", allowance)); savePending(pending); prefs.edit().remove("pending_reserve").remove("pending_language").commit(); if (grant != null) grant.put("free_remaining_ms", response.getLong("free_remaining_ms")); } }
  // allowance is in milliseconds, counted as 32 bytes of audio per millisecond
  int acceptBytes(int requested) throws Exception { if (unlimited) { if (!paid()) throw new Failure("subscription_expired"); return requested; }
    // An exhausted lease is settled and a new one reserved. Accepted bytes are capped at what
    // remains and rounded down to an even count; used rounds up. Example: allowance 30000 gives
    // 960000 bytes; with usedBytes 959990, a request for 4096 accepts 10, used becomes
    // (960000+31)/32 = 30000, and the next call rolls over. The journal is rewritten after every
    // 1000 ms or more of new usage.
    if (used >= allowance) { settle(); next(); } int accepted = Math.min(requested, allowance * 32 - usedBytes) & ~1; usedBytes += accepted; used = (usedBytes + 31) / 32; if (used - lastCheckpoint >= 1000) { checkpoint(); lastCheckpoint = used; } return accepted; }
  /**
   * Overwrites the journal entry's used_ms with the milliseconds actually used, which is lower
   * than the full allowance written when the lease was reserved. The outer lock keeps this
   * read-modify-write of the settlements key from interleaving with flushSettlements.
   */
  private void checkpoint() throws Exception { if (lease.isEmpty()) return; synchronized (VoiceAccount.this) { JSONArray pending = pending(); for (int i = 0; i < pending.length(); i++) if (lease.equals(pending.getJSONObject(i).getString("lease_id"))) pending.getJSONObject(i).put("used_ms", used); savePending(pending); } }
  /**
   * Clearing lease makes a repeated settle a no-op. The final usage is journaled before flushing
   * so the server receives it.
   */
  private void settle() throws Exception { if (lease.isEmpty()) return; checkpoint(); lease = ""; flushSettlements(); }
  /**
   * Errors are swallowed here; entries that were not sent stay in the settlements journal and are
   * retried by the next flushSettlements.
   */
  @Override public void close() { try { settle(); } catch (Exception ignored) {} }
}

/**
 * reason holds the server's error code, or a local code; explain maps it to a message.
 */
static final class Failure extends IOException {
  final String reason; Failure(String reason) { super(reason); this.reason = reason; }
}

private final Context context;
private final SharedPreferences prefs;
private final JSONObject config;
/**
 * Lowercase hex SHA-256 of package name plus ANDROID_ID, 64 characters, checked against device_id
 * in every signed reply.
 */
private final String device;
/**
 * BOOT_COUNT, or -2 if the setting is absent. It is stored with the grant because elapsedRealtime
 * anchors do not carry across a reboot.
 */
private final int boot;
private JSONObject grant;
/**
 * elapsedRealtime when the grant was received; -1 means no usable grant.
 */
private long anchor = -1L;

VoiceAccount(Context context) throws Exception {
  this.context = context.getApplicationContext(); prefs = context.getSharedPreferences("voice_account", Context.MODE_PRIVATE); boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -2);
  String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); if (androidId == null || androidId.isEmpty()) throw new SecurityException("Device identity unavailable");
  byte[] devid = MessageDigest.getInstance("SHA-256").digest((context.getPackageName()+":"+androidId).getBytes(StandardCharsets.UTF_8)); StringBuilder h = new StringBuilder(); for (byte b : devid) h.append(String.format(Locale.ROOT,"%02x",b&255)); device=h.toString();
  // The bundled config supplies endpoint and public_key, capped at 16 KiB.
  try (InputStream in = context.getAssets().open("voice-account.json")) { config = new JSONObject(new String(read(in,16384),StandardCharsets.UTF_8)); }
  // A saved grant is re-verified without a nonce check and checked against the policy, then
  // adopted only if it was saved during this boot. Any failure leaves grant null, so paid() stays
  // false until refresh.
  String saved = prefs.getString("grant",""); if (!saved.isEmpty()) try { JSONObject envelope = new JSONObject(saved); JSONObject value = verify(envelope, null, "voice_entitlement"); validateGrant(value); if (prefs.getInt("grant_boot", -1) == boot) { grant = value; anchor = prefs.getLong("grant_anchor", -1L); } } catch (Exception ignored) {}
}
/**
 * Throws as soon as the total would exceed max, so exactly max bytes is still accepted.
 */
static byte[] read(InputStream in, int max) throws IOException { ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[4096]; int n; while((n=in.read(b))!=-1){ if(out.size()+n>max) throw new IOException("Response too large"); out.write(b,0,n);} return out.toByteArray(); }
/**
 * 24 random bytes give a 32-character URL-safe string with no padding.
 */
static String nonce(){ byte[] b=new byte[24]; new SecureRandom().nextBytes(b); return Base64.encodeToString(b,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING); }
private static byte[] decode(String value){ return Base64.decode(value, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING); }
/**
 * The signature is checked over the raw payload bytes before they are parsed. A null expectedNonce
 * skips only the nonce match; this is used for stored grants, whose request nonce is not kept.
 */
JSONObject verify(JSONObject envelope, String expectedNonce, String kind) throws Exception { byte[] payload=decode(envelope.getString("payload")); if(!GrantSignature.verify(decode(config.getString("public_key")),payload,decode(envelope.getString("signature")))) throw new SecurityException("Invalid server signature"); JSONObject value=new JSONObject(new String(payload,StandardCharsets.UTF_8)); if(!context.getPackageName().equals(value.getString("package")) || !device.equals(value.getString("device_id")) || (expectedNonce != null && !expectedNonce.equals(value.getString("nonce"))) || !kind.equals(value.getString("kind"))) throw new SecurityException("Response contract mismatch"); if(value.getLong("server_time")<=0) throw new SecurityException("Invalid server clock"); return value; }
synchronized boolean loggedIn(){ return !prefs.getString("session","").isEmpty(); }
String deviceId(){ return device; }
/**
 * Copies values through a toString round trip, so the caller's object is not changed.
 */
JSONObject request(JSONObject values) throws JSONException { JSONObject value=new JSONObject(values.toString()).put("package",context.getPackageName()).put("device_id",device).put("nonce",nonce()); String session=prefs.getString("session",""); if(!session.isEmpty()) value.put("session",session); return value; }
// server time of the grant plus the monotonic time elapsed since it was received
synchronized boolean paid(){ return loggedIn() && grant != null && anchor >= 0 && SystemClock.elapsedRealtime() >= anchor && grant.optBoolean("paid") && grant.optLong("server_time")*1000L + (SystemClock.elapsedRealtime()-anchor) < grant.optLong("expires_at")*1000L && grant.optLong("server_time")*1000L + (SystemClock.elapsedRealtime()-anchor) < grant.optLong("verified_until")*1000L; }
/**
 * With no grant, the full 900000 ms is shown. Example: 125000 ms gives 125 s, shown as 2:05.
 */
synchronized String summary(){ if(!loggedIn()) return "ورود به حساب · ۱۵ دقیقه فارسی رایگان"; if(paid()) return "اشتراک فعال · همهٔ زبان‌های موجود"; long seconds=Math.max(0,grant==null?900000L:grant.optLong("free_remaining_ms",900000L))/1000L; return "فارسی رایگان · "+String.format(new Locale("fa"),"%d:%02d",seconds/60,seconds%60)+" باقی‌مانده"; }
/**
 * The fresh nonce is matched in verify, so a reply to another request is rejected. Only https to
 * the one expected host is accepted, and redirects are disabled. On a non-200 code the body's
 * error becomes a Failure, and login_required also drops the stored session. Entitlement replies
 * are policy-checked, then stored with their anchor and boot. A null expectedKind returns the
 * reply unverified.
 */
JSONObject call(String path, JSONObject body, String expectedKind) throws Exception { String nonce=nonce(); JSONObject value=body==null?new JSONObject():new JSONObject(body.toString()); value.put("package",context.getPackageName()).put("device_id",device).put("nonce",nonce); String session=prefs.getString("session","");if(!session.isEmpty()) value.put("session",session); URL url=new URL(config.getString("endpoint")+path); if(!url.getProtocol().equals("https")||!url.getHost().equals("voice-service.example")) throw new SecurityException("Invalid endpoint"); HttpsURLConnection c=(HttpsURLConnection)url.openConnection(); try { c.setInstanceFollowRedirects(false); c.setConnectTimeout(7000); c.setReadTimeout(20000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); byte[] raw=value.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(raw.length); try(OutputStream out=c.getOutputStream()){out.write(raw);} int code=c.getResponseCode(); JSONObject response; try(InputStream in=code==200?c.getInputStream():c.getErrorStream()){ if(in==null) throw new IOException("No response"); response=new JSONObject(new String(read(in,65536),StandardCharsets.UTF_8)); } if(code!=200){ String reason=response.optString("error","connection"); if(reason.equals("login_required")) prefs.edit().remove("session").commit(); throw new Failure(reason);} JSONObject verified=expectedKind==null?response:verify(response,nonce,expectedKind); if("voice_entitlement".equals(expectedKind)) { validateGrant(verified); synchronized(this){grant=verified;anchor=SystemClock.elapsedRealtime();} prefs.edit().putString("grant",response.toString()).putLong("grant_anchor",anchor).putInt("grant_boot",boot).commit(); } return verified; } finally { c.disconnect(); } }
JSONObject start(String phone) throws Exception { return call("/v1/account/otp/start", new JSONObject().put("phone",phone), "otp_challenge"); }
/**
 * The session is stored before refresh so the claim is made under it.
 */
void verifyCode(String phone, String challenge, String code) throws Exception { JSONObject value=call("/v1/account/otp/verify", new JSONObject().put("phone",phone).put("challenge",challenge).put("code",code), "phone_session"); prefs.edit().putString("session",value.getString("session")).putString("phone_hint",value.optString("phone_hint")).commit(); refresh(); }
/**
 * Pending usage is settled first, so the claim reflects it. call has already stored the grant; it
 * is assigned again here.
 */
void refresh() throws Exception { flushSettlements(); JSONObject value=call("/v1/claim",null,"voice_entitlement"); validateGrant(value); synchronized(this){grant=value;anchor=SystemClock.elapsedRealtime();} }
/**
 * The price, period, SKU and free allowance must match exactly. verified_until may not pass
 * expires_at or lie more than 86400 s after server_time, so paid() lapses within a day unless
 * refreshed. free_remaining_ms must lie in 0..900000.
 */
private void validateGrant(JSONObject value) throws Exception { long now=value.getLong("server_time"), until=value.getLong("verified_until"), expires=value.getLong("expires_at"); if (value.optInt("monthly_price_toman")!=99000 || value.optInt("period_days")!=30 || !"monthly_99000".equals(value.optString("sku")) || value.optLong("free_persian_ms")!=900000L || until>expires || until>now+86400L || value.optLong("free_remaining_ms")<0 || value.optLong("free_remaining_ms")>900000L) throw new SecurityException("Invalid access policy"); }
/**
 * The returned checkout URL must also be https on the expected host, under the checkout path.
 */
JSONObject checkout() throws Exception { JSONObject value=call("/v1/web/billing/intent",new JSONObject().put("provider","saman"),"purchase_intent"); URL url=new URL(value.getString("checkout_url")); if(!url.getProtocol().equals("https")||!url.getHost().equals("voice-service.example")||!url.getPath().startsWith("/voicetext/checkout/")) throw new SecurityException("Invalid checkout"); return value; }
/**
 * Support calls pass a null kind, so their replies are used without signature checks.
 */
void support(String message, String clientId) throws Exception { call("/v1/web/support/request", new JSONObject().put("message",message).put("client_id",clientId),null); }
JSONObject conversations() throws Exception { return call("/v1/web/support/conversations",null,null); }
JSONObject conversation(String requestId,long before) throws Exception { return call("/v1/web/support/conversation",new JSONObject().put("request_id",requestId).put("before",before),null); }
void reply(String requestId,String message,String clientId) throws Exception { call("/v1/web/support/message",new JSONObject().put("request_id",requestId).put("message",message).put("client_id",clientId),null); }
/**
 * Usage is settled while the session is still valid; local state is cleared only after the server
 * accepts the logout.
 */
void logout() throws Exception { flushSettlements(); call("/v1/account/logout",null,"phone_logout"); prefs.edit().remove("session").remove("grant").commit(); synchronized(this){grant=null;anchor=-1L;} }
/**
 * Persian may go ahead after a refresh still shows no paid access; reserving leases then enforces
 * the free time. Other languages need paid access.
 */
Recording recording(String language) throws Exception { if(!loggedIn()) throw new Failure("login_required"); if(!paid()) refresh(); if(!paid() && !language.equals("fa")) throw new Failure("subscription_required"); return new Recording(language); }
private JSONArray pending() throws JSONException { return new JSONArray(prefs.getString("settlements","[]")); }
/**
 * A failed commit throws, so a lease is never treated as journaled when it was not stored.
 */
private void savePending(JSONArray value) throws IOException { if(!prefs.edit().putString("settlements",value.toString()).commit()) throw new IOException("Storage unavailable"); }
synchronized void flushSettlements() throws Exception { String request=prefs.getString("pending_reserve","");
  // The saved reservation is resent with its original id. An unsettled lease missing from the
  // queue is added with used_ms 0, because no Recording got it and so no audio was accepted under
  // it.
  if(!request.isEmpty()) { JSONObject reserve=call("/v1/audio/reserve",new JSONObject().put("request_id",request).put("language",prefs.getString("pending_language","fa")),"audio_lease"); if(!reserve.optBoolean("settled")) { JSONArray queue=pending(); boolean exists=false; for(int i=0;i<queue.length();i++) if(reserve.getString("lease_id").equals(queue.getJSONObject(i).getString("lease_id"))) exists=true; if(!exists){queue.put(new JSONObject().put("lease_id",reserve.getString("lease_id")).put("used_ms",0));savePending(queue);} } prefs.edit().remove("pending_reserve").remove("pending_language").commit(); }
  // Entries are sent oldest first, and each is removed and saved only after the server accepts it,
  // so a failure leaves that entry and the rest queued for the next attempt.
  JSONArray queue=pending(); while(queue.length()>0){ JSONObject settle=queue.getJSONObject(0); JSONObject response=call("/v1/audio/settle",settle,"audio_settlement"); if(grant!=null) grant.put("free_remaining_ms",response.getLong("free_remaining_ms")); queue.remove(0); savePending(queue); }
}
/**
 * Known codes map to user messages; unknown codes and non-Failure errors fall through to the
 * generic connection message below.
 */
static String explain(Exception error){ if(error instanceof Failure) switch(((Failure)error).reason) {
  case "login_required": return "برای حفظ سهمیه و بازیابی اشتراک، با شماره‌ات وارد شو.";
  case "otp_rate_limited": return "کمی صبر کن و دوباره کد بگیر.";
  case "otp_invalid": return "کد درست نیست یا منقضی شده؛ کد تازه بگیر.";
  case "subscription_required": return "این زبان و حالت چندزبانه به اشتراک ۳۰روزه نیاز دارد.";
  case "free_time_finished": return "۱۵ دقیقهٔ رایگان فارسی تمام شد. برای ادامه اشتراک بگیر.";
  case "subscription_expired": return "اشتراک یا مهلت بررسی آن تمام شده است؛ حساب را به‌روز کن.";
  case "saman_not_ready": return "خرید این محصول هنوز آماده نشده است. دوباره پرداخت نکن؛ کمی بعد بررسی کن.";
  case "access_already_active": return "اشتراک شما فعال است؛ وضعیت حساب را به‌روز کن.";
  case "invalid_phone": return "شمارهٔ همراه را کامل و با ۰۹ بنویس.";
  case "support_rate_limited": return "پیام‌های قبلی ثبت شده‌اند؛ کمی بعد دوباره تلاش کن.";
  case "conversation_closed": return "این گفت‌وگو بسته شده است؛ برای موضوع تازه پیام جدید ثبت کن.";
  case "speech_busy": return "سرور مشغول پردازش گفتار است؛ چند لحظه بعد دوباره ضبط را شروع کن.";
  case "speech_unavailable": return "سرویس تبدیل گفتار موقتاً در دسترس نیست؛ کمی بعد دوباره تلاش کن.";
  case "stream_not_found": return "اتصال ضبط پایان یافته؛ دوباره ضبط را شروع کن. متن قبلی حفظ شده است.";
  case "sms_not_ready": return "ورود پیامکی ویس به متن هنوز آماده نشده است. کمی بعد دوباره بررسی کن.";
  default: break;
}
return "ارتباط کامل نشد؛ اینترنت را بررسی و دوباره تلاش کن. متن‌های قبلی محفوظ‌اند."; }
}
