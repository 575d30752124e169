/*
 * Declares an empty abstract base type in the stomp package, with no members.
 */
package app.stomp;

public abstract class StompBase {
}
