package cn.soldavan.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 4, 5 and 6: the background page answers through the stub model endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class BackgroundTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences runtime = context.getSharedPreferences("runtime", Context.MODE_PRIVATE);
    private StubServer server;

    @Before public void start() throws Exception {
        KeyStoreStub.install();
        server = new StubServer(0, "sk-test", null);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppStorage.visible = false;
        settings("sk-test");
    }

    @After public void stop() {
        server.stop();
        KeyStoreStub.uninstall();
        AppStorage.visible = false;
    }

    private void settings(String key) throws Exception {
        runtime.edit().putString("config", new JSONObject().put("baseUrl", server.url() + "/").put("model", "stub")
                .put("auto", true).toString()).commit();
        AppStorage.saveSecret(context, key);
    }

    private void archive(boolean muted, String... messages) throws Exception {
        JSONArray list = new JSONArray();
        for (String message : messages) list.put(new JSONObject(message));
        AppStorage.write(context, new JSONObject()
                .put("characters", new JSONArray("[{\"id\":\"c1\",\"name\":\"小雨\",\"persona\":\"喜欢读诗的同学\"},"
                        + "{\"id\":\"c2\",\"name\":\"阿木\",\"persona\":\"话少\"}]"))
                .put("conversations", new JSONArray().put(new JSONObject().put("id", "c1").put("muted", muted)))
                .put("groups", new JSONArray("[{\"id\":\"g1\",\"name\":\"读书会\",\"members\":[\"c1\",\"c2\"],\"muted\":false}]"))
                .put("messages", list).toString(), null);
    }

    private static String message(String id, String role, String room, String character, String text, long at) {
        return "{\"id\":\"" + id + "\",\"role\":\"" + role + "\",\"roomId\":\"" + room + "\",\"characterId\":\""
                + character + "\",\"text\":\"" + text + "\",\"at\":" + at + "}";
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private JSONObject last() throws Exception {
        JSONArray messages = new JSONObject(AppStorage.read(context)).getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1);
    }

    @Test public void aRunAnswersThePrivateRoomWithANotification() throws Exception {
        archive(false, message("m1", "user", "c1", "c1", "今晚一起看星星吗？", 1000));
        Device.runJob(BackgroundJob.JOB_ID, new PersistableBundle());

        assertEquals("sent", runtime.getString("lastOutcome", ""));
        assertEquals(200, runtime.getInt("lastHttp", 0));
        assertEquals(1, server.requests.size());
        JSONArray sent = new JSONObject(server.requests.get(0)).getJSONArray("messages");
        assertTrue(sent.getJSONObject(0).getString("content").contains("喜欢读诗的同学"));
        assertEquals("今晚一起看星星吗？", sent.getJSONObject(1).getString("content"));
        JSONObject answer = last();
        assertEquals("assistant", answer.getString("role"));
        assertEquals("c1", answer.getString("characterId"));
        assertEquals("小雨：收到你说的「今晚一起看星星吗？」", answer.getString("text"));
        Notification notice = notifications().get(0);
        assertEquals("小雨", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(answer.getString("text"), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void aLinksTextAndAGifsStillsGoToTheModel() throws Exception {
        archive(false, "{\"id\":\"m1\",\"role\":\"user\",\"roomId\":\"c1\",\"text\":\"看看\",\"at\":1000,"
                + "\"link\":{\"url\":\"https://example.com/a\",\"title\":\"标题\",\"text\":\"标题\\n正文\"}}",
                "{\"id\":\"m2\",\"role\":\"user\",\"roomId\":\"c1\",\"text\":\"\",\"at\":2000,"
                + "\"media\":{\"kind\":\"animation\",\"frames\":[\"data:image/jpeg;base64,AA\",\"data:image/jpeg;base64,AB\"]}}");
        Device.runJob(BackgroundJob.JOB_ID, new PersistableBundle());

        JSONArray sent = new JSONObject(server.requests.get(0)).getJSONArray("messages");
        assertTrue(sent.getJSONObject(1).getString("content").contains("https://example.com/a 的正文：\n标题\n正文"));
        JSONArray parts = sent.getJSONObject(2).getJSONArray("content");
        assertEquals(3, parts.length());
        assertEquals("data:image/jpeg;base64,AB", parts.getJSONObject(2).getJSONObject("image_url").getString("url"));
        assertTrue(last().getString("text").endsWith("，还看到了 2 张图"));
    }

    @Test public void inAGroupTheNextMemberAnswersUnderTheGroupName() throws Exception {
        archive(false, message("m1", "user", "g1", "", "大家好", 1000),
                message("m2", "assistant", "g1", "c1", "你好呀", 2000),
                message("m3", "user", "g1", "", "阿木呢？", 3000));
        Device.runJob(BackgroundJob.JOB_ID, new PersistableBundle());

        assertEquals("c2", last().getString("characterId"));
        assertEquals("读书会 · 阿木", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test public void aWrongKeyAMutedRoomAndAVisibleAppPostNothing() throws Exception {
        archive(true, message("m1", "user", "c1", "c1", "在吗", 1000));
        settings("sk-wrong");
        Device.runJob(BackgroundJob.JOB_ID, new PersistableBundle());
        assertEquals("model_http_401", runtime.getString("lastOutcome", ""));

        settings("sk-test");
        Device.runJob(BackgroundJob.JOB_ID, new PersistableBundle());
        assertEquals("sent", runtime.getString("lastOutcome", ""));
        assertEquals("assistant", last().getString("role"));
        assertEquals("room_muted", runtime.getString("lastNotification", ""));

        AppStorage.visible = true;
        assertFalse(Robolectric.setupService(BackgroundJob.class).onStartJob(new android.app.job.JobParameters(
                null, null, BackgroundJob.JOB_ID, new PersistableBundle(), null, null, 0, false, false, false, null, null, null)));
        assertEquals("foreground", runtime.getString("lastStage", ""));
        assertTrue(notifications().isEmpty());
    }

    @Test public void theSelfTestPostsItsNoticeOnlyWithPermission() throws Exception {
        archive(false, message("m1", "user", "c1", "c1", "在吗", 1000));
        String before = AppStorage.read(context);
        PersistableBundle diagnostic = new PersistableBundle();
        diagnostic.putBoolean("diagnostic", true);
        Device.runJob(BackgroundJob.TEST_JOB_ID, diagnostic);
        assertEquals("diagnostic_passed", runtime.getString("lastTestOutcome", ""));
        assertEquals("心链 · 后台自检通过", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(server.requests.isEmpty());
        assertEquals(before, AppStorage.read(context));

        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Device.runJob(BackgroundJob.TEST_JOB_ID, diagnostic);
        assertEquals("diagnostic_notice_blocked", runtime.getString("lastTestOutcome", ""));
    }

    @Test public void aCompanionTickRunsTheEngine() throws Exception {
        archive(false, message("m1", "user", "c1", "c1", "陪我聊聊", 1000));
        CompanionService.start(context);
        Device.startService();
        Device.idle(60_000, () -> runtime.contains("lastOutcome"));
        assertEquals("sent", runtime.getString("lastOutcome", ""));
        assertTrue(runtime.getLong("lastHeartbeat", 0) > 0);
        CompanionService.stop(context);
    }
}
