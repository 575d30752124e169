/*
 * Abstract marker type taken by an SslStatusEntry constructor that does not read it.
 */
package atws.shared.persistent;

public abstract class SslStatusPlaceholder {
}
