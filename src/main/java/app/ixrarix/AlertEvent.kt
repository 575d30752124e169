package app.ixrarix

/**
 * Tells the expiry screen to dismiss itself: every record it was checking has expired. A new
 * instance is stored for each occurrence; the screen clears it once handled.
 */
class AlertEvent
