/*
 * Shows a changing set of prebuilt Button views in a RecyclerView, keyed by integer id. setButton
 * registers or removes a button, keeps the id list sorted and refreshes the list. Each id doubles
 * as the row's view type, so onCreateViewHolder returns the exact Button registered for it.
 * Binding a row while in selection mode offers that row to the click listener, and the first click
 * it accepts sets a flag that blocks any later ones.
 */
package atws.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ButtonsAdapter extends RecyclerView.Adapter {

    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        public ButtonViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ButtonsAdapter.ButtonClickListener clickListener;
    public final ArrayList buttonIds = new ArrayList();
    public final HashMap buttonsById = new HashMap();
    public boolean selectionMode = false;
    /**
     * Static, so one accepted click is shared by every adapter instance; it is set only in
     * notifyItemClicked and nothing in this class sets it back to false.
     */
    public static boolean itemClicked;

    public void setButton(int buttonId, Button button) {
        // A null button still leaves a null map entry under its id, while the id itself is taken
        // out of the list below.
        buttonsById.put(buttonId, button);
        if (button != null) {
            if (!buttonIds.contains(buttonId)) {
                buttonIds.add(buttonId);
            }
        } else {
            for (int i = 0; i < buttonIds.size(); i++) {
                int id = (Integer) buttonIds.get(i);
                if (id == buttonId) {
                    buttonIds.remove(i);
                    break;
                }
            }
        }
        // Keeps positions in ascending id order; for example, ids added as 5 and then 2 are shown
        // as 2, 5.
        Collections.sort(buttonIds);
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selection) {
        selectionMode = selection;
        if (selection) {
            // Turning selection mode off does not refresh the rows; only turning it on rebinds
            // them.
            notifyDataSetChanged();
        }
    }

    public Button getButton(int id) {
        return (Button) buttonsById.get(id);
    }

    public void notifyItemClicked(ButtonsAdapter.ButtonViewHolder holder, int position) {
        if (selectionMode && !itemClicked) {
            // The view type at a position is the button id itself.
            int buttonId = getItemViewType(position);
            if (clickListener != null && clickListener.onItemClick(buttonId, holder.itemView, position)) {
                itemClicked = true;
            }
        }
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a button id, so the holder wraps the stored Button rather than a newly
        // inflated view.
        return new ButtonViewHolder((View) buttonsById.get(viewType));
    }

    public void setClickListener(ButtonClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return buttonIds.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (Integer) buttonIds.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ButtonViewHolder viewHolder = (ButtonViewHolder) holder;
        notifyItemClicked(viewHolder, position);
    }

    public interface ButtonClickListener {
        boolean onItemClick(int viewType, View view, int position);
    }
}
