/*
 * Creates the two high-importance message channels and posts chat notifications after checking, in
 * order, the runtime notification permission, the app-wide block and the channel's importance.
 * Every posting path calls ensure first, and each records its outcome string in the runtime
 * preferences under lastNotification. status later reports that outcome alongside the channel
 * importances and the outbox status. post keys notifications by room, so a room's newer
 * notification replaces its older one, while postMessage keys them by message id. roomMuted reads
 * the stored app data to decide whether a room is muted, and postTurn and incoming only hand work
 * to the notification outbox.
 */
package cn.soldavan.companion;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageNotifications {
    /**
     * Channel ids; once a channel exists, createNotificationChannel cannot raise its importance,
     * so a different id is what yields a fresh channel.
     */
    static final String PRIVATE = "soldavan.messages.v2";
    static final String GROUP = "soldavan.groups";
    /**
     * Creating a channel that already exists keeps the user's settings for it, so it is harmless
     * to run this before every status check and post.
     */
    static void ensure(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        register(manager, PRIVATE, "角色私聊", "角色发来的私聊消息，可设置横幅、声音和振动");
        register(manager, GROUP, "群聊消息", "群聊新消息，单个群仍遵守应用内免打扰设置");
    }
    private static void register(NotificationManager manager, String id, String name, String description) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }
    /**
     * Before API 33 the runtime permission does not exist and is reported as granted. Any failure,
     * including an unparsable outbox status, yields an empty JSON object instead of an exception.
     */
    static String status(Context context) {
        ensure(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        try {
            return new JSONObject()
                    .put("enabled", manager.areNotificationsEnabled())
                    .put("permission", Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                    .put("privateImportance", manager.getNotificationChannel(PRIVATE).getImportance())
                    .put("groupImportance", manager.getNotificationChannel(GROUP).getImportance())
                    .put("outbox", new JSONObject(NotificationOutbox.status(context)))
                    .put("lastPost", context.getSharedPreferences("runtime", Context.MODE_PRIVATE).getString("lastNotification", "none"))
                    .toString();
        } catch (Exception error) { return "{}"; }
    }
    /**
     * Public entry that passes false for onlyAlertOnce, so a replacing notification alerts again.
     */
    static String post(Context context, String room, String title, String text, boolean group) {
        return post(context, room, title, text, group, false);
    }
    private static String post(Context context, String room, String title, String text, boolean group, boolean onlyAlertOnce) {
        ensure(context); NotificationManager manager = context.getSystemService(NotificationManager.class);
        String channel = group ? GROUP : PRIVATE;
        String result = "failed";
        // The first failing check decides the result; the result stays failed only when building
        // or posting the notification throws.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) result = "permission_denied";
        else if (!manager.areNotificationsEnabled()) result = "app_blocked";
        else if (manager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) result = "channel_blocked";
        else try {
            Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // An empty room opens the main screen without a room extra.
            if (!room.isEmpty()) open.putExtra("room", room);
            // Using the room's hash as the request code gives each room its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent click = PendingIntent.getActivity(context, room.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context, channel)
                    .setSmallIcon(android.R.drawable.sym_action_chat).setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(onlyAlertOnce).setAutoCancel(true)
                    .setContentIntent(click).build();
            // Every roomless post shares one fixed id, and each room uses its hash as the id, so a
            // new post for the same room replaces the previous one in the shade.
            manager.notify(room.isEmpty() ? 5106 : room.hashCode(), notification); result = "posted";
        } catch (Exception error) {}
        context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit().putString("lastNotification", result).apply();
        return result;
    }

    static String postMessage(Context context, String id, String room, String title, String text, boolean group) {
        ensure(context); NotificationManager manager = context.getSystemService(NotificationManager.class);
        String channel = group ? GROUP : PRIVATE;
        String result = "failed";
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) result = "permission_denied";
        else if (!manager.areNotificationsEnabled()) result = "app_blocked";
        else if (manager.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) result = "channel_blocked";
        else try {
            // Unlike post, this sets the room extra even when the room is empty.
            Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("room", room);
            PendingIntent click = PendingIntent.getActivity(context, room.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // getIdentifier returns 0 when the app has no drawable of that name, which falls back
            // to the platform chat icon.
            int icon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
            Notification notification = new Notification.Builder(context, channel)
                    .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_action_chat)
                    .setContentTitle(title).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(false)
                    .setAutoCancel(true).setWhen(System.currentTimeMillis()).setShowWhen(true).setContentIntent(click).build();
            // Every message has its own identity, so consecutive messages in the same room do not overwrite the shade.
            manager.notify("message:" + id, 0, notification); result = "posted";
        } catch (Exception error) {}
        // Also stores the post time under lastNotificationAt, which post does not.
        context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit().putString("lastNotification", result).putLong("lastNotificationAt", System.currentTimeMillis()).apply();
        return result;
    }

    // Posts nothing itself; only drains the notification outbox.
    static void postTurn(Context context, String room, String title, String text, boolean group) {
        NotificationOutbox.drain(context);
    }
    /**
     * A conversation only settles the answer when it is muted; an unmuted conversation falls
     * through to the groups, where the first group with the id decides. Unreadable stored data
     * counts as muted, so a read failure suppresses the notification rather than posting it.
     */
    static boolean roomMuted(Context context, String roomId) {
        try {
            JSONObject root = new JSONObject(AppStorage.read(context));
            JSONArray conversations = root.optJSONArray("conversations");
            if (conversations != null) for (int i = 0; i < conversations.length(); i++) {
                JSONObject item = conversations.getJSONObject(i);
                if (roomId.equals(item.optString("id")) && item.optBoolean("muted")) return true;
            }
            JSONArray groups = root.optJSONArray("groups");
            if (groups != null) for (int i = 0; i < groups.length(); i++) {
                JSONObject item = groups.getJSONObject(i);
                if (roomId.equals(item.optString("id"))) return item.optBoolean("muted");
            }
        } catch (Exception error) { return true; }
        return false;
    }
    /**
     * The arguments are ignored; like postTurn, it only drains the outbox.
     */
    static void incoming(Context context, String room, String title, String text) {
        NotificationOutbox.drain(context);
    }
}
