/*
 * A spinner-style price editor whose selection is read as a Double, with its text right-aligned to
 * the view's end and unpadded. Text that the editor cannot match goes to changeListener through
 * onUnknownText. Nothing happens when no listener is set.
 */
package atws.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.ObjectCallback;

public class ExitStrategyPriceEditor extends TwsSpinnerEditor<PriceEditorAdapter> {

    public ObjectCallback changeListener;

    public ExitStrategyPriceEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Double getSelection() {
        // The base selection is cast, so the adapter's items must be Doubles or null.
        return (Double) super.getSelection();
    }

    @Override
    public void clearFocus() {
        // The inner text field loses focus along with the widget itself.
        editText.clearFocus();
        super.clearFocus();
    }

    @Override
    public void onInitViews(Context context, AttributeSet attrs, int defStyle, View row, ListView listView) {
        super.onInitViews(context, attrs, defStyle, row, listView);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        editText.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onUnknownText(CharSequence value) {
        // The field is read into a local once, so the null check and the call see the same
        // listener.
        ObjectCallback changeListener = this.changeListener;
        if (changeListener != null) {
            changeListener.onResult(value);
        }
    }

    public void setChangeListener(ObjectCallback changeListener) {
        this.changeListener = changeListener;
    }
}
