package orders

/**
 * Told the position of an account in a contract, or why there is none; the request id tells which
 * request the answer belongs to.
 */
interface PositionForAccountCallback : PositionListener
