/*
 * Shows a debug list built once in the constructor, with one LorvaViaCallbackErrorInfo per
 * KeyCallbackError constant. getItem, indexOfItem and getItemCount all read the same items list,
 * so a row's position is its index there. Rows use the platform two-line list item, with the title
 * and message filled in onBindViewHolder.
 */
package app.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import AlvoVik.KeyCallbackError;

import atws.lorvavia.LorvaViaCallbackErrorInfo;
import atws.shared.ui.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug list of every IB Key callback error, one row each with the error's name, code and the
 * message the user would see. A row's item is its LorvaViaCallbackErrorInfo.
 */
public class LorvaViaErrorsAdapter extends SelectableAdapter {

    public final List<LorvaViaCallbackErrorInfo> items = new ArrayList<>();
    public final LayoutInflater inflater;

    public LorvaViaErrorsAdapter(Context context) {
        super(0, 1);
        inflater = LayoutInflater.from(context);
        // values() gives the constants in declaration order, so the rows follow the order of the
        // enum.
        for (KeyCallbackError error : KeyCallbackError.values()) {
            items.add(new LorvaViaCallbackErrorInfo(error));
        }
    }

    @Override
    public LorvaViaCallbackErrorInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public int indexOfItem(Object item) {
        // An object that is not in the list gives -1, as List.indexOf does; matching uses the info
        // objects' equals.
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ErrorViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ErrorViewHolder errorHolder = (ErrorViewHolder) holder;
        prepareViewHolder(errorHolder, position);
        LorvaViaCallbackErrorInfo error = getItem(position);
        // A constant NAME with code 7, for example, shows as "NAME (7)".
        errorHolder.title.setText(error.getError().name() + " (" + error.getCode() + ")");
        errorHolder.message.setText(error.getMessage());
    }

    public static class ErrorViewHolder extends SelectableAdapter.ItemViewHolder {
        public final TextView title;
        public final TextView message;

        public ErrorViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);
            // text1 and text2 are the two TextViews of simple_list_item_2, so this holder fits
            // only rows inflated from that layout.
            title = view.findViewById(android.R.id.text1);
            message = view.findViewById(android.R.id.text2);
        }
    }
}
