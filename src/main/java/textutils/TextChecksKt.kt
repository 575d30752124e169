package textutils

import app.logging.StringUtils

/**
 * True when the text holds at least one character that is not whitespace.
 */
fun CharSequence?.hasText(): Boolean = StringUtils.hasText(this)
