/*
 * Carries one message string as an event object.
 */
package app.reserved

class ToastEvent(val message: String)
