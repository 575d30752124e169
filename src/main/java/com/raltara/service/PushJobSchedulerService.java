package com.raltara.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.logging.LogBridge;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Job run by the system when a push arrived while the app was not running: the app processes
 * the push (onPushJob) and ends the job through the callback. Also the log of the push classes.
 */
public abstract class PushJobSchedulerService extends JobService {

    /** Time stamps of the push heartbeat log. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    public static final String LOG_PREFIX = "RaltaRa: ";

    public static void logMessage(String message, boolean flag, String source) {
        LogBridge.log(LOG_PREFIX + source + message, flag);
    }

    public static void logWarning(String message, String source) {
        LogBridge.warn(LOG_PREFIX + source + message);
    }

    public static void logException(String message, Throwable th, String source) {
        LogBridge.error(LOG_PREFIX + source + message, th);
    }

    /** Processes the push; the callback must be called when done. */
    public abstract void onPushJob(PushJobCallback callback);

    @Override
    public boolean onStartJob(final JobParameters params) {
        logMessage("onStartJob " + params.getJobId(), true, "PushJobSchedulerService.");
        onPushJob(new PushJobCallback() {
            @Override
            public void jobFinished(boolean reschedule) {
                PushJobSchedulerService.this.jobFinished(params, reschedule);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logMessage("onStopJob " + params.getJobId(), true, "PushJobSchedulerService.");
        return true;
    }
}
