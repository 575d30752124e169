/*
 * Base adapter for selectable RecyclerView lists whose rows are single TextViews. A subclass turns
 * the given strings into items once, in the constructor. Each row shows its item's title and
 * description, and selections are matched by the item's tag.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;

import atws.shared.ui.SelectableAdapter;

import utils.StringVector;

public abstract class ItemAdapter extends SelectableAdapter {

    public final Item [] items;
    public final LayoutInflater inflater;
    public final int layoutRes;

    public ItemAdapter(StringVector stringVector, Context ctx, int layoutRes) {
        Item[] items = createItems(stringVector);
        // A null result from createItems becomes an empty array, so the list shows no rows instead
        // of failing.
        this.items = items == null ? new Item[0] : items;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
    }


    public ItemAdapter(StringVector stringVector, Context ctx) {
        this(stringVector, ctx, LayoutIds.settings_list_item);
    }

    @Override
    public int indexOfItem(Object selection) {
        // Selections are tags, so the object must be a String.
        return indexOfTag((String) selection);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public abstract Item[] createItems(StringVector items);


    @Override
    public String getItem(int pos) {
        return items[pos].tag();
    }

    /**
     * Linear search by tag: the first match wins, and -1 means not found.
     */
    public int indexOfTag(String tag) {
        for (int i =0; i < items.length; i++) {
            final Item item = items[i];
            if (item.tag().equals(tag))  {
                return i;
            }
        }
        return -1;
    }

    /**
     * The base class prepares the holder first; then the text and its accessibility description
     * are set from the item.
     */
    public void bindItem(ItemHolder holder, int pos) {
        super.prepareViewHolder(holder, pos);
        Item item = items[pos];
        holder.label.setText(item.getTitle());
        holder.label.setContentDescription(item.getDescription());
    }


    /**
     * The layout's root view must be a TextView, since it is cast to one.
     */
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        return new ItemHolder((TextView) inflater.inflate(layoutRes, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    public static interface Item {
        String tag();
        CharSequence getTitle();
        CharSequence getDescription();
    }

    public static class ItemHolder extends ItemViewHolder {
        public final TextView label;

        public ItemHolder(TextView view, ItemAdapter adapter) {
            super(view, adapter);
            this.label = view;
        }
    }
}
