package common;

/**
 * A host the server redirected the connection to: name and port (-1 when none was given).
 */
public final class RedirectHost {
    private final String host;
    private final int port;

    public RedirectHost(String host, int port) {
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
        return port >= 0 ? host + ":" + port : host;
    }
}
