// The start command: runs the app under Robolectric, with the renderer and keystore stand-ins,
// and plays the user and the system around it. It creates, starts and resumes MainActivity,
// prints the page it loaded and the bridges it registered, and lets the user allow
// notifications. Each argument is then a step:
//   FILE.js   runs in the page, where XinApp and the helper Host (Host.base64(path),
//             Host.pick(path) for the next file picker) are; it may set window.waiting to the
//             number of answers it awaits from window.xinDone, and the step waits for them
//   pause     pauses the app, prints the jobs left pending and runs each as the system would,
//             ticks a running companion service once, and prints the outcomes and notifications
//   resume    brings the app back
// A run that has not paused pauses at its end. Not a test: surefire leaves it out.
package cn.soldavan.companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs as one JUnit test, and its fields carry state across steps: app is the activity controller,
 * companion holds the service controller from the last start Device.startService reported until a
 * stopped service is seen, picked is used up by the next file-picker result (result code -1 with
 * the file's URI, or 0 and no data when nothing was picked), and printed makes each notification
 * print only once. A script step polls through Device.idle, for up to 120 seconds, until
 * window.waiting evaluates to "0". Services are checked after every step. When pausing, each
 * pending job is run, then its stage and outcome are read from the "runtime" preferences, under
 * the lastTest keys when its extras mark it diagnostic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptWebView.class, MovieStub.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private ActivityController<MainActivity> app;
    private ServiceController<CompanionService> companion;
    private String picked;
    private final Set<Notification> printed = new HashSet<>();

    public static void main(String[] args) {
        // The test runner loads this class again in Robolectric's sandbox: the steps go by property.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public final class Host {
        @JavascriptInterface public String base64(String path) throws Exception {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        }

        @JavascriptInterface public void pick(String path) {
            picked = path;
        }
    }

    @Test public void run() throws Exception {
        KeyStoreStub.install();
        Application context = RuntimeEnvironment.getApplication();
        app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        WebView web = Device.web(app.get());
        ScriptWebView shadow = Shadow.extract(web);
        String url = shadow.getLastLoadedUrl();
        System.out.println("page loaded: " + url);
        System.out.println("page served: " + ScriptWebView.fetch(web, shadow.getWebViewClient(), url, true)
                .getBytes(StandardCharsets.UTF_8).length + " bytes");
        System.out.println("bridges: " + shadow.interfaces.keySet());
        ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(context).grantPermissions(asked.requestedPermissions);
            System.out.println("permission asked and allowed: " + String.join(", ", asked.requestedPermissions));
            shadowOf(app.get()).getNextStartedActivityForResult();
        }
        web.addJavascriptInterface(new Host(), "Host");
        web.loadUrl(url);
        boolean paused = false;
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
            System.out.println("== " + step);
            if (step.endsWith(".js")) script(web, new String(Files.readAllBytes(new File(step).toPath()), StandardCharsets.UTF_8));
            else if ("resume".equals(step)) {
                app.resume();
                paused = false;
            } else if ("pause".equals(step)) {
                pause(context);
                paused = true;
            } else throw new IllegalArgumentException("unknown step " + step);
            services();
        }
        if (!paused) {
            System.out.println("== pause");
            pause(context);
        }
    }

    private void script(WebView web, String source) throws Exception {
        web.evaluateJavascript(source, null);
        String[] waiting = {"0"};
        Device.idle(120_000, () -> {
            ShadowActivity.IntentForResult request = shadowOf(app.get()).getNextStartedActivityForResult();
            if (request != null) {
                System.out.println("file picker opened (" + request.intent.getAction() + "), picked: " + picked);
                app.get().onActivityResult(request.requestCode, picked == null ? 0 : -1,
                        picked == null ? null : new Intent().setData(Uri.fromFile(new File(picked).getAbsoluteFile())));
                picked = null;
            }
            web.evaluateJavascript("window.waiting || 0", value -> waiting[0] = value);
            return "0".equals(waiting[0]);
        });
    }

    private void services() {
        ServiceController<CompanionService> started = Device.startService();
        if (started != null) {
            companion = started;
            Notification notice = shadowOf(started.get()).getLastForegroundNotification();
            System.out.println("companion service started, foreground notification: "
                    + (notice == null ? "none" : notice.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        if (companion != null && shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            companion.destroy();
            companion = null;
            System.out.println("companion service stopped");
        }
    }

    private void pause(Application context) throws Exception {
        app.pause();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        System.out.println("jobs pending: " + jobs.size());
        SharedPreferences runtime = context.getSharedPreferences("runtime", Context.MODE_PRIVATE);
        for (JobInfo job : jobs) {
            boolean test = job.getExtras().getBoolean("diagnostic", false);
            System.out.println("job " + job.getId() + (job.isPeriodic() ? " periodic" : " one-shot")
                    + (test ? " diagnostic" : "") + ": running");
            Device.runJob(job.getId(), job.getExtras());
            System.out.println("  stage " + runtime.getString(test ? "lastTestStage" : "lastStage", "")
                    + ", outcome " + runtime.getString(test ? "lastTestOutcome" : "lastOutcome", ""));
            notifications(context);
        }
        if (companion != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            long before = runtime.getLong("lastRun", 0);
            Device.idle(60_000, () -> runtime.getLong("lastRun", 0) != before);
            System.out.println("companion tick: stage " + runtime.getString("lastStage", "")
                    + ", outcome " + runtime.getString("lastOutcome", ""));
            Device.idle(3_000, () -> false);
            notifications(context);
        }
    }

    private void notifications(Application context) {
        for (Notification notice : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (printed.add(notice)) System.out.println("  notification: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
