package app.ixrarix

/**
 * Fields are vars so events can be cleared in place.
 */
data class IxraRixViewState(var showToastEvent: ToastEvent?, var dismissScreenEvent: AlertEvent?)
