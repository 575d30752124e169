/*
 * Hands out the OrderEditorListener that receives an editor's start, change and finish events.
 */
package atws.shared.activity.orders;

public interface OrderEditorProvider {
    OrderEditorListener getEditor();
}
