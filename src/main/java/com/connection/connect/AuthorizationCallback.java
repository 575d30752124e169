package com.connection.connect;

import java.util.ArrayList;
import java.util.List;

/**
 * Attempt policy of one connection: the addresses to try in turn, how long to wait between
 * attempts (growing from the base delay up to the maximum), how many attempts are allowed and
 * how long the server may take to authenticate a connected session.
 */
public class AuthorizationCallback {

    public final List<ConnectionInfo> candidates;
    public final int authTimeoutMs;
    public final long baseDelayMs;
    public final long maxDelayMs;
    public final int maxAttempts;
    public int attempt;
    public int candidateIndex;
    public boolean stopped;
    public long lastConnectStart;

    public AuthorizationCallback(List<ConnectionInfo> candidates, int authTimeoutMs, long baseDelayMs, long maxDelayMs, int maxAttempts) {
        this.candidates = new ArrayList<>(candidates);
        this.authTimeoutMs = authTimeoutMs;
        this.baseDelayMs = baseDelayMs;
        this.maxDelayMs = maxDelayMs;
        this.maxAttempts = maxAttempts;
    }

    /** Milliseconds the server may take to authenticate; 0 or less disables the check. */
    public int getAuthTimeout() {
        return authTimeoutMs;
    }

    public synchronized void nextAttempt() {
        attempt++;
    }

    public synchronized void stopAttempts() {
        stopped = true;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /** True while more attempts are allowed (maxAttempts 0 or less: unlimited). */
    public synchronized boolean hasAttemptsLeft() {
        return !stopped && (maxAttempts <= 0 || attempt < maxAttempts);
    }

    public synchronized void beginConnect() {
        lastConnectStart = System.currentTimeMillis();
    }

    public synchronized int getAttemptCount() {
        return attempt;
    }

    /**
     * Delay before the current attempt: none for the first, then the base delay doubled with
     * each attempt, at most maxDelayMs.
     */
    public synchronized long getReconnectDelay() {
        if (attempt <= 1) {
            return 0;
        }
        long delay = baseDelayMs;
        for (int i = 2; i < attempt && delay < maxDelayMs; i++) {
            delay *= 2;
        }
        return Math.min(delay, maxDelayMs);
    }

    /** The next address to try, wrapping round the candidates. */
    public synchronized ConnectionInfo nextConfig() {
        if (candidates.isEmpty()) {
            throw new IllegalStateException("no connection address to try");
        }
        candidateIndex = (candidateIndex + 1) % candidates.size();
        return candidates.get(candidateIndex);
    }

    @Override
    public synchronized String toString() {
        return "Attempts[" + attempt + "/" + maxAttempts + ", " + candidates + "]";
    }
}
