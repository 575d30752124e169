/*
 * Alert lifecycle statuses, each paired with a string id. getById maps an id back to its constant
 * with a case-insensitive match.
 */
package alerts;

public enum AlertStatus {
   ACTIVE("Active"),
   INACTIVE("Inactive"),
   TRIGGERED("Triggered"),
   REPEATABLE("Repeatable"),
   PENDING_CANCEL("PendingCancel"),
   CANCELLED("Cancelled");


    private final String m_statusId;

    AlertStatus(String statusId) {
      m_statusId = statusId;
    }


    public String statusId() {
        return m_statusId;
    }


    public static AlertStatus getById(String value) {
        for (AlertStatus x : values()) {
            if (x.statusId().equalsIgnoreCase(value)) {
                return x;
            }
        }
        // Reached when no id matches, including for a null value.
        return null;
    }
   
}
