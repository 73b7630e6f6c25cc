/*
 * Runs BackgroundEngine as a JobService under three job ids: a persisted periodic job, a one-shot
 * job at least 30 seconds out, and a test job that carries a diagnostic extra. The periodic and
 * one-shot jobs need a network and are only scheduled while config has auto on and
 * CompanionService.enabled returns false. onStartJob builds one engine and keeps the job open; the
 * engine's Done callback clears it and calls jobFinished, while onStopJob and onDestroy cancel it
 * instead. pendingState turns the system's pending reason into display text.
 */
package cn.soldavan.companion;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import org.json.JSONObject;

public final class BackgroundJob extends JobService {
    static final int JOB_ID = 5105;
    static final int SOON_JOB_ID = 5107;
    static final int TEST_JOB_ID = 5108;
    /**
     * Non-null while a run is in progress; onStartJob declines any other job until Done clears it.
     */
    private BackgroundEngine engine;

    static void schedule(Context context) {
        try {
            JSONObject config = new JSONObject(context.getSharedPreferences(
                    "runtime", Context.MODE_PRIVATE).getString("config", "{}"));
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Turning auto off or having CompanionService enabled cancels both the periodic and
            // the one-shot job.
            if (!config.optBoolean("auto", false) || CompanionService.enabled(context)) {
                scheduler.cancel(JOB_ID);
                scheduler.cancel(SOON_JOB_ID);
                return;
            }
            // Scheduled only when absent, so repeated schedule calls do not restart the 15-minute
            // period; the 5-minute flex lets it run within the last 5 minutes of each period.
            if (scheduler.getPendingJob(JOB_ID) == null) {
                scheduler.schedule(new JobInfo.Builder(
                        JOB_ID, new ComponentName(context, BackgroundJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setRequiresBatteryNotLow(true)
                        .setPersisted(true)
                        .setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L)
                        .build());
            }
        } catch (Exception ignored) {}
    }

    static void scheduleSoon(Context context) {
        try {
            JSONObject config = new JSONObject(context.getSharedPreferences(
                    "runtime", Context.MODE_PRIVATE).getString("config", "{}"));
            // Skips silently under the same conditions on which schedule cancels.
            if (!config.optBoolean("auto") || CompanionService.enabled(context)) return;
            // Reusing SOON_JOB_ID replaces any pending one-shot job, so only the latest request,
            // 30 seconds from its call, remains.
            int result = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                    .schedule(new JobInfo.Builder(
                            SOON_JOB_ID, new ComponentName(context, BackgroundJob.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setMinimumLatency(30_000L)
                            .build());
            context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                    .putString("lastStage", result == JobScheduler.RESULT_SUCCESS
                            ? "waiting_system" : "schedule_failed").apply();
        } catch (Exception ignored) {
            context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                    .putString("lastStage", "schedule_failed").apply();
        }
    }

    static String pendingState(Context context) {
        // getPendingJobReason is available only from API 34.
        if (Build.VERSION.SDK_INT < 34) return "系统未提供具体等待原因";
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // Queries the test job first, then the one-shot job, and otherwise falls back to the
            // periodic id.
            int jobId = scheduler.getPendingJob(TEST_JOB_ID) != null ? TEST_JOB_ID
                    : scheduler.getPendingJob(SOON_JOB_ID) != null ? SOON_JOB_ID : JOB_ID;
            // Any other reason falls back to a generic waiting message.
            switch (scheduler.getPendingJobReason(jobId)) {
                case JobScheduler.PENDING_JOB_REASON_INVALID_JOB_ID:
                    return "没有已安排的后台任务";
                case JobScheduler.PENDING_JOB_REASON_EXECUTING:
                    return "后台任务正在执行";
                case JobScheduler.PENDING_JOB_REASON_CONSTRAINT_BATTERY_NOT_LOW:
                    return "电量过低，等待恢复";
                case JobScheduler.PENDING_JOB_REASON_CONSTRAINT_CONNECTIVITY:
                    return "等待网络条件";
                case JobScheduler.PENDING_JOB_REASON_CONSTRAINT_MINIMUM_LATENCY:
                    return "尚未到最早检查时间";
                case JobScheduler.PENDING_JOB_REASON_DEVICE_STATE:
                    return "系统省电、待机或设备状态延后";
                case JobScheduler.PENDING_JOB_REASON_QUOTA:
                    return "系统后台运行配额暂不足";
                default:
                    return "等待系统安排";
            }
        } catch (Exception ignored) {
            return "暂时无法读取系统等待原因";
        }
    }

    static boolean scheduleTest(Context context) {
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("diagnostic", true);
        // No network constraint here, unlike the other jobs, and scheduling errors are not caught.
        int result = context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(TEST_JOB_ID, new ComponentName(context, BackgroundJob.class))
                        .setMinimumLatency(30_000L)
                        .setExtras(extras)
                        .build());
        context.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                .putLong("lastTestRequested", System.currentTimeMillis())
                .putString("lastTestStage", result == JobScheduler.RESULT_SUCCESS
                        ? "test_waiting" : "schedule_failed").apply();
        return result == JobScheduler.RESULT_SUCCESS;
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        // Returning false tells the system this job needs no further work.
        if (engine != null) return false;
        if (AppStorage.visible) {
            // The diagnostic extra picks the test or regular stage key.
            getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                    .putString(parameters.getExtras().getBoolean("diagnostic", false)
                            ? "lastTestStage" : "lastStage", "foreground").apply();
            return false;
        }
        // Called from the engine's finish on the main thread; false asks the system not to
        // reschedule.
        engine = new BackgroundEngine(this, outcome -> {
            engine = null;
            jobFinished(parameters, false);
        });
        engine.start(parameters.getExtras().getBoolean("diagnostic", false));
        // true keeps the job open until jobFinished is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (engine != null) {
            engine.cancel();
            engine = null;
        }
        getSharedPreferences("runtime", Context.MODE_PRIVATE).edit()
                .putString("lastStage", "system_stopped").apply();
        // true asks the system to reschedule the stopped job.
        return true;
    }

    @Override public void onDestroy() {
        // Ends a run still in progress without calling jobFinished.
        if (engine != null) engine.cancel();
        super.onDestroy();
    }
}
