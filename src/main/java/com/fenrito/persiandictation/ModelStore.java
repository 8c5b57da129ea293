/*
 * The model catalog, read from the models.json asset, and the downloader that puts each model on
 * the device. ensure returns the model's file, downloading it over https first when it is missing
 * and reporting received and total bytes. A download is written beside its target and moved into
 * place only when complete, so a partial file never counts as a model; setting cancel stops it.
 */
package com.fenrito.persiandictation;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the speech models and downloads them on demand. */
final class ModelStore {
    interface Progress { void update(long received, long total); }

    static final class Model {
        /**
         * names is parallel to codes; the VAD and language-identification files have no codes.
         */
        final String name, url; final String[] codes, names;
        Model(JSONObject entry) throws Exception {
            name = entry.getString("name"); url = entry.getString("url");
            codes = strings(entry.getJSONArray("codes")); names = strings(entry.getJSONArray("names"));
        }
    }

    final List<Model> models = new ArrayList<>();
    private final File directory;

    ModelStore(Context context) throws Exception {
        directory = new File(context.getFilesDir(), "models");
        try (InputStream in = context.getAssets().open("models.json")) {
            JSONArray entries = new JSONObject(new String(VoiceAccount.read(in, 65536), StandardCharsets.UTF_8)).getJSONArray("models");
            for (int i = 0; i < entries.length(); i++) models.add(new Model(entries.getJSONObject(i)));
        }
    }

    private static String[] strings(JSONArray array) throws Exception {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
        return values;
    }

    /** The catalog entry with this name; null when there is none. */
    Model model(String name) {
        for (Model model : models) if (model.name.equals(name)) return model;
        return null;
    }

    /**
     * Returns the model's file, downloading it first when it is not on the device. A cancelled
     * download returns null and leaves no model behind.
     */
    File ensure(Model model, AtomicBoolean cancel, Progress progress) throws IOException {
        File target = new File(directory, model.name);
        if (target.isFile()) return target;
        URL url = new URL(model.url);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
        File part = new File(directory, model.name + ".part");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(7000); connection.setReadTimeout(20000);
            if (connection.getResponseCode() != 200) throw new IOException("مدل " + model.name + " دریافت نشد.");
            long total = connection.getContentLengthLong(), received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancel.get()) break;
                    out.write(buffer, 0, n);
                    received += n;
                    progress.update(received, total);
                }
            }
            if (cancel.get()) { part.delete(); return null; }
            if (!part.renameTo(target)) throw new IOException("Storage unavailable");
            return target;
        } finally {
            connection.disconnect();
        }
    }
}
