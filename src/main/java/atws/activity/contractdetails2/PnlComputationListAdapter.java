/*
 * Shows the rows of a P&L computation in a RecyclerView. setItems wraps each ItemList.Item in a
 * PnlComputationItem, and the wrapper's flags pick a view type. Bold items become headers, warn
 * items become warnings, and plain or list items become default rows with a label and a value.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the wrapped item to
 * that holder's bindItem.
 */
package atws.activity.contractdetails2;

import app.contracts.ItemList;
import app.logging.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PnlComputationListAdapter extends RecyclerView.Adapter {
    public final LayoutInflater inflater;
    /**
     * Holds PnlComputationItem wrappers in a raw list, and each read casts back to that type.
     */
    public final List items;

    public PnlComputationListAdapter(Context ctx) {
        items = new ArrayList();
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * Replaces every row. Each element of list must be an ItemList.Item, or the cast throws
     * ClassCastException. A full dataset refresh follows.
     */
    public void setItems(List list) {
        items.clear();

        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            ItemList.Item item = (ItemList.Item)iterator.next();
            items.add(new PnlComputationListAdapter.PnlComputationItem(item));
        }

        notifyDataSetChanged();
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * The checks run in priority order, so an item that is both bold and warn counts as a header.
     * For example, a plain item that is neither bold nor warn yields 2.
     */
    public int getItemViewType(int position) {
        PnlComputationListAdapter.PnlComputationItem item = (PnlComputationListAdapter.PnlComputationItem)items.get(position);
        if (item.isHeader()) {
            return 0;
        } else if (item.isWarning()) {
            return 1;
        } else {
            // An item that is neither plain nor list yields -1. onCreateViewHolder has no holder
            // for -1 and throws IllegalArgumentException.
            return !item.hasValue() && !item.hasNote() ? -1 : 2;
        }
    }

    public PnlComputationListAdapter.PnlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PnlComputationListAdapter.PnlViewHolder viewHolder;
        // The cases match the codes from getItemViewType: 0 for header, 1 for warning, 2 for
        // default.
        switch(viewType) {
            case 0:
                viewHolder = new PnlComputationListAdapter.PnlHeaderHolder(inflater, parent);
                break;
            case 1:
                viewHolder = new PnlComputationListAdapter.PnlWarningHolder(inflater, parent);
                break;
            case 2:
                viewHolder = new PnlComputationListAdapter.PnlDefaultHolder(inflater, parent);
                break;
            default:
                throw new IllegalArgumentException("View type of " + viewType + " is not supported.");
        }

        return viewHolder;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder created by onCreateViewHolder extends PnlViewHolder.
        this.bindViewHolder((PnlViewHolder)holder, position);
    }

    public void bindViewHolder(PnlViewHolder holder, int position) {
        holder.bindItem(((PnlComputationItem) items.get(position)).getItem());
    }

    public static class PnlWarningHolder extends PnlViewHolder {
        public PnlWarningHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.pnl_computation_list_warning, parent, false));
        }

        public void bindItem(ItemList.Item item) {
            // Warning rows show only the item name; valueView is not touched.
            this.labelView.setText(item.getName());
        }
    }

    public static class PnlDefaultHolder extends PnlViewHolder {
        public PnlDefaultHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.pnl_computation_list_default, parent, false));
        }

        public void bindItem(ItemList.Item item) {
            this.labelView.setText(item.getName());
            String value = item.getValue();
            // An empty value clears the value view's text.
            if (StringUtils.isNotEmpty(value)) {
                this.valueView.setText(BaseUIUtil.wrapWithBidi(value));
            } else {
                this.valueView.setText("");
            }

        }
    }

    public static class PnlHeaderHolder extends PnlViewHolder {
        public PnlHeaderHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.pnl_computation_list_header, parent, false));
        }

        public void bindItem(ItemList.Item item) {
            this.labelView.setText(item.getName());
        }
    }

    /**
     * Looks up the label and value views once, when the holder is constructed. Each subclass fills
     * them in bindItem.
     */
    public abstract static class PnlViewHolder extends RecyclerView.ViewHolder {
        public final TextView labelView;
        public final TextView valueView;

        public PnlViewHolder(View itemView) {
            super(itemView);
            this.labelView = (TextView)itemView.findViewById(R.id.label);
            this.valueView = (TextView)itemView.findViewById(R.id.value);
        }

        public abstract void bindItem(ItemList.Item item);
    }

    /**
     * Maps ItemList.Item flags onto row roles: isBold means header, isWarn means warning, and
     * isPlain or isList means a row with a value or note.
     */
    public static class PnlComputationItem {
        public final ItemList.Item item;

        public PnlComputationItem(ItemList.Item item) {
            this.item = item;
        }

        public ItemList.Item getItem() {
            return item;
        }

        public boolean hasValue() {
            return item.isPlain();
        }

        public boolean isHeader() {
            return item.isBold();
        }

        public boolean hasNote() {
            return item.isList();
        }

        public boolean isWarning() {
            return item.isWarn();
        }
    }
}
