package com.connection.connect;

import app.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Слідкує за таймаутом автентифікації. Для активації Unsolicited планує
 * відкладений виклик {@link #onTimeout()}.
 */
public abstract class AuthTimeoutMonitor {

    /** Logger */
    public final Logger log;

    /** Час активації */
    public long activatedAt;

    /** Час початку паузи */
    public long pausedAt;

    /** Сумарний час пауз */
    public long idleMs;

    /** Причина активації: 0 — немає, 1 — Unsolicited, 2 — ConnectionThread */
    public int activeReason = 0;

    /** Таймаут автентифікації */
    public long timeoutMs;

    /** Таймер відкладеного розриву */
    public Timer timer;

    /** Чи вже була активація Unsolicited */
    public boolean unsolicitedSent;

    /**
     * Reasons rank 2 over 1 over 0. A lower or equal reason cannot replace the active one unless
     * overridden.
     */
    public AuthTimeoutMonitor(Logger log) {
        this.log = log;
    }

    /**
     * Активує моніторинг з потоку підключення.
     */
    public synchronized void activateByConnectionThread() {
        activate(2, false);
    }

    /**
     * Активує моніторинг як Unsolicited; повторна активація перезапускає відлік.
     */
    public synchronized void activateUnsolicited() {
        // The first Unsolicited activation is skipped if one is already active. Later ones
        // override and restart the countdown. A connection-thread activation resets
        // unsolicitedSent.
        activate(1, unsolicitedSent);
        unsolicitedSent = true;
    }

    /**
     * Not synchronized itself. Both shown callers hold the monitor when calling it.
     */
    public final void activate(int reason, boolean override) {
        int timeout = getSettings().getAuthTimeout();
        // With no positive timeout, nothing is activated, so isExpired stays false unless an
        // earlier activation is still in place.
        if (timeout <= 0) {
            log.info("AuthTimeoutMonitor: activate skipped, no timeout specified", true);
            return;
        }
        if (reason <= activeReason && !override) {
            log.info("AuthTimeoutMonitor: activate skipped, already activated", true);
            return;
        }
        cancelFuse();
        this.activatedAt = System.currentTimeMillis();
        this.pausedAt = 0;
        this.idleMs = 0;
        if (reason > activeReason) {
            activeReason = reason;
        }
        timeoutMs = timeout;
        unsolicitedSent = false;
        // Only an Unsolicited activation gets a timer. A connection-thread activation relies on
        // isExpired being polled.
        scheduleFuse(timeoutMs);
        log.info(
                "AuthTimeoutMonitor: activate with timeout=" + Integer.toString(timeout)
                        + " (incoming: " + getReasonName(reason) + ", result: " + getReasonName(activeReason) + ")", true);
    }

    public abstract AuthorizationCallback getSettings();

    public synchronized void cancelFuse() {
        if (timer != null) {
            log.debug("AuthTimeoutMonitor: cancel scheduled disconnect fuse");
            // A cancelled Timer cannot be reused, which is why scheduleFuse creates a new one each
            // time.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Деактивує моніторинг незалежно від причини активації.
     */
    public void deactivate() {
        deactivateWithReason(0);
    }

    public final synchronized void deactivateWithReason(int requiredReason) {
        // Reason 0 clears unconditionally. Any other reason clears only if it is the active one.
        if (requiredReason != 0) {
            if (activeReason != requiredReason) {
                log.info("AuthTimeoutMonitor: deactivate skipped", true);
                return;
            }
        }
        this.activatedAt = 0;
        this.pausedAt = 0;
        this.idleMs = 0;
        activeReason = 0;
        cancelFuse();
        log.info("AuthTimeoutMonitor: deactivate " + getReasonName(requiredReason), true);
    }

    /**
     * Деактивує моніторинг, якщо його активував потік підключення.
     */
    public void deactivateByConnectionThread() {
        deactivateWithReason(2);
    }

    /**
     * Деактивує моніторинг, якщо він був активований як Unsolicited.
     */
    public void deactivateUnsolicited() {
        deactivateWithReason(1);
    }

    /**
     * Викликається, коли спрацьовує відкладений розрив.
     */
    public abstract void onTimeout();

    /** Starts over before a new authentication: no countdown is active. */
    public void reset() {
        deactivate();
    }

    /** The authentication finished: the countdown stops. */
    public void onAuthSucceeded() {
        deactivate();
    }

    /** The authentication failed: the countdown stops, the failure is handled by the caller. */
    public void onAuthFailed() {
        deactivate();
    }

    public final synchronized long getActiveMillis() {
        final long time_pass_ms = System.currentTimeMillis();
        // A pause still in progress counts as idle. Example: activated at 0, paused 10000–14000,
        // now 20000 gives 16000 ms active.
        final long idleMs = this.idleMs + (pausedAt > 0 ? time_pass_ms - pausedAt : 0);
        return (time_pass_ms - activatedAt) - (idleMs);
    }

    /**
     * Повертає true, якщо моніторинг активний і активний час без пауз перевищив таймаут.
     *
     * @return чи вичерпано таймаут
     */
    public synchronized boolean isExpired() {
        // activatedAt 0 means inactive; without this check getActiveMillis would return roughly
        // the current time.
        return (activatedAt > 0) && getActiveMillis() > timeoutMs;
    }

    public final String getReasonName(int reason) {
        if (reason == 2) {
            return "ConnectionThread";
        } else if (reason == 1) {
            return "Unsolicited";
        }
        return "";
    }

    /**
     * Ставить відлік на паузу і скасовує відкладений розрив.
     */
    public synchronized void pause() {
        // A repeated pause keeps the original start, so idle time is not undercounted.
        if (pausedAt == 0) {
            this.pausedAt = System.currentTimeMillis();
        }
        cancelFuse();
        // The value is milliseconds and is clamped to 0 once the timeout is exceeded.
        long hours = (timeoutMs >= getActiveMillis() ? timeoutMs - (getActiveMillis()) : 0);
        log.info("AuthTimeoutMonitor: pause (remaining " + hours + ")", true);
    }

    /**
     * Відновлює відлік після паузи і планує розрив на залишок таймауту.
     */
    public synchronized void resume() {
        if (pausedAt == 0) {
            return;
        }
        this.idleMs += System.currentTimeMillis() - pausedAt;
        this.pausedAt = 0;
        long hours = (timeoutMs >= getActiveMillis() ? timeoutMs - (getActiveMillis()) : 0);
        // A remaining time of 0 makes the timer fire onTimeout almost at once, on the
        // "AuthTimeout" timer thread.
        scheduleFuse(hours);
        log.info("AuthTimeoutMonitor: resume (idle " + idleMs + ", remaining " + hours + ")", true);
    }

    public final void scheduleFuse(long hours) {
        if (activeReason == 1) {
            cancelFuse();
            log.debug("AuthTimeoutMonitor: schedule disconnect fuse in " + hours);
            this.timer = new Timer("AuthTimeout");
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimeout();
                }
            }, hours);
        }
    }
}
