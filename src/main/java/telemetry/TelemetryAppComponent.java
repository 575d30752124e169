package telemetry;

/**
 * The part of the app a telemetry event comes from, when it is not the screen itself: screens
 * report Empty and their own name, the trade worldwide web app reports itself.
 */
public enum TelemetryAppComponent {
    Empty,
    TradeWorldwide
}
