package cn.soldavan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 2, 3, 6 and 7 through the XinApp bridge, as index.html calls it. */
@RunWith(RobolectricTestRunner.class)
public class ChatBridgeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private WebView web;

    @Before public void start() {
        KeyStoreStub.install();
        web = Device.web(Robolectric.buildActivity(MainActivity.class).create().start().resume().get());
    }

    @After public void stop() {
        KeyStoreStub.uninstall();
    }

    private JSONObject call(String method, Object... args) throws Exception {
        return new JSONObject((String) Device.call(web, "XinApp", method, args));
    }

    private static String archive(String messages) {
        return "{\"characters\":[{\"id\":\"c1\",\"name\":\"小雨\",\"persona\":\"温柔\"}],"
                + "\"conversations\":[{\"id\":\"c1\",\"muted\":false}],\"groups\":[],\"messages\":[" + messages + "]}";
    }

    @Test public void savingWithAnOldRevisionIsAConflictAndWritesNothing() throws Exception {
        String old = call("snapshot").getString("revision");
        assertTrue(call("write", archive(""), old).getBoolean("ok"));
        String stored = call("snapshot").getString("data");
        assertTrue(call("write", archive("{\"id\":\"m1\",\"role\":\"user\",\"roomId\":\"c1\",\"text\":\"你好\"}"), old)
                .getBoolean("conflict"));
        assertEquals(stored, call("snapshot").getString("data"));
        assertTrue(call("write", "not json", call("snapshot").getString("revision")).has("error"));
    }

    @Test public void settingsKeepTheKeyEncryptedAndScheduleTheJobWithAuto() throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertTrue(call("saveSettings", "{\"baseUrl\":\"https://model.example/v1\",\"model\":\"m\",\"auto\":true}",
                "sk-secret-1").getBoolean("ok"));
        assertEquals("sk-secret-1", AppStorage.secret(context));
        String stored = context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("ciphertext", "");
        assertTrue(stored.contains(".") && !stored.contains("sk-secret-1"));
        assertFalse(Device.call(web, "XinApp", "config").toString().contains("sk-secret-1"));
        assertNotNull(scheduler.getPendingJob(BackgroundJob.JOB_ID));

        // An empty key keeps the saved one; auto off cancels the periodic job.
        assertTrue(call("saveSettings", "{\"baseUrl\":\"https://model.example/v1\",\"auto\":false}", "").getBoolean("ok"));
        assertEquals("sk-secret-1", AppStorage.secret(context));
        assertNull(scheduler.getPendingJob(BackgroundJob.JOB_ID));
    }

    @Test public void companionModeRunsInTheForegroundUntilPaused() throws Exception {
        assertEquals("", Device.call(web, "XinApp", "companion", true));
        ServiceController<CompanionService> service = Device.startService();
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("心链正在陪伴", notice.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("running", call("status").getJSONObject("runtime").getString("companionState"));

        notice.actions[0].actionIntent.send();
        Intent pause = shadowOf(context).getNextStartedService();
        assertEquals("pause", pause.getAction());
        service.withIntent(pause).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(CompanionService.enabled(context));
        assertEquals("paused", call("status").getJSONObject("runtime").getString("companionState"));
    }

    @Test public void statusReportsNotificationsOutboxAndRunRecords() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("write", archive(""), call("snapshot").getString("revision")).getBoolean("ok"));
        assertTrue(call("write", archive("{\"id\":\"a1\",\"role\":\"assistant\",\"roomId\":\"c1\",\"characterId\":\"c1\","
                + "\"text\":\"在呢\",\"at\":" + System.currentTimeMillis() + "}"), call("snapshot").getString("revision"))
                .getBoolean("ok"));
        Device.idle(5_000, () -> NotificationOutbox.status(context).contains("\"posted\":1"));
        assertTrue(Device.call(web, "XinApp", "selfTest").equals(true));

        JSONObject status = call("status");
        JSONObject notifications = status.getJSONObject("notifications");
        assertEquals(1, notifications.getJSONObject("outbox").getInt("posted"));
        assertEquals(0, notifications.getJSONObject("outbox").getInt("pending"));
        assertTrue(notifications.getBoolean("permission"));
        assertEquals("posted", notifications.getString("lastPost"));
        assertEquals("test_waiting", status.getJSONObject("runtime").getString("lastTestStage"));
        assertFalse(status.getString("pending").isEmpty());
    }
}
