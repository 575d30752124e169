/*
 * Debug subscription that pings the server on a background thread at a fixed interval and reports
 * latency statistics and status text to an attached DebugActivity. startPing and stopPing set and
 * clear the thread's active flag; while inactive, the thread keeps looping but only posts its
 * status. Each ping response adds a sample to the stats under the thread's lock, and a run id
 * counter drops responses to pings sent before the latest restart. Unsubscribing interrupts the
 * thread, and subscribing again starts a fresh thread with the same interval if pinging was
 * active.
 */
package atws.activity.main;

import app.attrs.SubscriptionMgr;
import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.heartbeat.PingRequest;

import android.app.Activity;

import atws.activity.debug.DebugActivity;
import atws.shared.activity.base.BaseSubscription;

import java.util.concurrent.atomic.AtomicBoolean;

import utils.CommonUtils2;

public class ServerPingSubscription extends BaseSubscription {
    public PingThread pingThread = new PingThread();

    public ServerPingSubscription() {
        super(SubscriptionMgr.debugSubscription);
        SubscriptionMgr.setSubscription(this);
    }

    public void startPing( long interval) {
        // A Java thread can be started only once, so a finished thread is replaced before pinging
        // restarts.
        if (pingThread.getState() == Thread.State.TERMINATED) {
            pingThread = new PingThread();
        }
        pingThread.startPinging(interval);
    }

    public void stopPing() {
        pingThread.stopPinging();
    }

    @Override
    public void onSubscribe() {
        // A thread is replaced only when an earlier interrupt ended it while it was still marked
        // active; its interval carries over to the new thread.
        if (pingThread.getState() == Thread.State.TERMINATED && pingThread.active.get()) {
            final long interval = pingThread.intervalMs;
            pingThread = new PingThread();
            pingThread.startPinging(interval);
        }
    }

    @Override
    public void onUnsubscribe() {
        // The run loop returns once the interrupt reaches its sleep. This ends the thread but
        // leaves active set, which onSubscribe checks.
        pingThread.interrupt();
    }

    @Override
    public void attachActivity(Activity act) {
        onActivityAttached((DebugActivity)act);
    }

    public void onActivityAttached(DebugActivity activity) {
        // A newly attached screen gets the last stats and status at once, instead of waiting for
        // the next response.
        pingThread.publishCurrentStats();
    }

    /**
     * Snapshot of ping results; addSample returns a new instance rather than changing this one.
     */
    public static class PingStats {
        public int count;
        public  long latency;
        public  double average;
        public  long maxLatency;
        public  long minLatency;

        public PingStats() {

        }

        public double getAverage() {
            return average;
        }

        public long getLatency() {
            return latency;
        }

        public long getMaxLatency() {
            return maxLatency;
        }

        public long getMinLatency() {
            return minLatency;
        }

        public int getCount() {
            return count;
        }

        public PingStats(int count, long latency, double average, long maxLatency, long minLatency) {
            this.count = count;
            this.latency = latency;
            this.average = average;
            this.maxLatency = maxLatency;
            this.minLatency = minLatency;
        }

        public final PingStats addSample(long sendTime) {
            final long lat = System.currentTimeMillis() - sendTime;
            final int msgr = count + 1;
            // Running mean rounded to three decimals. With count 2, average 100 and a 101 ms
            // sample: 301 / 3 = 100.333.
            final double avg = Math.round(((count * average) + lat) / msgr * 1000) / 1000.0;

            final long max;
            final long min;

            // A zero min or max counts as unset, so the first sample sets both to its own latency.
            if (lat >= minLatency && minLatency != 0) {
                min = minLatency;
            } else {
                min = lat;
            }

            if (lat <= maxLatency && maxLatency != 0) {
                max = maxLatency;
            } else {
                max = lat;
            }
            CommonUtils2.logDebug("Processing:" + lat + " avg:" + avg + " msgr:" + msgr);

            return new PingStats(msgr, lat, avg, max, min);
        }
    }

    public final void postStatsToUi(final PingStats stats) {
        final DebugActivity activity = (DebugActivity)getActivity();
        if (activity != null) {
            // Responses arrive off the UI thread, so the fragment update is posted to it. With no
            // activity attached, the stats are dropped.
            activity.runOnUiThread(() -> activity.findPingFragment().showStats(stats));
        }
    }

    public final void postStatusToUi(final String status) {
        final DebugActivity activity = (DebugActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.findPingFragment().showStatus(status));
        }
    }

    @Override
    public void hookActivity(Activity activity) {
        onActivityHook((DebugActivity)activity);
    }

    public void onActivityHook(DebugActivity activity) {

    }

    @Override
    public String getSubscriptionName() {
        return "ServerPingSubscription";
    }

    public class PingThread  extends Thread {
        public AtomicBoolean active = new AtomicBoolean(false);
        public PingStats stats;
        public  long intervalMs;
        public String status;
        /**
         * Incremented on each startPinging; a response whose captured id no longer matches is
         * discarded.
         */
        private volatile int runId;

        public PingThread() {
            super("Debug Ping thread");
        }

        public void startPinging(long interval) {
            setStatus("Starting");
            // Stats and runId change together under the thread's lock, which the response handler
            // also takes, so a stale response cannot add to the new stats.
            synchronized (this) {
                stats = new PingStats();
                runId++;
            }
            this.intervalMs = interval;
            active.getAndSet(true);

            // An already running thread only picks up the new interval and the active flag.
            if (!isAlive() && !isInterrupted()) {
                start();
            }
        }

        public final void setStatus(final String st) {
            status = st;
            postStatusToUi(status);
        }

        public void stopPinging() {
            setStatus("Stopping");
            active.getAndSet(false);
        }

        @Override
        public void run() {
            // The loop ends only through an interrupt during sleep; stopPinging just stops the
            // sending.
            while (true) {
                if (active.get()) {
                    setStatus("Ping with " + (intervalMs/1000.0) +" seconds interval");

                    final long startTime = System.currentTimeMillis();
                    final int sentRunId = runId;

                    PingRequest pr = PingRequest.create();
                    control.Control.getInstance().sendMessage(pr, new DataCallback() {
                        @Override
                        public void onResponse(AlertMessage msg) {
                            final PingStats current;
                            synchronized (PingThread.this) {
                                if (sentRunId != runId) {
                                    return;
                                }
                                // Latency is measured from startTime, which is taken before the
                                // request is built and sent.
                                stats = stats.addSample(startTime);
                                current = stats;
                            }
                            postStatsToUi(current);
                        }
                    });
                } else {
                    setStatus("Inactive");
                }
                try {
                    // The same interval paces both active and inactive rounds, so a new interval
                    // takes effect after the current sleep ends.
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    setStatus("Interrupted");
                    return;
                }
            }
        }

        public final void publishCurrentStats() {
            // Nothing is posted until the first startPinging creates stats.
            if (stats != null) {
                postStatsToUi(stats);
                postStatusToUi(status);
            }
        }

    }
}
