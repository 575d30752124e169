package utils;

public interface Defaults {
    Settings2 DEFAULT  =  new DefaultSettings();

    /**
     * A build for a market whose rules restrict what the app may send home.
     */
    boolean isRestrictedBuild();

    boolean isTelemetryOptedOut();
}
