/*
 * Base list adapter for the spinner editor. It inflates one TextView layout per row and fills it
 * with the text that a subclass supplies through getItemText. Item ids equal positions.
 */
package atws.shared.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class AbstractSpinnerAdapter extends BaseAdapter implements TwsSpinnerEditor.SpinnerAdapter2 {

    public final LayoutInflater inflater;
    public final int itemLayoutResId;
    // item height in pixels; -3 keeps the height of the inflated layout
    public int itemHeight = -3;

    /**
     * The inflater is taken from the given context. itemLayoutResId must inflate to a TextView,
     * because getView casts the row to one.
     */
    public AbstractSpinnerAdapter(Context context, int itemLayoutResId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutResId = itemLayoutResId;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflating against the parent without attaching gives the row layout params. The
            // height override below depends on those params.
            view = inflater.inflate(itemLayoutResId, viewGroup, false);
            if (itemHeight != -3) {
                view.getLayoutParams().height = itemHeight;
            }
        }
        CharSequence text = getItemText(i);
        TextView itemView = (TextView) view;
        itemView.setText(text);
        return itemView;
    }
}
