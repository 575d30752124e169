/*
 * Empty abstract class declaring no fields or methods.
 */
package atws.shared.ui;

public abstract class PlaceholderBase {

}
