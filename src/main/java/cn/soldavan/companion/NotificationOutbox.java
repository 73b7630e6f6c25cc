/*
 * Queues notifications for newly arrived assistant messages in a JSON ledger kept in private
 * SharedPreferences, then posts them on one daemon worker thread. capture compares the message
 * lists of two state snapshots, adds unseen recent assistant messages as pending entries keyed by
 * message id, prunes day-old entries and calls drain. deliver rereads current state through
 * AppStorage.read, walks entries by due time, marks each processed one expired, removed, muted or
 * posted (or records a failure), writes the ledger back and reschedules itself for the earliest
 * future due time. The static LOCK wraps every ledger read-modify-write in capture, deliver and
 * status.
 */
package cn.soldavan.companion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationOutbox {
    /**
     * capture runs on the caller's thread while deliver runs on the worker, so both take this lock
     * around each ledger read-modify-write.
     */
    private static final Object LOCK = new Object();
    /**
     * A single thread means deliver runs never overlap, and the daemon flag keeps the thread from
     * holding the process open.
     */
    private static final ScheduledExecutorService WORKER =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Soldavan-notifications");
            thread.setDaemon(true);
            return thread;
        });

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notification-outbox", Context.MODE_PRIVATE);
    }

    /**
     * Maps message id to its entry object; a missing "entries" key yields an empty ledger, while
     * corrupt JSON throws into the callers' catch blocks.
     */
    private static JSONObject ledger(Context context) throws Exception {
        return new JSONObject(prefs(context).getString("entries", "{}"));
    }

    static void capture(Context context, String before, String after) {
        try {
            JSONObject next = new JSONObject(after);
            Set<String> known = new HashSet<>();
            // An empty before string queues nothing and skips drain, but after has already been
            // parsed, so malformed after still lands in the catch.
            if (before.isEmpty()) return;
            JSONArray previous = new JSONObject(before).optJSONArray("messages");
            if (previous != null) {
                for (int i = 0; i < previous.length(); i++) {
                    known.add(previous.getJSONObject(i).optString("id"));
                }
            }
            long now = System.currentTimeMillis();
            JSONArray messages = next.optJSONArray("messages");
            synchronized (LOCK) {
                JSONObject pending = ledger(context);
                boolean changed = false;
                if (messages != null) for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    String id = message.optString("id");
                    // A message is queued only if absent from before and from the ledger, from the
                    // assistant role, neither revoked nor deleted, and stamped within 600,000 ms;
                    // with now=1,000,000,000 an at of 999,500,000 qualifies, while 999,000,000 or
                    // a missing at (read as 0) is skipped.
                    if (!known.contains(id) && !pending.has(id)
                        && "assistant".equals(message.optString("role"))
                        && !message.optBoolean("revoked") && !message.optBoolean("deleted")
                        && message.optLong("at") >= now - 10 * 60_000L) {
                        // due is max(now, revealAt), so a missing or past revealAt posts at once;
                        // order keeps the position in after as a tiebreaker for equal due times.
                        pending.put(id, new JSONObject()
                            .put("room", message.optString("roomId"))
                            .put("due", Math.max(now, message.optLong("revealAt")))
                            .put("created", now).put("order", i).put("status", "pending"));
                        changed = true;
                    }
                }
                // Entries created over 86,400,000 ms ago are dropped whatever their status; ids
                // are collected first so the key iterator isn't modified mid-walk.
                List<String> expired = new ArrayList<>();
                for (Iterator<String> it = pending.keys(); it.hasNext();) {
                    String id = it.next();
                    if (pending.getJSONObject(id).optLong("created") < now - 86400_000L)
                        expired.add(id);
                }
                for (String id : expired) pending.remove(id);
                // commit writes synchronously under the lock, and only when something changed, so
                // the worker's next ledger read sees the new entries.
                if (changed || !expired.isEmpty())
                    prefs(context).edit().putString("entries", pending.toString()).commit();
            }
            // drain is called even when nothing changed, which also retries entries still pending
            // from earlier runs.
            drain(context);
        } catch (Exception error) {
            // Any failure leaves only a "queue_failed" marker in the "runtime" preferences;
            // nothing is rethrown to the caller.
            context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                .putString("lastNotification", "queue_failed").apply();
        }
    }

    /**
     * The application context is captured so the queued task holds no shorter-lived context.
     */
    static void drain(Context context) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> deliver(app));
    }

    private static void deliver(Context context) {
        // Stays Long.MAX_VALUE unless some pending entry is still in the future; it drives the
        // reschedule after the lock is released.
        long nextDue = Long.MAX_VALUE;
        try {
            // State is read before taking the lock, so the ledger is matched against this snapshot
            // of messages.
            JSONObject state = new JSONObject(AppStorage.read(context));
            synchronized (LOCK) {
                JSONObject pending = ledger(context);
                JSONArray messages = state.optJSONArray("messages");
                // Message id to message; a repeated id keeps the last occurrence.
                Map<String, JSONObject> byId = new HashMap<>();
                if (messages != null) for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    byId.put(message.optString("id"), message);
                }
                List<String> ids = new ArrayList<>();
                for (Iterator<String> it = pending.keys(); it.hasNext();)
                    ids.add(it.next());
                // Entries due at the same time keep their persisted order.
                ids.sort((left, right) -> {
                    JSONObject a = pending.optJSONObject(left);
                    JSONObject b = pending.optJSONObject(right);
                    int due = Long.compare(a.optLong("due"), b.optLong("due"));
                    return due == 0 ? Integer.compare(a.optInt("order"), b.optInt("order")) : due;
                });
                long now = System.currentTimeMillis();
                for (String id : ids) {
                    JSONObject entry = pending.getJSONObject(id);
                    // Entries with any other status stay in the ledger untouched until capture
                    // prunes them after a day.
                    if (!"pending".equals(entry.optString("status"))) continue;
                    if (entry.optLong("created") < now - 86400_000L) {
                        entry.put("status", "expired"); continue;
                    }
                    JSONObject message = byId.get(id);
                    // A message missing from current state, or revoked or deleted since capture,
                    // is marked removed instead of posted.
                    if (message == null || message.optBoolean("revoked") || message.optBoolean("deleted")) {
                        entry.put("status", "removed"); continue;
                    }
                    if (entry.optLong("due") > now) {
                        // With pending dues now+3000 and now+8000, nextDue ends as now+3000.
                        nextDue = Math.min(nextDue, entry.optLong("due")); continue;
                    }
                    String room = entry.optString("room");
                    // Muting is checked only once the entry is due, so a room muted between
                    // capture and reveal suppresses it.
                    if (muted(state, room)) { entry.put("status", "muted"); continue; }
                    // Title falls back to the default unless a character's id matches characterId
                    // (last match wins); group gets a name only when room matches a group id.
                    String title = "心链", group = "";
                    JSONArray characters = state.optJSONArray("characters");
                    JSONArray groups = state.optJSONArray("groups");
                    if (characters != null) for (int i = 0; i < characters.length(); i++) {
                        JSONObject item = characters.getJSONObject(i);
                        if (message.optString("characterId").equals(item.optString("id")))
                            title = item.optString("name", "心链");
                    }
                    if (groups != null) for (int i = 0; i < groups.length(); i++) {
                        JSONObject item = groups.getJSONObject(i);
                        if (room.equals(item.optString("id"))) group = item.optString("name");
                    }
                    String text = message.optString("text");
                    JSONObject media = message.optJSONObject("media");
                    // Media appends a tag: text "hi" with a sticker labelled "wave" becomes "hi
                    // [表情：wave]", animations give "[动图]" and any other kind "[图片]".
                    if (media != null) text += (text.isEmpty() ? "" : " ") + ("sticker".equals(media.optString("kind"))
                        ? "[表情：" + media.optString("label") + "]"
                        : "animation".equals(media.optString("kind")) ? "[动图]" : "[图片]");
                    if (!group.isEmpty()) title = group + " · " + title;
                    if (text.isEmpty()) text = "[新消息]";
                    String result = MessageNotifications.postMessage(
                        context, id, room, title, text, !group.isEmpty());
                    // Any result other than "posted" is stored in lastFailure and the entry stays
                    // pending, to be retried on a later deliver run.
                    if ("posted".equals(result)) entry.put("status", "posted");
                    else entry.put("lastFailure", result);
                }
                // The ledger is rewritten on every run so status changes made above persist.
                prefs(context).edit().putString("entries", pending.toString()).commit();
            }
        } catch (Exception error) {
            context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                .putString("lastNotification", "queue_failed").apply();
        }
        // The delay is at least 50 ms; a due time that passed during processing reruns after 50
        // ms, one 2,000 ms ahead waits about 2,000 ms.
        if (nextDue != Long.MAX_VALUE)
            WORKER.schedule(() -> deliver(context),
                Math.max(50, nextDue - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true when a row with this room id and muted=true exists in either "conversations" or
     * "groups".
     */
    private static boolean muted(JSONObject state, String room) throws Exception {
        String[] keys = {"conversations", "groups"};
        for (String key : keys) {
            JSONArray rows = state.optJSONArray(key);
            if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (room.equals(row.optString("id")) && row.optBoolean("muted")) return true;
            }
        }
        return false;
    }

    /**
     * Counts only pending and posted entries, giving for example {"pending":2,"posted":5}; any
     * error returns "{}".
     */
    static String status(Context context) {
        try {
            synchronized (LOCK) {
                JSONObject pending = ledger(context);
                int waiting = 0, done = 0;
                for (Iterator<String> it = pending.keys(); it.hasNext();) {
                    String status = pending.getJSONObject(it.next()).optString("status");
                    if ("pending".equals(status)) waiting++;
                    if ("posted".equals(status)) done++;
                }
                return new JSONObject().put("pending", waiting).put("posted", done).toString();
            }
        } catch (Exception error) { return "{}"; }
    }
}
