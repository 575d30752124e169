/*
 * Declares an empty abstract base type with no state or behaviour of its own.
 */
package atws.activity.ccpcloud;

abstract public class AbstractWatchlistLibrary {
}
