/*
 * Keeps a foreground service alive while a stored flag is enabled, holding a partial wake lock and
 * running a heartbeat on the main thread every 30 seconds. start and stop write the
 * companionEnabled flag in the runtime preferences before starting or stopping the service. Both
 * onStartCommand and each tick re-read that flag, so the service shuts itself down once it is
 * cleared. Each tick records a heartbeat and drains the notification outbox. When the app is not
 * visible and auto mode is set in the stored config, it also launches one background engine at a
 * time. The companionState preference records running, start_failed, interrupted or paused for
 * other code to read.
 */
package cn.soldavan.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

public final class CompanionService extends Service {
    /**
     * Used both as the foreground notification id and as the request code of the notification's
     * two PendingIntents.
     */
    static final int NOTICE_ID = 5110;
    /**
     * Set true only after startForeground succeeds, and false on failure or destroy; volatile so
     * other threads see the change without locking.
     */
    static volatile boolean running;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock companionWake;
    private BackgroundEngine engine;
    /**
     * Wall-clock time of the last engine launch, which the watchdog reads to measure how long the
     * current engine has run.
     */
    private long engineStarted;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Log.i("SoldavanCompanion", "tick visible=" + AppStorage.visible + " busy=" + (engine != null));
            // Checked on every tick so that clearing the flag through stop or the pause action
            // ends the loop; returning here skips the repost at the end, so nothing is
            // rescheduled.
            if (!enabled(CompanionService.this)) { stopSelf(); return; }
            getSharedPreferences("runtime", MODE_PRIVATE).edit().putLong("lastHeartbeat", System.currentTimeMillis()).apply();
            NotificationOutbox.drain(CompanionService.this);
            // Watchdog: drop a background engine that has been running for more than three minutes.
            if (engine != null && System.currentTimeMillis() - engineStarted > 180_000) {
                // Nulling the field lets the check below start a fresh engine in this same tick;
                // for example, an engine started at t and still alive at t+181000 ms is dropped.
                engine.cancel(); engine = null;
                getSharedPreferences("runtime", MODE_PRIVATE).edit().putString("lastStage", "watchdog_recovered").apply();
            }
            if (!AppStorage.visible && engine == null) {
                try {
                    // A missing or malformed config either falls back to an empty object or lands
                    // in the catch, so no engine starts; only an explicit true auto flag launches
                    // one.
                    if (new JSONObject(getSharedPreferences("runtime", MODE_PRIVATE).getString("config", "{}")).optBoolean("auto")) {
                        engineStarted = System.currentTimeMillis();
                        // The completion callback clears the field so that a later tick may start
                        // another engine.
                        engine = new BackgroundEngine(CompanionService.this, finished -> engine = null);
                        engine.start(false);
                    }
                } catch (Exception ignored) {}
            }
            // Each tick schedules the next one 30 seconds later; the chain ends only through the
            // enabled check above or when onDestroy clears the handler.
            main.postDelayed(this, 30_000);
        }
    };

    /**
     * Defaults to false, so the service refuses to run until start has written the flag.
     */
    static boolean enabled(Context c) { return c.getSharedPreferences("runtime", MODE_PRIVATE).getBoolean("companionEnabled", false); }
    static void stop(Context c) {
        c.getSharedPreferences("runtime", MODE_PRIVATE).edit().putBoolean("companionEnabled", false).apply();
        c.stopService(new Intent(c, CompanionService.class));
    }

    static void start(Context c) {
        c.getSharedPreferences("runtime", MODE_PRIVATE).edit().putBoolean("companionEnabled", true).apply();
        // If the platform rejects the foreground start, the flag is rolled back and the state is
        // marked start_failed so stored state does not describe a service that never came up; the
        // error is then rethrown to the caller.
        try { c.startForegroundService(new Intent(c, CompanionService.class)); }
        catch (RuntimeException error) {
            c.getSharedPreferences("runtime", MODE_PRIVATE).edit().putBoolean("companionEnabled", false).putString("companionState", "start_failed").apply();
            throw error;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's pause action arrives here: it clears the flag and removes the
        // notification, then falls through to the final stopSelf.
        if (intent != null && "pause".equals(intent.getAction())) {
            getSharedPreferences("runtime", MODE_PRIVATE).edit().putBoolean("companionEnabled", false).apply();
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else if (!enabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            try {
                NotificationManager manager = getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel("soldavan.companion", "陪伴模式运行状态", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("本机陪伴正在运行，暂停后将停止持续后台检查");
                manager.createNotificationChannel(channel);
                PendingIntent open = PendingIntent.getActivity(this, NOTICE_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pause = PendingIntent.getService(this, NOTICE_ID, new Intent(this, CompanionService.class).setAction("pause"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new Notification.Builder(this, "soldavan.companion").setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle("心链正在陪伴").setContentText("持续陪伴 · 保持后台运行 · 暂停可省电").setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null, "暂停陪伴", pause).build()).build();
                // From API 34 a foreground service type must be passed; earlier versions use the
                // untyped overload.
                if (Build.VERSION.SDK_INT >= 34) startForeground(NOTICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                else startForeground(NOTICE_ID, notification);
                // Created once per instance and not reference counted, so repeated start commands
                // hold it at most once and the single release in onDestroy frees it.
                if (companionWake == null) {
                    companionWake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "soldavan:companion-mode");
                    companionWake.setReferenceCounted(false);
                }
                if (!companionWake.isHeld()) companionWake.acquire();
                running = true;
                getSharedPreferences("runtime", MODE_PRIVATE).edit().putString("companionState", "running").apply();
                // The periodic and the one-shot job are cancelled while this service is running.
                getSystemService(JobScheduler.class).cancel(BackgroundJob.JOB_ID);
                getSystemService(JobScheduler.class).cancel(BackgroundJob.SOON_JOB_ID);
                // Removing any pending tick before posting keeps exactly one tick chain, even when
                // onStartCommand runs several times.
                main.removeCallbacks(tick);
                main.post(tick);
                return START_STICKY;
            } catch (Exception error) {
                running = false;
                getSharedPreferences("runtime", MODE_PRIVATE).edit().putBoolean("companionEnabled", false).putString("companionState", "start_failed").apply();
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        stopSelf(); return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
    @Override
    public void onDestroy() {
        if (companionWake != null && companionWake.isHeld()) companionWake.release();
        // Clearing all handler messages stops the tick chain, because ticks are only rescheduled
        // from inside a running tick.
        running = false; main.removeCallbacksAndMessages(null);
        if (engine != null) engine.cancel();
        // A service destroyed while still enabled was stopped by something other than pause or
        // stop, so it is recorded as interrupted rather than paused.
        getSharedPreferences("runtime", MODE_PRIVATE).edit().putString("companionState", enabled(this) ? "interrupted" : "paused").apply();
        super.onDestroy();
    }
}
