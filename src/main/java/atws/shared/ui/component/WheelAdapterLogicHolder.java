package atws.shared.ui.component;

/**
 * Type of the objects that hold the value logic behind an editor's wheel. It declares no members:
 * each holder is made for, and used by, one kind of editor.
 */
public interface WheelAdapterLogicHolder {
}
