package atws.shared.activity.alerts;

/**
 * Checks the e-mail address an alert is sent to; see AlertsUtility.isValidEmail.
 */
public final class EmailValidator {

    private EmailValidator() {
    }

    public static boolean isValid(String email) {
        return AlertsUtility.isValidEmail(email);
    }
}
