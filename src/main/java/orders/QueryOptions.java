/*
 * An empty type with no members; the OrdersQueryBase constructor that takes one ignores it.
 */
package orders;

public abstract class QueryOptions {
}
