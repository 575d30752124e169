/*
 * Declares an empty abstract base type with no fields or methods.
 */
package atws.shared.ui;

public abstract class ViewHolderBase { }
