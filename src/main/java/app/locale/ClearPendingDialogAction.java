package app.locale;

import atws.shared.app.AppCallback;

/**
 * Empty action that LimitedLoginForm puts on the client's action queue.
 */
public final class ClearPendingDialogAction implements AppCallback {}
