package control;

/**
 * State of a snapshot quote request (QsRecordManager): idle records are not requested again.
 */
public enum AlertStatusRules {
    IDLE,
    REQUESTED
}
