/*
 * Writes dictated text to the app cache's "exports" directory, which ExportProvider serves. The
 * formats are parallel arrays: EXTENSIONS[i] is written as MIME_TYPES[i]. Text is UTF-8; html is
 * escaped and laid out right to left.
 */
package com.fenrito.persiandictation;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes text exports in the formats the share sheet offers. */
final class TextExport {
    static final String[] EXTENSIONS = {"txt", "html"};
    static final String[] MIME_TYPES = {"text/plain", "text/html"};

    /** Writes cacheDir/exports/name.extension and returns the file. */
    static File write(Context context, String name, String extension, String text) throws IOException {
        File directory = new File(context.getCacheDir(), "exports");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
        String body = text;
        if (extension.equals("html")) {
            String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("\n", "<br>\n");
            body = "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + name
                    + "</title></head>\n<body><p>" + escaped + "</p></body></html>\n";
        }
        File file = new File(directory, name + "." + extension);
        try (OutputStream out = new FileOutputStream(file)) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        return file;
    }
}
