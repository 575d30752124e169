/*
 * Carries the text that should prefill an input, as prefillText.
 */
package app.dialog4

class PrefillInputEvent(val prefillText: String)
