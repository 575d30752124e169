/*
 * Declares an open exception type built from either a message or a cause.
 */
package net.talriria.face.iad.capture.internal

open class q3 : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
