/*
 * One streaming recognition session on one loaded model, opened the way AutomaticTranscriber opens
 * its sessions. Each pushed chunk goes to Engine.push, and the returned JSON event batch becomes a
 * committed text plus a live partial, reported to the listener as a draft. finish flushes the last
 * events and returns the whole text; close frees the session but never the model.
 */
package com.fenrito.persiandictation;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/** Streams audio into one Engine session and keeps its committed and partial text. */
final class OnlineSpeech implements AutoCloseable {
    private final AutomaticTranscriber.Listener listener;
    private final StringBuilder committed = new StringBuilder();
    private String partial = "";
    private long session;

    OnlineSpeech(long model, String name, String code, AutomaticTranscriber.Listener listener) throws IOException {
        this.listener = listener;
        session = Engine.sessionNew(model, name.equals("en-fa") ? "fa,en" : code, code, 2, true);
        if (session == 0) throw new IOException("شروع تبدیل گفتار ناموفق بود.");
    }

    void push(byte[] chunk) throws JSONException { accept(Engine.push(session, chunk, 0, chunk.length)); }

    String finish() throws JSONException { accept(Engine.finish(session)); return text(); }

    private void accept(String json) throws JSONException {
        if (json == null || json.length() <= 2) return;
        partial = AutomaticTranscriber.apply(new JSONArray(json), committed, partial);
        listener.draft(text());
    }

    private String text() { return AutomaticTranscriber.text(committed, partial); }

    @Override
    public void close() { if (session != 0) { Engine.sessionFree(session); session = 0; } }
}
