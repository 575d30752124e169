package com.connection.connect;

import android.content.Context;

import app.logging.PingTarget;

import common.RedirectHost;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Where and how the trading connection connects, from the stored settings (the platform
 * subclass reads them: getStoredValue and the other hooks).
 *
 * <p>The address comes from the stored farm setting FARM, "name[@host[:port]]"; without a host
 * part the last login host, then the redirect host of the session kind, are used. A missing port
 * is the TLS port when USE_SSL is on (default), otherwise the port must be given.
 *
 * <p>It also tracks network coverage, runs the reconnect that is scheduled when coverage comes
 * back (cancelPending drops it) and holds the connect timeout.
 */
public abstract class BaseConnectLogic {

    public static final String FARM_KEY = "FARM";
    public static final String LAST_FARM_KEY = "LAST_FARM";
    public static final String PUSH_FARM_KEY = "IB_PUSH_SERVICE_FARM";
    public static final String USE_SSL_KEY = "USE_SSL";
    public static final int TLS_PORT = 443;
    public static final long DEFAULT_CONNECT_TIMEOUT_MS = 20000;
    public static final long RECONNECT_ON_COVERAGE_DELAY_MS = 2000;

    public static volatile BaseConnectLogic instance;

    /** Stored keys of the redirect hosts, one per session kind. */
    public static final List<HostKey> REDIRECT_HOST_KEYS = Arrays.asList(HostKey.values());

    /** Farms of this install: the stored farm and the last farm used. */
    public static final List<FarmEntry> DEFAULT_FARMS = new StoredFarms(FARM_KEY, LAST_FARM_KEY);
    /** Farms the server redirected to. */
    public static final List<FarmEntry> EXTENDED_FARMS = new StoredFarms(HostKey.PAID.key(), HostKey.FREE.key(), HostKey.DEMO.key());
    /** The push service farm. */
    public static final List<FarmEntry> ADDITIONAL_FARMS = new StoredFarms(PUSH_FARM_KEY);

    public final boolean secure;
    public volatile boolean networkCoverage;
    public volatile boolean stopped;
    public Timer pendingTimer;

    public BaseConnectLogic(boolean secure, boolean networkCoverage) {
        this.secure = secure;
        this.networkCoverage = networkCoverage;
    }

    public static BaseConnectLogic getInstance() {
        return instance;
    }

    public static void setInstance(BaseConnectLogic logic) {
        instance = logic;
    }

    /** Prepares the logic when the platform starts. */
    public void init() {
        stopped = false;
        cancelPending();
    }

    /** Stops scheduled work when the platform shuts down. */
    public void disconnect() {
        stopped = true;
        cancelPending();
    }

    /** Drops a scheduled reconnect. */
    public synchronized void cancelPending() {
        if (pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
    }

    /**
     * Network coverage changed. When it comes back, a reconnect is scheduled (unless one is
     * pending or reconnecting is already under way).
     */
    public void onNetworkStateChanged(Context context, boolean hasCoverage) {
        boolean regained = hasCoverage && !networkCoverage;
        networkCoverage = hasCoverage;
        if (!hasCoverage) {
            cancelPending();
        } else if (regained && !stopped && !isReconnecting()) {
            scheduleReconnect(RECONNECT_ON_COVERAGE_DELAY_MS);
        }
    }

    public final synchronized void scheduleReconnect(long delayMs) {
        cancelPending();
        pendingTimer = new Timer("ConnectLogic reconnect", true);
        pendingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (BaseConnectLogic.this) {
                    pendingTimer = null;
                }
                if (!stopped && networkCoverage) {
                    onCoverageRestored();
                }
            }
        }, delayMs);
    }

    /** Text of the network state for telemetry. */
    public String getNetworkState() {
        return networkCoverage ? "connected" : "no coverage";
    }

    public boolean hasNetworkCoverage() {
        return networkCoverage;
    }

    public long getConnectTimeout() {
        String stored = getStoredValue("CONNECT_TIMEOUT");
        if (stored != null) {
            try {
                return Long.parseLong(stored.trim());
            } catch (NumberFormatException ignore) {
                // not a number: the default applies
            }
        }
        return DEFAULT_CONNECT_TIMEOUT_MS;
    }

    /** The port to connect to: the info's, or the TLS port when it has none. */
    public static int resolvePort(ConnectionInfo info) {
        if (info.getPort() > 0) {
            return info.getPort();
        }
        if (info.isSsl()) {
            return TLS_PORT;
        }
        throw new IllegalArgumentException("no port for plain connection " + info);
    }

    /**
     * Parses "host[:port]" (a URL scheme or path is ignored); returns null when there is no
     * host and throws NumberFormatException for a bad port.
     */
    public static RedirectHost parseRedirectHost(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        int scheme = v.indexOf("://");
        if (scheme >= 0) {
            v = v.substring(scheme + 3);
        }
        int at = v.lastIndexOf('@');
        if (at >= 0) {
            v = v.substring(at + 1);
        }
        int slash = v.indexOf('/');
        if (slash >= 0) {
            v = v.substring(0, slash);
        }
        int colon = v.lastIndexOf(':');
        String host = colon >= 0 ? v.substring(0, colon) : v;
        int port = colon >= 0 ? Integer.parseInt(v.substring(colon + 1)) : -1;
        if (host.isEmpty()) {
            return null;
        }
        return new RedirectHost(host, port);
    }

    /**
     * The address of the trading connection from the stored settings, or null when none is set.
     */
    public ConnectionInfo getMainConnectionInfo() {
        String farm = getStoredValue(FARM_KEY);
        String tag = farm;
        String address = null;
        if (farm != null) {
            int at = farm.indexOf('@');
            if (at >= 0) {
                tag = farm.substring(0, at);
                address = farm.substring(at + 1);
            }
        }
        if (address == null || address.isEmpty()) {
            address = getLastLoginHost();
        }
        if (address == null || address.isEmpty()) {
            for (HostKey key : REDIRECT_HOST_KEYS) {
                String v = getStoredValue(key.key());
                if (v != null && !v.isEmpty()) {
                    address = v;
                    break;
                }
            }
        }
        if (address == null || address.isEmpty()) {
            return null;
        }
        RedirectHost host = parseRedirectHost(address);
        if (host == null || !isHostValid(host.getHost())) {
            return null;
        }
        String ssl = getStoredValue(USE_SSL_KEY);
        boolean useSsl = ssl == null || Boolean.parseBoolean(ssl.trim());
        return new ConnectionInfo(tag, host.getHost(), host.getPort(), useSsl, isSecureConnectEnabled());
    }

    /** A stored setting by key, null when absent. */
    public abstract String getStoredValue(String parameter);

    public abstract void setUserName(String userName);

    public abstract boolean isSecureConnectEnabled();

    public abstract String getLastLoginHost();

    public abstract boolean isHostValid(String host);

    public abstract void setLastLoginHost(String host);

    public abstract boolean hasCredential(String username);

    public abstract long getLastLoginTime();

    public abstract boolean isReconnecting();

    public abstract long getLastPingTime();

    public abstract void saveCredentials(String firstField, String secondField, long endTime);

    /** True when a TCP connection to the target opens. */
    public abstract boolean pingHost(PingTarget target);

    public abstract void updateLastPingTime();

    /** Coverage came back after a loss and nothing cancelled the reconnect. */
    public abstract void onCoverageRestored();

    /**
     * Stored keys of the redirect host of each session kind.
     */
    public enum HostKey {
        FREE("REDIRECT_HOST_FOR_FREE"),
        DEMO("REDIRECT_HOST_FOR_DEMO"),
        PAID("REDIRECT_HOST_FOR_PAID");

        public final String key;

        HostKey(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /**
     * A farm the user can pick: the value put into the farm setting and the text shown.
     */
    public static class FarmEntry {
        public final String value;
        public final String displayName;

        public FarmEntry(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Live list of the farms stored under some keys, read from the settings on each access;
     * empty before the platform's logic is installed.
     */
    public static class StoredFarms extends AbstractList<FarmEntry> {
        public final String[] keys;

        public StoredFarms(String... keys) {
            this.keys = keys;
        }

        public final List<FarmEntry> current() {
            List<FarmEntry> list = new ArrayList<>();
            BaseConnectLogic logic = instance;
            if (logic == null) {
                return list;
            }
            for (String key : keys) {
                String v = logic.getStoredValue(key);
                if (v != null && !v.trim().isEmpty()) {
                    String value = v.trim();
                    int at = value.indexOf('@');
                    boolean known = false;
                    for (FarmEntry e : list) {
                        known |= e.value.equals(value);
                    }
                    if (!known) {
                        list.add(new FarmEntry(value, at > 0 ? value.substring(0, at) + " (" + value.substring(at + 1) + ")" : value));
                    }
                }
            }
            return list;
        }

        @Override
        public FarmEntry get(int index) {
            return current().get(index);
        }

        @Override
        public int size() {
            return current().size();
        }
    }
}
