/*
 * Checks the export path. Saving in each output format must start an activity whose wrapped SEND
 * intent carries a readable content URI, and the output choice must survive a restart. Copy must
 * put the text on the clipboard. The second test calls the exports provider directly: it must
 * refuse write modes, foreign authorities, nested and escaping paths and missing files, and its
 * queries must fill only the columns it knows.
 */
package com.fenrito.persiandictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class ExportTest extends AppTest {
    /**
     * Holds <, >, & and double quotes, so that the HTML export's escaping can be checked.
     */
    static final String TEXT = "سلام <دنیا> & \"خوب\"";

    @Test public void saveSharesEachFormatThroughTheProviderAndTheChoiceSurvivesARestart() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // Index 0 is the plain-text result and index 1 the HTML one, where each special character
        // becomes an entity and the text is wrapped in a paragraph.
        String[] expected = {TEXT, "<p>سلام &lt;دنیا&gt; &amp; &quot;خوب&quot;</p>"};
        for (int i = 0; i < 2; i++) {
            page().output(TextExport.EXTENSIONS[i]);
            page().save(TEXT);
            // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser
            // does.
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(TextExport.MIME_TYPES[i], share.getType());
            assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            String read;
            try (InputStream in = resolver.openInputStream(uri)) { read = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            assertTrue(read, read.contains(expected[i]));
            // With no projection, the name comes back in column 0 and the byte size in column 1;
            // the size must equal the UTF-8 length of what was read.
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                cursor.moveToFirst();
                assertTrue(cursor.getString(0).endsWith("." + TextExport.EXTENSIONS[i]));
                assertEquals(read.getBytes(StandardCharsets.UTF_8).length, cursor.getLong(1));
            }
        }
        // The HTML file written to the cache's exports directory must set right-to-left direction.
        assertTrue(expected[1], Files.readString(new File(activity.getCacheDir(), "exports").listFiles((d, n) -> n.endsWith(".html"))[0].toPath()).contains("dir=\"rtl\""));
        // After pdf is chosen and the activity reopens, restore still reports html, so pdf does
        // not replace the stored choice.
        page().output("pdf");
        open();
        assertEquals("html", ((JSONObject) sent("restore").get(0)).getString("output"));
        page().copy(TEXT);
        // The main looper is drained first, so any copy work queued there has run before the
        // clipboard is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(TEXT, ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test public void providerRefusesWritesForeignAndEscapingUrisAndAnswersOnlyItsColumns() throws Exception {
        File file = TextExport.write(activity, "note", "txt", TEXT);
        // This file sits outside the exports directory; the encoded ../ URI below must not reach
        // it.
        Files.writeString(new File(activity.getCacheDir(), "secret.txt").toPath(), TEXT);
        ContentProvider provider = activity.getContentResolver()
                .acquireContentProviderClient("com.fenrito.persiandictation.exports").getLocalContentProvider();
        Uri good = Uri.parse("content://com.fenrito.persiandictation.exports/note.txt");
        provider.openFile(good, "r").close();
        // Only "r" opens a file; "w", "rw" and even "rt" are refused.
        for (String mode : new String[] {"w", "rw", "rt"})
            assertThrows(FileNotFoundException.class, () -> provider.openFile(good, mode));
        for (String uri : new String[] {"file:///note.txt", "content://other.exports/note.txt",
                "content://com.fenrito.persiandictation.exports/a/note.txt",
                "content://com.fenrito.persiandictation.exports/..%2Fsecret.txt",
                "content://com.fenrito.persiandictation.exports/missing.txt"}) {
            assertThrows(uri, FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri), "r"));
            // query answers null for the same URIs instead of throwing.
            assertNull(uri, provider.query(Uri.parse(uri), null, null, null, null));
        }
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(good, null, null));
        // An extension the provider does not map gets the generic binary type.
        assertEquals("application/octet-stream", provider.getType(Uri.parse("content://x/note.pdf")));
        // Asks for the size plus an unknown column: the size comes from the file, and the unknown
        // column is null.
        try (Cursor cursor = provider.query(good, new String[] {OpenableColumns.SIZE, "other"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(file.length(), cursor.getLong(0));
            assertTrue(cursor.isNull(1));
        }
    }
}
