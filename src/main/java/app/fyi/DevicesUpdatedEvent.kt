package app.fyi

/**
 * The device list or the edit mode of the manage-devices screen changed, so the list must be
 * redrawn. The screen clears it once handled.
 */
class DevicesUpdatedEvent
