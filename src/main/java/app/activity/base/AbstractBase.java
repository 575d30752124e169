/*
 * Declares an empty abstract class with no members or behavior.
 */
package app.activity.base;

abstract public class AbstractBase {
}
