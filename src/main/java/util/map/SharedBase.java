/*
 * Empty abstract class with no members, state or behavior.
 */
package util.map;

public abstract class SharedBase {
}
