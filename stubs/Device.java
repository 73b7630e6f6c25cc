// Plays the Android system around the app under Robolectric, for the start command and the tests:
// runs a scheduled job through BackgroundJob.onStartJob and waits for it to end, starts the
// services the app asked for, and lets work posted from other threads run on the main looper.
package cn.soldavan.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

final class Device {
    private Device() {}

    /** Idles the main looper until done answers true or millis pass; answers done's last word. */
    static boolean idle(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Calls a @JavascriptInterface method of the bridge registered under name, as a page would. */
    static Object call(WebView web, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits for the page's window.xinDone call for token and answers its [error, value]. */
    static String[] answer(WebView web, String token) throws Exception {
        String[] found = new String[1];
        idle(30_000, () -> {
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.contains("xinDone(\"" + token + "\"")) found[0] = script;
            return found[0] != null;
        });
        JSONArray args = new JSONArray("[" + found[0].substring(found[0].lastIndexOf("xinDone(") + 8, found[0].length() - 1) + "]");
        return new String[] {args.isNull(1) ? null : args.getString(1), args.isNull(2) ? null : args.getString(2)};
    }

    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs job id as the system would, waits for it and for the notifications it queued. */
    static void runJob(int id, PersistableBundle extras) throws Exception {
        BackgroundJob service = Robolectric.setupService(BackgroundJob.class);
        if (service.onStartJob(new JobParameters(null, null, id, extras, null, null, 0,
                false, false, false, null, null, null))) {
            idle(60_000, () -> shadowOf(service).getIsJobFinished());
        }
        Application app = RuntimeEnvironment.getApplication();
        idle(5_000, () -> NotificationOutbox.status(app).contains("\"pending\":0"));
        if (id != BackgroundJob.JOB_ID) app.getSystemService(JobScheduler.class).cancel(id);
    }

    /** Starts the CompanionService that the app asked for, if it did. */
    static ServiceController<CompanionService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return intent == null ? null : Robolectric.buildService(CompanionService.class, intent).create().startCommand(0, 1);
    }
}
