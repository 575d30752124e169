/*
 * Holds a fixed host and port pair, printed as host:port, for example "example.com:443".
 */
package app.logging;

/**
 * A host and port to test for reachability.
 */
public final class PingTarget {
    private final String host;
    private final int port;

    public PingTarget(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
