/*
 * Shows each futures spread as a two-line activated list row: the formatted contract date above
 * the spread key. The adapter keeps its own copy of the spreads, while which row is marked is read
 * from the listener's SpreadData at every bind. A tap hands the contract to the listener and then
 * rebinds every row, so the mark can move.
 */
package spreadui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.futurespread.FutureSpreadBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the futures spread list: one row a spread, the picked one marked as activated.
 */
public class SpreadAdapter extends RecyclerView.Adapter<SpreadAdapter.SpreadHolder> {

    /** The screen that shows the list. */
    public interface SpreadListener {
        SpreadData getSpreadData();

        void scrollToPositionIfHidden(int position);

        void onSpreadClicked(FutureContract contract);
    }

    private final List<FutureContract> spreads;
    private final SpreadListener listener;

    /** The list starts scrolled to the spread that the data marks as picked. */
    public SpreadAdapter(List<FutureContract> spreads, SpreadListener listener, SpreadData data) {
        // Because of this copy, clear() empties only the adapter's list and not the list the
        // caller passed in.
        this.spreads = new ArrayList<>(spreads);
        this.listener = listener;
        // Only the first spread that the given data marks is scrolled to; if none is marked, no
        // scroll is asked for.
        for (int i = 0; i < this.spreads.size(); i++) {
            if (data.isSelected(this.spreads.get(i))) {
                listener.scrollToPositionIfHidden(i);
                break;
            }
        }
    }

    public void clear() {
        spreads.clear();
    }

    @Override
    public SpreadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This platform layout has the text1 and text2 views, and its background follows the
        // activated state set in onBindViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        return new SpreadHolder(view);
    }

    @Override
    public void onBindViewHolder(SpreadHolder holder, int position) {
        FutureContract contract = spreads.get(position);
        holder.title.setText(FutureSpreadBottomSheetDialogFragment.Companion.formatContractDate(contract));
        holder.key.setText(contract.getKey());
        // The selection is read from the listener at every bind rather than from the constructor's
        // data, so the mark follows whatever SpreadData the listener holds now.
        holder.itemView.setActivated(listener.getSpreadData().isSelected(contract));
        holder.itemView.setOnClickListener(v -> onRowClick(contract));
    }

    private void onRowClick(FutureContract contract) {
        listener.onSpreadClicked(contract);
        // Rebinding all rows lets each one re-read the selection after onSpreadClicked, so the old
        // row can lose the mark and the new row gain it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return spreads.size();
    }

    public static class SpreadHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView key;

        SpreadHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            key = view.findViewById(android.R.id.text2);
        }
    }
}
