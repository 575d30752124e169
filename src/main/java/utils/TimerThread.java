/*
 * A named thread that waits delayMs, then runs task once. When periodMs is non-zero, it instead
 * runs task repeatedly with periodMs between runs. startPeriodic and startOnce build the thread
 * and start it, and cancel interrupts it, which ends whichever sleep it is in and stops the timer.
 * A failure in the task is logged and does not stop the loop.
 */
package utils;

import app.thread.DumpableThread;

public class TimerThread extends DumpableThread {
    public final long delayMs;
    public final long periodMs;
    public final Runnable task;

    public TimerThread(String name, long delayMs, final long periodMs, final Runnable task) {
        super(name);
        this.delayMs = delayMs;
        this.periodMs = periodMs;
        this.task = task;
    }

    public static TimerThread startPeriodic(String name, long delayMs, long periodMs, Runnable task) {
        TimerThread res = new TimerThread(name, delayMs, periodMs, task);
        res.start();
        return res;
    }

    public static TimerThread startOnce(String name, long delayMs, Runnable task) {
        // A period of 0 is what makes runBody stop after the first run.
        TimerThread res = new TimerThread(name, delayMs, 0, task);
        res.start();
        return res;
    }

    public void cancel() {
        if (isAlive()) {
            interrupt();
        }
    }

    @Override
    public void runBody() {
        boolean interrupted = false;

        try {
            // An interrupt during the initial delay means the task never runs at all.
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            interrupted = true;
        }

        if (interrupted) {
            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug(StrUtils.concat3("Timer ", getName(), " interrupted"));
            }
            return;
        }

        // The loop keeps going only while isRunning(), inherited from DumpableThread, returns
        // true.
        while (isAlive() && isRunning()) {

            try {
                task.run();
            } catch (Throwable e) {
                // Catching Throwable means even an Error thrown by the task is logged and the
                // timer carries on.
                CommonUtils2.logErrorWithCause(StrUtils.concat4("Error execution timer ", getName(), " task: ", LogThreadManager.describeThrowable(e)), e);
            }

            if (periodMs == 0) {
                break;
            }

            interrupted = false;

            try {
                Thread.sleep(periodMs);
            } catch (InterruptedException e) {
                interrupted = true;
            }

            if (interrupted) {
                if (CommonUtils2.isLogEnabled()) {
                    CommonUtils2.logDebug(StrUtils.concat3("Timer ", getName(), " interrupted"));
                }

                break;
            }
        }
    }
}
