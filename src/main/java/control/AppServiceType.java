/*
 * Lists three service kinds as plain enum constants, without data or behavior.
 */
package control;

public enum AppServiceType {

    TELEMETRY, AB_FEATURE_REST, WEB_APP_INJ_VUE3
}
