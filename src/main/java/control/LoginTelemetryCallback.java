/*
 * Supplies login telemetry data and receives the result: onSuccess with the data, a success flag
 * and a reason, or onFailure with an error.
 */
package control;

public interface LoginTelemetryCallback {
    LoginTelemetryDataHolder getTelemetryData();

    void onSuccess(LoginTelemetryDataHolder loginData, boolean success, String reason);

    void onFailure(String error);
}
