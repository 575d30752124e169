/*
 * Declares an empty abstract base type that has no members.
 */
package history;

public abstract class HistoryBase
{


}
