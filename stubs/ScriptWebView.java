// Stand-in for the WebView's renderer: Robolectric's WebView runs no JavaScript. This shadow, on
// loadUrl, gets the page and its <script src> files through the WebView's own WebViewClient and
// runs the scripts in Rhino, with each addJavascriptInterface object exposed by its
// @JavascriptInterface methods only; evaluateJavascript runs in the same scope. Script errors and
// console calls go to the WebChromeClient as console messages (unhandled ones are printed).
package cn.soldavan.companion;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    final Map<String, Object> interfaces = new LinkedHashMap<>();
    private ScriptableObject scope;

    /** A main-frame or sub-resource GET, as the WebView hands it to shouldInterceptRequest. */
    static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The body that the WebViewClient serves for url, or "" when it serves nothing. */
    static String fetch(WebView view, WebViewClient client, String url, boolean main) throws Exception {
        WebResourceResponse response = client == null ? null : client.shouldInterceptRequest(view, request(url, main));
        // When the client serves nothing the body is empty here, where a real WebView would load
        // the URL from the network itself.
        if (response == null || response.getData() == null) return "";
        return AppStorage.readStream(response.getData(), 64 * 1024 * 1024);
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        WebView view = (WebView) realView;
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            scope.put("window", scope, scope);
            NativeObject console = new NativeObject();
            console.put("log", console, function(ConsoleMessage.MessageLevel.LOG));
            console.put("error", console, function(ConsoleMessage.MessageLevel.ERROR));
            scope.put("console", scope, console);
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                scope.put(entry.getKey(), scope, expose(entry.getValue()));
            }
            String page = fetch(view, getWebViewClient(), url, true);
            // Only scripts named by src run here, in page order; inline script bodies, the DOM and
            // page events are absent, unlike a real WebView.
            Matcher sources = Pattern.compile("<script[^>]*\\ssrc=\"([^\"]+)\"").matcher(page);
            while (sources.find()) {
                String source = new URL(new URL(url), sources.group(1)).toString();
                run(cx, fetch(view, getWebViewClient(), source, false), source);
            }
        } catch (Exception failure) {
            console(ConsoleMessage.MessageLevel.ERROR, String.valueOf(failure));
        } finally {
            Context.exit();
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Before any loadUrl the script is dropped and the callback never runs, where a real
        // WebView would still evaluate it in a blank page.
        if (scope == null) return;
        Context cx = enter();
        try {
            Object result = run(cx, script, "evaluateJavascript");
            // The callback runs at once on the calling thread here, while a real WebView delivers
            // it later, after the renderer has run the script.
            if (callback != null) {
                callback.onReceiveValue(result == null || result instanceof Undefined ? "null"
                        : String.valueOf(NativeJSON.stringify(cx, scope, result, null, null)));
            }
        } finally {
            Context.exit();
        }
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        scope = null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setInterpretedMode(true);
        return cx;
    }

    private Object run(Context cx, String source, String name) {
        try {
            return cx.evaluateString(scope, source, name, 1, null);
        } catch (RuntimeException failure) {
            console(ConsoleMessage.MessageLevel.ERROR, name + ": " + failure.getMessage());
            return null;
        }
    }

    private void console(ConsoleMessage.MessageLevel level, String text) {
        WebChromeClient client = getWebChromeClient();
        ConsoleMessage message = new ConsoleMessage(text, "", 0, level);
        if (client == null || !client.onConsoleMessage(message)) {
            (level == ConsoleMessage.MessageLevel.ERROR ? System.err : System.out).println("console: " + text);
        }
    }

    private BaseFunction function(ConsoleMessage.MessageLevel level) {
        return new BaseFunction() {
            @Override public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
                StringBuilder text = new StringBuilder();
                for (Object arg : args) text.append(text.length() > 0 ? " " : "").append(Context.toString(arg));
                console(level, text.toString());
                return Undefined.instance;
            }
        };
    }

    /** A JS object with one function per @JavascriptInterface method of target. */
    private static NativeObject expose(Object target) {
        NativeObject object = new NativeObject();
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            object.put(method.getName(), object, new BaseFunction() {
                @Override public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        Object arg = i < args.length ? args[i] : Undefined.instance;
                        values[i] = types[i] == boolean.class ? Context.toBoolean(arg)
                                : types[i] == int.class ? (int) Context.toNumber(arg)
                                : types[i] == long.class ? (long) Context.toNumber(arg)
                                : types[i] == double.class ? Context.toNumber(arg)
                                : arg == null || arg instanceof Undefined ? null : Context.toString(arg);
                    }
                    try {
                        // The method runs on the thread running the script, whereas a real WebView
                        // calls bridge methods on a background thread of its own.
                        Object result = method.invoke(target, values);
                        return result == null ? Undefined.instance : Context.javaToJS(result, scope);
                    } catch (Exception failure) {
                        throw Context.reportRuntimeError(String.valueOf(failure.getCause() != null ? failure.getCause() : failure));
                    }
                }
            });
        }
        return object;
    }
}
