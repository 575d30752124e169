package app.heartbeat;

import app.callbacks.DataCallback;
import app.callback.ProgressCallback;
import app.fix.AlertMessage;
import app.thread.DumpableThread;
import com.connection.connect.ConnectionStatus;
import control.Control;
import utils.CommonUtils;
import utils.StringUtils;
import utils.TimerThread;

/**
 * Ping thread sends ping message (and waits for response)
 * if no messages were received within the ping interval.
 */

public class PingThread extends DumpableThread {

    public final Object lock = new Object();
    public TimerThread pongTimer;
    public final long pingIntervalMs;
    public final long pongTimeoutMs;

    public PingThread(long pingIntervalMs, long pongTimeoutMs, String threadName) {
        super(threadName);
        this.pingIntervalMs = pingIntervalMs;
        this.pongTimeoutMs = pongTimeoutMs;
    }

    public boolean sleepFor(long timeout) {
        try {
            Thread.sleep(timeout);
            return true;
        } catch (InterruptedException e) {
            if(CommonUtils.isLogEnabled()) CommonUtils.logDebug("PingThread Interrupted");
            // The catch clears the interrupt status, so it is set again here and later checks
            // still see this thread as interrupted.
            interrupt();
            return false;
        }
    }

    @Override
    public void runBody() {
        if(CommonUtils.isLogEnabled()) CommonUtils.logDebug("PingThread Started");

        long sleepTime = pingIntervalMs;
        // The loop ends once the thread is no longer running or a sleep is interrupted, since
        // sleepFor then returns false.
        while (isAlive() && isRunning() && sleepFor(sleepTime)) {
            long lastActivity = System.currentTimeMillis() - Control.getInstance().getLastMessageTime();
            if (lastActivity >= pingIntervalMs) {
                CommonUtils.logWarning(StringUtils.concat3("PingThread  last message was received ", Long.toString(lastActivity), "ms ago, - sending ping"));
                // The timer is started before the ping goes out, so a quick response finds a live
                // timer for stopPongTimer to cancel. A pending pong timer is left running.
                checkPongTimer();
                sleepTime = pingIntervalMs;
            } else {
                // Sleep only until a full interval has passed since the last message. For example,
                // a 30000 ms interval with the last message 12000 ms ago sleeps 18000 ms.
                sleepTime = pingIntervalMs - lastActivity;
            }
        }

        if(CommonUtils.isLogEnabled()) CommonUtils.logDebug("PingThread Terminated");
    }

    /**
     * Starts pong timer to wait for pong response.
     *
     * @param ms timeout in milliseconds
     */
    public final void startPongTimer(final long ms) {
        // Any earlier timer is cancelled first so it cannot fire after being replaced.
        // stopPongTimer takes the lock itself, so this call stays outside the synchronized block.
        stopPongTimer();
        synchronized (lock) {
            pongTimer = TimerThread.startOnce("pong waiter", ms, () -> onPongTimeout(ms));
        }
    }

    /**
     * Called when there was no ping response received from server for pongTimerPeriod.
     * Kill connection
     *
     * @param ms the elapsed timeout in milliseconds
     */
    public final void onPongTimeout(final long ms) {
        if (isAlive()) {
            synchronized (lock) {
                pongTimer = null;
            }
            CommonUtils.logError(StringUtils.concat3("no ping response received from server in ", Long.toString(ms), " ms. Dropping connection..."));

            // Interrupting this thread ends the ping loop in runBody.
            interrupt();

            if (!ConnectionStatus.isDisconnected()) {
                Control.getInstance().onConnectionLost();
            }
        } else {
            CommonUtils.logWarning("pongTimer is not alive");
        }
    }

    /**
     * Sends ping request to server.
     */
    public final void sendPing() {
        PingRequest ping = PingRequest.create();

        Control.getInstance().sendRequest(ping, new HeartbeatListener());
    }

    /**
     * Starts the pong timer and sends a ping unless a pong timer is already running.
     */
    public void checkPongTimer() {
        Thread timer;
        synchronized (lock) {
            timer = pongTimer;
        }
        // A ping is sent only when no live pong timer exists, so a ping still awaiting its
        // response is not repeated.
        if (timer == null || !timer.isAlive()) {
            startPongTimer(pongTimeoutMs);
            sendPing();
        }
    }

    /**
     * Stops pong timer if it is running. Typically called when ping response is received from server.
     */
    public final void stopPongTimer() {
        // The reference is taken and cleared under the lock, and the interrupt happens outside it.
        DumpableThread timer = null;
        synchronized(lock) {
            if (pongTimer!= null && pongTimer.isAlive()) {
                timer = pongTimer;
                pongTimer = null;
            }
        }
        if (timer!= null) {
            try {
                timer.interrupt();
                CommonUtils.logWarning(" interrupted pongTimer");
            } catch (Throwable e) {
                CommonUtils.logErrorWithCause("Error:", e);
            }
        }
    }

    public void destroy() {
        CommonUtils.logWarning("destroying PingThread");
        if (isAlive()) {
            interrupt();
        } else {
            CommonUtils.logWarning(" pingThread is not alive");
        }

        stopPongTimer();
    }

    public class HeartbeatListener implements DataCallback, ProgressCallback {
        @Override
        public void onData(final AlertMessage msg) {
            CommonUtils.logWarning("heartbeat response: " + msg);
            stopPongTimer();
        }
    }
}
