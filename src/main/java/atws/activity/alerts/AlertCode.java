/*
 * Immutable holder for one int code, fixed at construction.
 */
package atws.activity.alerts;

public final class AlertCode {
    private final int code;

    public AlertCode(int i) {
        code = i;
    }

    public final int getCode() {
        return code;
    }
}
