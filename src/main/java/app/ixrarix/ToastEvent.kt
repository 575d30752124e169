package app.ixrarix

/**
 * Carries the text shown in a short toast.
 */
class ToastEvent(val message: String)
