/*
 * Empty abstract class with no members, usable only as a type.
 */
package orders;

public abstract class PrivateCtorMarker {}
