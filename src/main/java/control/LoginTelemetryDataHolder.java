package control;

/**
 * What one SSO attempt of the login reports to telemetry: the server's error (null when it
 * passed) and whether the cached SSO parameters were used.
 */
public class LoginTelemetryDataHolder {

    public volatile String error;
    public volatile boolean useCache;
    public final long startTime = System.currentTimeMillis();

    public void setError(String error) {
        this.error = error;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    @Override
    public String toString() {
        return "LoginTelemetry[useCache=" + useCache + (error != null ? ", error=" + error : "") + ", ms=" + (System.currentTimeMillis() - startTime) + "]";
    }
}
