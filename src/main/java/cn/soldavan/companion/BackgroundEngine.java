/*
 * Runs one background generation pass inside a hidden WebView. start takes a timed wake lock,
 * loads a page built only from four bundled assets and exposes Bridge to its script as
 * XinBackground. Bridge lets the script read the archive snapshot and config, POST to the
 * configured chat-completions endpoint on a single network thread with the reply delivered through
 * window.onBackgroundResult, and publish a new archive with a notification. Every ending goes
 * through finish on the main thread, where the active flag lets only the first outcome count; it
 * records stage and outcome in the runtime preferences, disposes everything and reports to Done.
 * cancel tears down the same way without recording or reporting.
 */
package cn.soldavan.companion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundEngine {
    /**
     * Called once, on the main thread, with the outcome finish recorded; cancel never calls it.
     */
    interface Done { void finished(String outcome); }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Done done;
    private WebView web;
    private PowerManager.WakeLock wake;
    /**
     * Volatile so dispose on the main thread can disconnect a request blocked on the network
     * thread.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Cleared by the first finish or cancel; later calls return early, and request and publish
     * check it before doing work.
     */
    private volatile boolean active = true;
    /**
     * Selects the Test-prefixed preference keys so diagnostic runs keep their own records apart
     * from regular runs.
     */
    private boolean diagnostic;

    BackgroundEngine(Context context, Done done) {
        this.context = context;
        this.done = done;
    }

    @SuppressLint("SetJavaScriptEnabled")
    void start(boolean diagnostic) {
        this.diagnostic = diagnostic;
        try {
            wake = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "soldavan:message-generation");
            // The lock releases itself after three minutes, longer than the 160-second timeout
            // below; a failure to get it is ignored and the run goes on without it.
            wake.acquire(3 * 60 * 1000L);
        } catch (Exception ignored) {}
        context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                .putLong(diagnostic ? "lastTestAttempt" : "lastAttempt", System.currentTimeMillis())
                .apply();
        stage("loading_engine");
        try {
            web = new WebView(context);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            web.addJavascriptInterface(new Bridge(), "XinBackground");
            web.setWebViewClient(new WebViewClient() {
                @Override public WebResourceResponse shouldInterceptRequest(
                        WebView ignored, WebResourceRequest request) {
                    String path = request.getUrl().getPath();
                    // Only the four listed files on the asset host are served, read from assets
                    // with the leading slash removed; every other request, including any network
                    // fetch by the page, receives an empty text/plain response, and so does a
                    // listed file that cannot be opened.
                    if ("https".equals(request.getUrl().getScheme())
                            && "appassets.androidplatform.net".equals(request.getUrl().getHost())
                            && ("/background.html".equals(path) || "/engine.js".equals(path)
                            || "/sticker-core.js".equals(path)
                            || "/background.js".equals(path))) {
                        try {
                            return new WebResourceResponse(path.endsWith(".js")
                                    ? "text/javascript" : "text/html", "UTF-8",
                                    context.getAssets().open(path.substring(1)));
                        } catch (Exception missing) {}
                    }
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                @Override public void onReceivedError(
                        WebView ignored, WebResourceRequest request, WebResourceError error) {
                    // Only a main-frame load failure ends the run; failed subresources are
                    // ignored.
                    if (request.isForMainFrame()) finish("engine_error");
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public boolean onConsoleMessage(ConsoleMessage message) {
                    // Console errors are only recorded as a stage; the run continues until finish
                    // or the timeout.
                    if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        stage("engine_error");
                    }
                    return true;
                }
            });
            web.loadUrl("https://appassets.androidplatform.net/background.html");
            // dispose removes this callback, so it fires only if no other outcome arrives within
            // 160 seconds.
            main.postDelayed(() -> finish("timeout"), 160_000);
        } catch (Exception failure) {
            finish("engine_error");
        }
    }

    void stage(String value) {
        Log.i("SoldavanBackground", "stage=" + value + " visible=" + AppStorage.visible);
        context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                .putString(diagnostic ? "lastTestStage" : "lastStage", value).apply();
    }

    private void finish(String outcome) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // outcome is reassigned below, so the lambda needs this effectively final copy.
            String pending = outcome;
            main.post(() -> finish(pending));
            return;
        }
        // Timeout, page errors and bridge calls can all arrive, but only the first records an
        // outcome and reports to Done.
        if (!active) return;
        active = false;
        // A diagnostic run the page reports ready becomes diagnostic_passed only if the test
        // notification is actually posted; otherwise it becomes diagnostic_notice_blocked.
        if (diagnostic && "diagnostic_ready".equals(outcome)) {
            outcome = "posted".equals(MessageNotifications.post(context, "",
                    "心链 · 后台自检通过",
                    "后台任务、角色引擎与通知通路已执行；未调用模型，也未写入聊天。",
                    false)) ? "diagnostic_passed" : "diagnostic_notice_blocked";
        }
        stage(outcome);
        context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                .putString(diagnostic ? "lastTestOutcome" : "lastOutcome", outcome)
                .putLong(diagnostic ? "lastTestRun" : "lastRun", System.currentTimeMillis())
                .apply();
        try {
            dispose();
        } finally {
            // In finally so Done is still called if dispose throws.
            done.finished(outcome);
        }
    }

    /**
     * Stops the run without recording an outcome or calling Done, for callers that end the job
     * themselves.
     */
    void cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::cancel);
            return;
        }
        if (!active) return;
        active = false;
        dispose();
    }

    private void dispose() {
        if (wake != null && wake.isHeld()) wake.release();
        // Drops the pending timeout and any queued result delivery posted to this engine's
        // handler.
        main.removeCallbacksAndMessages(null);
        if (connection != null) connection.disconnect();
        // Interrupts the running network task and discards queued ones; after this, request can no
        // longer schedule work.
        network.shutdownNow();
        if (web != null) {
            web.removeJavascriptInterface("XinBackground");
            web.destroy();
            web = null;
        }
    }

    private final class Bridge {
        /**
         * Reading failures give the script an empty object instead of an exception.
         */
        @JavascriptInterface public String snapshot() {
            try {
                return AppStorage.snapshot(context);
            } catch (Exception error) {
                return "{}";
            }
        }

        /**
         * The stored runtime config plus this run's diagnostic flag and the sticker inventory; on
         * any failure an empty object, which request then treats as auto disabled.
         */
        @JavascriptInterface public String config() {
            try {
                return new JSONObject(context.getSharedPreferences("runtime", Context.MODE_PRIVATE)
                        .getString("config", "{}"))
                        .put("diagnostic", diagnostic)
                        .put("stickers", new JSONArray(StickerPacks.inventory(context)))
                        .toString();
            } catch (Exception error) {
                return "{}";
            }
        }

        @JavascriptInterface public void finish(String outcome) {
            // Bridge calls arrive on a WebView thread, so the outcome is posted to the main
            // looper.
            main.post(() -> BackgroundEngine.this.finish(outcome));
        }

        @JavascriptInterface public void request(String url, String body) {
            // Runs on the single network thread, so requests are handled one at a time; each path
            // either ends the run or posts the reply to the page.
            network.execute(() -> {
                HttpsURLConnection current = null;
                try {
                    // Checked first so nothing is sent once visible is set or the run has ended;
                    // finish here is Bridge.finish, which posts to the main thread.
                    if (!active || AppStorage.visible) {
                        finish("foreground");
                        return;
                    }
                    JSONObject config = new JSONObject(config());
                    if (!config.optBoolean("auto")) {
                        finish("disabled");
                        return;
                    }
                    // The URL must equal the configured base with trailing slashes removed plus
                    // /chat/completions: a base ending in /v1// accepts only the one ending in
                    // /v1/chat/completions, and anything else ends as failed.
                    if (!url.equals(config.optString("baseUrl").replaceAll("/+$", "")
                            + "/chat/completions")) throw new IOException();
                    URL endpoint = new URL(url);
                    // Only HTTPS without embedded user info is allowed.
                    if (!"https".equals(endpoint.getProtocol()) || endpoint.getUserInfo() != null) {
                        throw new IOException();
                    }
                    current = (HttpsURLConnection) endpoint.openConnection();
                    connection = current;
                    // Redirects are not followed, so the request and its Authorization header go
                    // only to the checked URL; a 302 reply ends the run as model_http_302.
                    current.setInstanceFollowRedirects(false);
                    current.setConnectTimeout(20_000);
                    current.setReadTimeout(100_000);
                    current.setRequestMethod("POST");
                    current.setDoOutput(true);
                    current.setRequestProperty("Content-Type", "application/json");
                    String key = AppStorage.secret(context);
                    // An empty or unreadable stored key sends the request without an Authorization
                    // header.
                    if (!key.isEmpty()) current.setRequestProperty("Authorization", "Bearer " + key);
                    stage("requesting_model");
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // Fixed-length mode sends the exact UTF-8 byte count as Content-Length instead
                    // of chunked encoding.
                    current.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = current.getOutputStream()) {
                        output.write(bytes);
                    }
                    int code = current.getResponseCode();
                    context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                            .putInt("lastHttp", code).apply();
                    // code / 100 == 2 accepts 200 through 299.
                    if (code / 100 == 2) {
                        // The body is capped at 2 MiB; a larger one throws and ends the run as
                        // failed.
                        String result = AppStorage.readStream(current.getInputStream(), 2 * 1024 * 1024);
                        main.post(() -> {
                            // The run may have ended while the body was read, and the result is
                            // then dropped; otherwise it goes to the page as a quoted JS string
                            // and the run stays active until publish, finish or the timeout.
                            if (active && web != null) {
                                web.evaluateJavascript("window.onBackgroundResult(true,"
                                        + JSONObject.quote(result) + ")", null);
                            }
                        });
                    } else {
                        finish("model_http_" + code);
                    }
                } catch (Exception failure) {
                    finish("failed");
                } finally {
                    if (current != null) current.disconnect();
                    connection = null;
                }
            });
        }

        @JavascriptInterface public void publish(String expected, String content,
                                                  String conversationId, String title, String preview) {
            try {
                // Holding LOCK keeps the visibility check, the revision-checked write and the
                // notification in one step with respect to other AppStorage callers; write
                // re-enters the same lock.
                synchronized (AppStorage.LOCK) {
                    if (!active || AppStorage.visible) {
                        finish("foreground");
                        return;
                    }
                    // expected is the revision the page read; if the archive changed since, write
                    // refuses and the run ends as changed without notifying.
                    JSONObject write = new JSONObject(AppStorage.write(context, content, expected));
                    if (!write.optBoolean("ok")) {
                        finish("changed");
                        return;
                    }
                    JSONObject archive = new JSONObject(content);
                    // A muted entry with a matching id in conversations or groups suppresses the
                    // notification; conversations may be absent but a missing groups array throws.
                    boolean muted = false;
                    JSONArray conversations = archive.optJSONArray("conversations");
                    if (conversations != null) {
                        for (int index = 0; index < conversations.length(); index++) {
                            JSONObject item = conversations.getJSONObject(index);
                            if (conversationId.equals(item.optString("id"))) {
                                muted |= item.optBoolean("muted");
                            }
                        }
                    }
                    JSONArray groups = archive.getJSONArray("groups");
                    boolean group = false;
                    for (int index = 0; index < groups.length(); index++) {
                        JSONObject item = groups.getJSONObject(index);
                        if (conversationId.equals(item.optString("id"))) {
                            // A match in groups marks the notification as a group one.
                            group = true;
                            muted |= item.optBoolean("muted");
                        }
                    }
                    if (muted) {
                        // Muted rooms are recorded in lastNotification instead of being notified.
                        context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                                .putString("lastNotification", "room_muted").apply();
                    } else {
                        MessageNotifications.postTurn(context, conversationId, title, preview, group);
                    }
                }
                // Reached after the lock is released; the muted path also ends as sent.
                finish("sent");
            } catch (Exception error) {
                finish("failed");
            }
        }
    }
}
