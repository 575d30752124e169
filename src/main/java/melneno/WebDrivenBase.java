/*
 * Declares an empty abstract base type with no members or behavior.
 */
package melneno;

public abstract class WebDrivenBase {
}
