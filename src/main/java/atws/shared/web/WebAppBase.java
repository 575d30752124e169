/*
 * Declares an empty abstract base type that has no members.
 */
package atws.shared.web;

public abstract class WebAppBase {
}
