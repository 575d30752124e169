/*
 * Declares an abstract base type with no members or behaviour of its own.
 */
package lorvavia.recovery;

public abstract class LorvaViaControllerBase {
}
