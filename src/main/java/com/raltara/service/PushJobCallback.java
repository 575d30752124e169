package com.raltara.service;

/**
 * Ends the scheduled push job once the app processed the pushed data.
 */
public interface PushJobCallback {

    /** The job is done; with reschedule it runs again later. */
    void jobFinished(boolean reschedule);
}
