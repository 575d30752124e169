/*
 * Empty abstract class; FixTagEntry's five-argument constructor accepts one and ignores it.
 */
package control;

public abstract class AccessMarker {
}
