/*
 * Declares an empty abstract base type with no members.
 */
package ixrivik;

public abstract class RemoteFileTask {
}
