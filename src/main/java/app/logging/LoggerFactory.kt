@file:JvmName("LoggerFactory")

package app.logging

import utils.PrefixedLogger2

/**
 * A logger whose messages carry the given prefix, written through the app log.
 */
fun Logger(prefix: String): Logger = PrefixedLogger2(prefix)
