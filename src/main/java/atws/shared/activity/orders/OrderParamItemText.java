/*
 * Text-only field whose value is the text view's current text. It is enabled on construction and
 * reports to a no-op listener. Applying a value calls the onTextSet hook, and formatting passes
 * strings through passThrough unchanged. Subclasses override these hooks to act on the text.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public abstract class OrderParamItemText extends OrderParamItem {
    public OrderParamItemText(Activity activity, View rowView, int textId) {
        super(new OrderEditorParams()
                .setActivity(activity)
                .setView(rowView)
                .setFirstIndex(0)
                .setSecondIndex(textId)
                .setListener(OrderParamItem.OrderParamListener.NO_OP)
        );
        setEnabled2(true);
    }

    @Override
    public String parseValue(String text) {
        // Always null: text is never parsed into a value.
        return null;
    }

    public String passThrough(String text) {
        return text;
    }

    @Override
    public String getRawValue() {
        return getTextView().getText().toString();
    }

    public void onTextSet(String text) {

    }

    @Override
    public String formatValue(Object value) {
        String text = passThrough((String) value);
        return text;
    }

    @Override
    public void applyValue(Object value) {
        // Applying a value does not write the text view; it only calls onTextSet, which does
        // nothing unless overridden.
        onTextSet((String) value);
    }
}
