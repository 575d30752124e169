package app.reserved

/**
 * The toolbar's action button was clicked. Each click stores a new instance, so two clicks give
 * unequal states; the screen clears it once handled.
 */
class AlertEvent
