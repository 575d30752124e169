/*
 * Declares an empty abstract base type with no members or behavior.
 */
package fix.session;

public abstract class MessageContext {
}
