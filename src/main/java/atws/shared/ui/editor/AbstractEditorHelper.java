/*
 * An empty abstract base type that declares no members or behavior.
 */
package atws.shared.ui.editor;

public abstract class AbstractEditorHelper {

}
