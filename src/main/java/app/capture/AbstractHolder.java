/*
 * Empty abstract class with no members or behavior.
 */
package app.capture;

public abstract class AbstractHolder {
}
