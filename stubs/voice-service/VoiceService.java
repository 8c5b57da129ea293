/*
 * STAND-IN for the voice service at https://voice-service.example, which cannot be had here: a
 * small HTTPS server (JDK HttpsServer) on 127.0.0.1, found through a hosts-file setting and trusted
 * through the test trust store that the build makes. It answers every path that VoiceAccount calls
 * and signs its replies with the Ed25519 key in signing-key.txt, whose public half is in
 * src/main/assets/voice-account.json. Accounts are kept in memory by phone, with 15 minutes of free
 * Persian time taken by leases of at most 30 s and given back by settlements. The sign-in code is
 * printed, and kept in codes for a test to read. It is a sign-in and billing stand-in: it answers
 * unpaid, and nothing in it makes an account paid (only test code may, through Account.paidUntil).
 * It also serves the stand-in model files in models/ under /models/.
 * By hand (after the build made target/tls): see README.md.
 */
package voiceservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/** The voice service stand-in: accounts, free time, leases, billing intents, support and models. */
public final class VoiceService {
    public static final long FREE_MS = 900000, LEASE_MS = 30000;
    static final int PAGE = 5;

    public static final class Account {
        public long freeRemainingMs = FREE_MS;
        /** Epoch seconds until which the account is paid; only test code sets it. */
        public long paidUntil;
        final List<Long> otpStarts = new ArrayList<>();
        boolean paid() { return paidUntil > now(); }
    }

    static final class Lease {
        final String id = token(); final Account account; final long allowedMs; final boolean free; boolean settled;
        Lease(Account account, long allowedMs, boolean free) { this.account = account; this.allowedMs = allowedMs; this.free = free; }
    }

    public static final class Conversation {
        final String id = token(), subject; final Account account; final List<JSONObject> messages = new ArrayList<>();
        public boolean closed;
        Conversation(Account account, String subject) { this.account = account; this.subject = subject; }
    }

    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String code) { super(code); this.status = status; }
    }

    public final Map<String, Account> accounts = new HashMap<>();
    /** The last sign-in code sent to each phone. */
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, Conversation> conversations = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String[]> challenges = new HashMap<>();
    private final Map<String, Lease> leasesByRequest = new HashMap<>(), leases = new HashMap<>();
    private final Map<String, String> clientIds = new HashMap<>();
    private final Path directory;
    private final PrivateKey key;
    private final SSLContext tls = SSLContext.getInstance("TLS");
    private HttpsServer server;
    private long messageIds;

    private VoiceService(Path directory, String keystore, char[] password) throws Exception {
        this.directory = directory;
        byte[] pkcs8 = Base64.getMimeDecoder().decode(Files.readAllBytes(directory.resolve("signing-key.txt")));
        key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        tls.init(keys.getKeyManagers(), null, null);
    }

    /** Listens on 127.0.0.1:port; stop and listen again keep the accounts. */
    public void listen(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts on 127.0.0.1:443 with the key store named by the voice.keystore properties. */
    public static VoiceService start() throws Exception {
        VoiceService service = new VoiceService(Paths.get("stubs", "voice-service"),
                System.getProperty("voice.keystore", "target/tls/server.p12"),
                System.getProperty("voice.keystore.password", "changeit").toCharArray());
        service.listen(443);
        return service;
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("voice-service stand-in listening on https://127.0.0.1:443");
    }

    public static long now() { return System.currentTimeMillis() / 1000; }

    static String token() {
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/models/") && "GET".equals(exchange.getRequestMethod())) {
                Path file = directory.resolve("models").resolve(path.substring(8)).normalize();
                if (!file.getParent().equals(directory.resolve("models").normalize()) || !Files.isRegularFile(file))
                    throw new Refusal(404, "not_found");
                reply = Files.readAllBytes(file);
            } else {
                JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) { reply = answer(path, request).toString().getBytes(StandardCharsets.UTF_8); }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = ("{\"error\":\"" + refusal.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
    }

    private Account session(JSONObject request) throws Refusal {
        Account account = sessions.get(request.optString("session"));
        if (account == null) throw new Refusal(403, "login_required");
        return account;
    }

    /** A signed reply: the payload carries the kind, the caller's package and device, its nonce and the time. */
    private JSONObject signed(JSONObject request, String kind, JSONObject fields) throws Exception {
        fields.put("kind", kind).put("package", request.getString("package")).put("device_id", request.getString("device_id"))
                .put("nonce", request.getString("nonce")).put("server_time", now());
        byte[] payload = fields.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(payload);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return new JSONObject().put("payload", base64.encodeToString(payload)).put("signature", base64.encodeToString(signer.sign()));
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        switch (path) {
            case "/v1/account/otp/start": {
                String phone = request.getString("phone");
                if (!phone.matches("09[0-9]{9}")) throw new Refusal(400, "invalid_phone");
                Account account = accounts.computeIfAbsent(phone, p -> new Account());
                account.otpStarts.removeIf(time -> time < now() - 600);
                if (account.otpStarts.size() >= 3) throw new Refusal(429, "otp_rate_limited");
                account.otpStarts.add(now());
                String code = String.format("%06d", new SecureRandom().nextInt(1000000)), challenge = token();
                challenges.put(challenge, new String[] {phone, code});
                codes.put(phone, code);
                System.out.println("voice-service: sign-in code for " + phone + " is " + code);
                return signed(request, "otp_challenge", new JSONObject().put("challenge", challenge).put("expires_in", 300));
            }
            case "/v1/account/otp/verify": {
                // A challenge takes one try; a wrong code needs a fresh one.
                String[] challenge = challenges.remove(request.getString("challenge"));
                String phone = request.getString("phone");
                if (challenge == null || !challenge[0].equals(phone) || !challenge[1].equals(request.getString("code")))
                    throw new Refusal(403, "otp_invalid");
                String session = token();
                sessions.put(session, accounts.get(phone));
                return signed(request, "phone_session", new JSONObject().put("session", session)
                        .put("phone_hint", "•••" + phone.substring(phone.length() - 4)));
            }
            case "/v1/claim": {
                Account account = session(request);
                long expires = account.paid() ? account.paidUntil : now();
                return signed(request, "voice_entitlement", new JSONObject().put("paid", account.paid())
                        .put("expires_at", expires).put("verified_until", Math.min(expires, now() + 86400))
                        .put("monthly_price_toman", 99000).put("period_days", 30).put("sku", "monthly_99000")
                        .put("free_persian_ms", FREE_MS).put("free_remaining_ms", account.freeRemainingMs));
            }
            case "/v1/audio/reserve": {
                Account account = session(request);
                Lease lease = leasesByRequest.get(request.getString("request_id"));
                if (lease == null) {
                    boolean free = !account.paid();
                    if (free && !"fa".equals(request.getString("language"))) throw new Refusal(403, "subscription_required");
                    if (free && account.freeRemainingMs <= 0) throw new Refusal(403, "free_time_finished");
                    lease = new Lease(account, free ? Math.min(LEASE_MS, account.freeRemainingMs) : LEASE_MS, free);
                    if (free) account.freeRemainingMs -= lease.allowedMs;
                    leasesByRequest.put(request.getString("request_id"), lease);
                    leases.put(lease.id, lease);
                }
                return signed(request, "audio_lease", new JSONObject().put("lease_id", lease.id)
                        .put("allowed_ms", lease.allowedMs).put("settled", lease.settled).put("expires_at", now() + 600)
                        .put("free_remaining_ms", account.freeRemainingMs));
            }
            case "/v1/audio/settle": {
                Account account = session(request);
                Lease lease = leases.get(request.getString("lease_id"));
                if (lease == null || lease.account != account) throw new Refusal(404, "lease_not_found");
                if (!lease.settled && lease.free)
                    account.freeRemainingMs += lease.allowedMs - Math.max(0, Math.min(lease.allowedMs, request.getLong("used_ms")));
                lease.settled = true;
                return signed(request, "audio_settlement", new JSONObject().put("lease_id", lease.id)
                        .put("free_remaining_ms", account.freeRemainingMs));
            }
            case "/v1/web/billing/intent": {
                Account account = session(request);
                if (account.paid()) throw new Refusal(409, "access_already_active");
                return signed(request, "purchase_intent", new JSONObject().put("provider", request.optString("provider"))
                        .put("checkout_url", "https://voice-service.example/voicetext/checkout/" + token()));
            }
            case "/v1/web/support/request": {
                Account account = session(request);
                String known = clientIds.get(request.getString("client_id"));
                if (known != null) return new JSONObject().put("request_id", known);
                String message = request.getString("message");
                Conversation conversation = new Conversation(account, message.length() > 40 ? message.substring(0, 40) : message);
                conversations.put(conversation.id, conversation);
                add(conversation, request);
                return new JSONObject().put("request_id", conversation.id);
            }
            case "/v1/web/support/conversations": {
                Account account = session(request);
                JSONArray list = new JSONArray();
                for (Conversation conversation : conversations.values())
                    if (conversation.account == account)
                        list.put(new JSONObject().put("request_id", conversation.id).put("subject", conversation.subject)
                                .put("status", conversation.closed ? "closed" : "open"));
                return new JSONObject().put("conversations", list);
            }
            case "/v1/web/support/conversation": {
                Conversation conversation = conversation(request);
                long before = request.optLong("before");
                List<JSONObject> earlier = new ArrayList<>();
                for (JSONObject message : conversation.messages)
                    if (before <= 0 || message.getLong("id") < before) earlier.add(message);
                int from = Math.max(0, earlier.size() - PAGE);
                return new JSONObject().put("request_id", conversation.id).put("status", conversation.closed ? "closed" : "open")
                        .put("messages", new JSONArray(earlier.subList(from, earlier.size()))).put("has_more", from > 0);
            }
            case "/v1/web/support/message": {
                Conversation conversation = conversation(request);
                if (conversation.closed) throw new Refusal(409, "conversation_closed");
                if (!clientIds.containsKey(request.getString("client_id"))) add(conversation, request);
                return new JSONObject().put("request_id", conversation.id);
            }
            case "/v1/account/logout": {
                session(request);
                sessions.remove(request.getString("session"));
                return signed(request, "phone_logout", new JSONObject());
            }
            default:
                throw new Refusal(404, "not_found");
        }
    }

    private Conversation conversation(JSONObject request) throws Exception {
        Account account = session(request);
        Conversation conversation = conversations.get(request.getString("request_id"));
        if (conversation == null || conversation.account != account) throw new Refusal(404, "conversation_not_found");
        return conversation;
    }

    private void add(Conversation conversation, JSONObject request) throws Exception {
        clientIds.put(request.getString("client_id"), conversation.id);
        conversation.messages.add(new JSONObject().put("id", ++messageIds).put("from", "user")
                .put("text", request.getString("message")).put("time", now()));
    }
}
