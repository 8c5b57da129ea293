/*
 * Builds a WebView that loads a page served from the app's bundled ui assets and forwards the
 * page's calls to an Actions implementation supplied by the activity. Requests to the asset host
 * are answered from assets/ui, with a MIME type chosen by file extension. Every other request gets
 * an empty response, and https links to other hosts open in another app. Native-to-page messages
 * go through event, which stays silent until the first page load finishes and then starts with the
 * restored JSON. Call destroy when done so the bridge is detached before the view is torn down.
 */
package com.fenrito.persiandictation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;

/** Hosts the bundled HTML interface in a WebView and bridges its commands to Android. */
final class ApprovedUi {
    /**
     * Callbacks the page can trigger; Bridge always invokes them on the UI thread, so
     * implementations may touch views directly.
     */
    interface Actions {
        void start(String model, String language);
        void stop();
        void output(String mode);
        void account();
        void save(String text);
    }

    private final Activity activity;
    private final Actions actions;
    /**
     * JSON handed to the page as the restore event each time a page load finishes.
     */
    private final String restored;
    final WebView view;
    /**
     * False until onPageFinished first runs; event drops messages while it is false, so anything
     * sent earlier is lost rather than queued.
     */
    private boolean loaded;

    ApprovedUi(Activity activity, Actions actions, String initialJson) {
        this.activity = activity;
        this.actions = actions;
        this.restored = initialJson;
        view = new WebView(activity);
        view.setBackgroundColor(0xFF0E121C);
        // Pads the view by the system window insets so page content stays clear of the status and
        // navigation bars.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Exposes Bridge to page scripts as window.VoiceNative.
        view.addJavascriptInterface(new Bridge(), "VoiceNative");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("https".equals(url.getScheme()) && "appassets.androidplatform.net".equals(url.getHost())) {
                    String path = url.getPath();
                    // Paths containing .. are never served from assets.
                    if (path == null || path.contains("..")) return null;
                    try {
                        // Drops the leading slash, so /index.html maps to the asset ui/index.html.
                        String name = path.substring(1);
                        String type = name.endsWith(".html") ? "text/html"
                                : name.endsWith(".js") ? "application/javascript"
                                : name.endsWith(".css") ? "text/css"
                                : name.endsWith(".svg") ? "image/svg+xml"
                                : name.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
                        return new WebResourceResponse(type, "UTF-8", activity.getAssets().open("ui/" + name));
                    } catch (IOException exception) {
                        return new WebResourceResponse("text/plain", "UTF-8",
                                new ByteArrayInputStream(new byte[0]));
                    }
                }
                // Any other host or scheme gets an empty response, so the page can load nothing
                // from outside the asset host.
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("appassets.androidplatform.net".equals(url.getHost())) return false;
                // Links to other hosts never load inside the view: https ones open through
                // ACTION_VIEW in another app, and all others are cancelled by returning true.
                if ("https".equals(url.getScheme())) activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page ready before sending, since event ignores calls while loaded is
                // false.
                loaded = true;
                event("restore", restored);
            }
        });
        view.loadUrl("https://appassets.androidplatform.net/index.html");
    }

    void event(String type, String dataJson) {
        if (!loaded) return;
        // Both arguments are JSON-quoted, so the page receives dataJson as a string it must parse
        // itself; the && guard skips the call if the page has not defined voiceNativeEvent.
        view.evaluateJavascript(
                "window.voiceNativeEvent&&window.voiceNativeEvent("
                        + JSONObject.quote(type) + "," + JSONObject.quote(dataJson) + ")",
                null);
    }

    void destroy() {
        // Detaches the script bridge before the view itself is destroyed; the instance cannot be
        // used after this call.
        view.removeJavascriptInterface("VoiceNative");
        view.destroy();
    }

    final class Bridge {
        @JavascriptInterface
        public void start(String model, String language) {
            activity.runOnUiThread(() -> actions.start(model, language));
        }

        @JavascriptInterface
        public void stop() {
            activity.runOnUiThread(actions::stop);
        }

        @JavascriptInterface
        public void output(String mode) {
            activity.runOnUiThread(() -> actions.output(mode));
        }

        @JavascriptInterface
        public void account() {
            activity.runOnUiThread(actions::account);
        }

        @JavascriptInterface
        public void save(String text) {
            activity.runOnUiThread(() -> actions.save(text));
        }

        @JavascriptInterface
        public void copy(String text) {
            // Copy is handled here rather than through Actions: the text goes straight to the
            // system clipboard as a plain-text clip.
            activity.runOnUiThread(() -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("ویس به متن", text)));
        }
    }
}
