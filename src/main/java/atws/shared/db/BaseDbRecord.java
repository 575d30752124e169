/*
 * Declares an empty abstract base type for database records, with no members.
 */
package atws.shared.db;

public abstract class BaseDbRecord {
}
