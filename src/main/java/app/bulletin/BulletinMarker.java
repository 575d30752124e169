/*
 * Empty marker interface with no members and nothing to implement.
 */
package app.bulletin;

public interface BulletinMarker {
}
