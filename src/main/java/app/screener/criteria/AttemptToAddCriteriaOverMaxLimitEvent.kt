package app.screener.criteria

/**
 * The user tried to add a criterion while the screener already holds the most it may have; the
 * screen tells the user so.
 */
class AttemptToAddCriteriaOverMaxLimitEvent
