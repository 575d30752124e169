/*
 * Declares an empty abstract base type with no members or behavior.
 */
package control;

public abstract class AbstractControl {
}
