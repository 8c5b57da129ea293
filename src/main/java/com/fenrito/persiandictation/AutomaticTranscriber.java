/*
 * Accumulates PCM chunks for one utterance and periodically asks LanguageDetector which language
 * is spoken. It then opens an Engine session on the model ModelStore lists for that language,
 * downloading and loading it if needed. A session is always fed the whole turn buffer from the
 * offset already sent, so switching models mid-turn replays the audio from the start. Engine's
 * JSON event batches become a committed text plus a live partial, reported as drafts. When the
 * turn ends on silence or size, the final text is committed and per-turn state reset, while loaded
 * models other than the caller's Persian handle persist until replaced or closed.
 */
package com.fenrito.persiandictation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Buffers one language turn, routes it to the matching speech model, and streams partial text. */
final class AutomaticTranscriber implements AutoCloseable {
    interface Listener {
        void progress(String model, long received, long total);
        void language(String model, String language, float confidence);
        void draft(String text);
        void commit(String text);
        void warning(String message);
    }

    private final ModelStore store;
    private final LanguageDetector detector;
    /**
     * All audio of the current turn; kept whole because a new session re-feeds it from offset
     * zero.
     */
    private final ByteArrayOutputStream turn = new ByteArrayOutputStream();
    private final File vad;
    private final long persianModel;
    private final AtomicBoolean cancel;
    private final Listener listener;
    /**
     * Engine session handle; 0 when none is open.
     */
    private long session;
    /**
     * Model handle loaded here that this class must free; 0 when the active model is the caller's
     * Persian handle or none is loaded.
     */
    private long ownedModel;
    /**
     * Bytes of turn already pushed into the current session.
     */
    private int fed;
    /**
     * Turn size at which the next language check runs.
     */
    private int nextCheck = 32000;
    private final StringBuilder committed = new StringBuilder();
    private String partial = "";
    private String activeModel = "";
    private String activeCode = "fa";
    /**
     * Language accepted by detect during this turn; empty until the first confident prediction.
     */
    private String confirmed = "";
    private boolean audible;
    /**
     * True after route found no model for a detected language; blocks the automatic routing in
     * push and finishTurn until a later confident language has a model or the turn ends.
     */
    private boolean unsupported;
    /**
     * Consecutive silent bytes since the last voiced chunk.
     */
    private int quietBytes;
    private String lastLanguage = "fa";
    private LanguageDetector.Prediction lastPrediction;

    AutomaticTranscriber(ModelStore store, LanguageDetector detector, File vad,
                         long persianModel, AtomicBoolean cancel, Listener listener) {
        this.store = store;
        this.detector = detector;
        this.vad = vad;
        this.persianModel = persianModel;
        this.cancel = cancel;
        this.listener = listener;
    }

    void push(byte[] chunk) throws Exception {
        // Chunks are dropped once cancel is set. audible latches true on the first voiced chunk
        // and stays true until finishTurn.
        if (cancel.get()) return;
        turn.write(chunk);
        boolean voiced = LanguageDetector.hasSignal(chunk, chunk.length);
        audible |= voiced;
        quietBytes = voiced ? 0 : quietBytes + chunk.length;
        // For example, a check at 40000 bytes schedules the next one at 64000, a check at 200000
        // the next at 320000, and a check at 400000 the next at 560000.
        if (audible && turn.size() >= nextCheck) {
            detect(false);
            // Re-check the language less often as the turn grows.
            nextCheck = turn.size() < 64000 ? 64000
                    : turn.size() < 160000 ? 160000
                    : turn.size() < 320000 ? 320000
                    : turn.size() + 160000;
        }
        if (audible && session == 0 && !unsupported) {
            // Without a confident detection by 64000 bytes, a session is opened on the last routed
            // language (fa at first) so drafts can begin.
            if (turn.size() >= 64000) route(lastLanguage, 0f);
        }
        feed();
        // A turn ends after 35200 consecutive silent bytes once speech was heard, or at 640000
        // bytes in any case.
        if (audible && quietBytes >= 35200
                || turn.size() >= 640000) finishTurn();
        else if (!audible && turn.size() > 32000) {
            // Silence that never became speech is discarded once it passes 32000 bytes, so leading
            // quiet does not grow the buffer.
            turn.reset(); nextCheck = 32000; quietBytes = 0;
        }
    }

    private void detect(boolean force) throws Exception {
        // Predicts over the whole turn buffer, so later checks see more audio; a null prediction
        // leaves routing unchanged.
        LanguageDetector.Prediction prediction = detector.predict(turn.toByteArray());
        if (prediction == null) return;
        lastPrediction = prediction;
        // A forced check at the end of a turn also accepts a weaker but clearly leading prediction.
        boolean confident = prediction.confident() || force
                && prediction.speechMs >= 1000 && prediction.confidence >= 0.60f
                && prediction.confidence - prediction.runnerUp >= 0.15f;
        if (!confident) return;
        // Switch away from an already confirmed language only on a strong prediction.
        if (!confirmed.isEmpty() && !confirmed.equals(prediction.language) && prediction.confidence < 0.80f) return;
        confirmed = prediction.language;
        route(prediction.language, prediction.confidence);
    }

    /**
     * Returns the first model in store order with a code equal to the language or starting with
     * the language plus a hyphen, so zh matches zh-Hans; null when none does.
     */
    private ModelStore.Model find(String language) {
        if (language.equals("en")) language = "fa"; // identify-only: never load a standalone English model
        for (ModelStore.Model model : store.models) {
            for (String code : model.codes) {
                if (code.equals(language) || code.startsWith(language + "-")) return model;
            }
        }
        return null;
    }

    /**
     * Prefers a fixed script variant for a few languages if the model lists it, then the first
     * code equal to or prefixed by the language, then the model's first code. For example, zh with
     * codes {zh-Hant, zh-Hans} yields zh-Hans, while zh with only {zh-Hant} yields zh-Hant.
     */
    private String codeFor(ModelStore.Model model, String language) {
        String alias = language.equals("zh") ? "zh-Hans" : language.equals("uz") ? "uz-Latn"
                : language.equals("hi") ? "hi-Deva" : language.equals("mr") ? "mr-Deva" : language;
        for (String code : model.codes) if (code.equals(alias)) return code;
        for (String code : model.codes) if (code.equals(language) || code.startsWith(language + "-")) return code;
        return model.codes[0];
    }

    private void route(String language, float confidence) throws Exception {
        ModelStore.Model model = find(language);
        if (model == null) {
            // Warns, drops the session and clears the draft only on the first unsupported result,
            // since unsupported is reset only by a supported route or finishTurn.
            if (!unsupported) {
                listener.warning("زبان «" + language + "» شناسایی شد؛ مدل تبدیل گفتار این زبان هنوز در این مجموعه موجود نیست.");
                discardSession();
                listener.draft("");
            }
            unsupported = true;
            return;
        }
        unsupported = false;
        String code = codeFor(model, language);
        // Nothing to do when the same model and code already have an open session.
        if (model.name.equals(activeModel) && code.equals(activeCode) && session != 0) return;
        String display = model.names[0];
        // names is parallel to codes, so the display name follows the chosen code and defaults to
        // the first name.
        for (int i = 0; i < model.codes.length; i++) if (model.codes[i].equals(code)) display = model.names[i];
        long modelHandle;
        // The en-fa model handle is supplied by the caller and is never freed here.
        if (model.name.equals(activeModel) && ownedModel != 0) modelHandle = ownedModel;
        else if (model.name.equals("en-fa")) modelHandle = persianModel;
        else {
            final String label = display;
            // May download the model, reporting progress under the display name.
            File file = store.ensure(model, cancel, (n, t) -> listener.progress(label, n, t));
            // If cancelled during the download, the existing session is left as it was.
            if (cancel.get()) return;
            // The previous session and owned model are released before the new model is loaded.
            discardSession();
            if (ownedModel != 0) { Engine.free(ownedModel); ownedModel = 0; }
            activeModel = "";
            modelHandle = Engine.load(file.getPath(), vad.getPath());
            if (modelHandle == 0) throw new IOException("مدل " + display + " بارگذاری نشد.");
        }
        discardSession();
        // Covers switching from an owned model to the Persian handle: the owned one is freed, and
        // the caller's handle is never recorded as owned.
        if (ownedModel != 0 && ownedModel != modelHandle) { Engine.free(ownedModel); ownedModel = 0; }
        if (modelHandle != persianModel) ownedModel = modelHandle;
        activeModel = model.name;
        activeCode = code;
        lastLanguage = language;
        session = Engine.sessionNew(modelHandle, model.name.equals("en-fa") ? "fa,en" : code, code, 2, true);
        if (session == 0) throw new IOException("شروع تبدیل گفتار ناموفق بود.");
        // A fresh session starts at offset 0, so the following feed replays the whole turn buffer
        // into it.
        fed = 0; committed.setLength(0); partial = "";
        listener.language(display, language, confidence);
        listener.draft("");
        feed();
    }

    /**
     * Pushes the unsent tail of the turn in slices of at most 10240 bytes, handling each returned
     * event batch before the next slice; cancel stops it between slices.
     */
    private void feed() throws JSONException {
        if (session == 0 || cancel.get()) return;
        byte[] samples = turn.toByteArray();
        while (fed < samples.length && !cancel.get()) {
            int length = Math.min(10240, samples.length - fed);
            accept(Engine.push(session, samples, fed, length));
            fed += length;
        }
    }

    private void accept(String json) throws JSONException {
        // Null and very short replies, such as an empty array, are skipped without a draft update.
        if (json == null || json.length() <= 2) return;
        partial = apply(new JSONArray(json), committed, partial);
        listener.draft(text());
    }

    /**
     * Applies one event batch to the committed text and returns the new partial; OnlineSpeech
     * shares it.
     */
    static String apply(JSONArray events, StringBuilder committed, String partial) throws JSONException {
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            // A commit appends its words to the committed text and clears the partial; a partial
            // replaces the live text with its open words followed by its tail words.
            if ("commit".equals(event.optString("type"))) {
                words(committed, event.optJSONArray("words"));
                partial = "";
            } else if ("partial".equals(event.optString("type"))) {
                StringBuilder live = new StringBuilder();
                words(live, event.optJSONArray("open"));
                words(live, event.optJSONArray("tail"));
                partial = live.toString();
            }
        }
        return partial;
    }

    /**
     * Joins word texts with single spaces and skips empty ones; a word flagged join is appended
     * without a space. For example, after ab, {text: c, join: true} gives abc, while without join
     * it gives ab c.
     */
    private static void words(StringBuilder output, JSONArray words) throws JSONException {
        if (words == null) return;
        for (int i = 0; i < words.length(); i++) {
            JSONObject item = words.getJSONObject(i);
            String word = item.optString("text");
            if (word.isEmpty()) continue;
            if (output.length() > 0 && !Character.isWhitespace(output.charAt(output.length() - 1))
                    && !item.optBoolean("join")) output.append(' ');
            output.append(word);
        }
    }

    private String text() { return text(committed, partial); }

    /**
     * Committed text followed by the partial, with one space between them only when both are
     * non-empty; OnlineSpeech shares it.
     */
    static String text(StringBuilder committed, String partial) {
        return committed.toString() + (partial.isEmpty() ? "" : (committed.length() == 0 ? partial : " " + partial));
    }

    /**
     * Closes a turn with a forced detection, a fallback route if there is still no session, the
     * remaining audio, then Engine.finish to flush final events and commit any non-empty text. The
     * reset afterwards runs even when cancelled or silent, but keeps ownedModel and activeModel so
     * the next turn can reuse the loaded model.
     */
    private void finishTurn() throws Exception {
        if (audible && !cancel.get()) {
            detect(true);
            if (session == 0 && !unsupported) route(lastLanguage, 0f);
            feed();
            if (session != 0) { accept(Engine.finish(session)); String output = text(); if (!output.isEmpty()) listener.commit(output); }
        }
        discardSession();
        turn.reset(); committed.setLength(0); partial = "";
        quietBytes = 0; nextCheck = 32000;
        audible = false; unsupported = false; confirmed = ""; lastPrediction = null;
    }

    /**
     * Flushes a partly buffered turn; an empty buffer does nothing.
     */
    void finish() throws Exception { if (turn.size() > 0) finishTurn(); }

    /**
     * Also resets fed, so the next session starts feeding from offset 0.
     */
    private void discardSession() { if (session != 0) { Engine.sessionFree(session); session = 0; } fed = 0; }

    @Override
    public void close() {
        // Frees the session and any owned model; the caller's Persian handle is not freed here.
        discardSession();
        if (ownedModel != 0) { Engine.free(ownedModel); ownedModel = 0; }
    }
}
