/*
 * Declares an empty abstract tooltip base type with no members or behavior.
 */
package atws.shared.ui.tooltip;

public abstract class BaseTooltip {
}
