/*
 * RecyclerView adapter over a raw list of AuthToken objects for choosing a second factor, built on
 * SelectableAdapter. Holders are inflated from the given item layout, secondFactorItem by default,
 * and binding lets SelectableAdapter prepare the holder before setting the title to the token's
 * display name. The generic indexOfItem casts and forwards to the typed linear search.
 */
package app.locale;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.SelectableAdapter;

import app.auth.AuthToken;

import java.util.ArrayList;

public class SecondFactorAdapter extends SelectableAdapter  {

    public final ArrayList items;
    public final LayoutInflater inflater;
    public final int itemLayoutId;

    public SecondFactorAdapter(ArrayList items, Context context) {
        this(items,context, LayoutIds.secondFactorItem );
    }

    public SecondFactorAdapter(ArrayList items, Context context, int itemLayoutId) {
        super(0,0);
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        this.items = items == null ? new ArrayList(0) : items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutId=itemLayoutId;
    }

    @Override
    public int indexOfItem(Object secondFactorObject) {
        // A non-AuthToken argument fails with ClassCastException; null passes the cast and the
        // search returns -1.
        return indexOfItem((AuthToken) secondFactorObject);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AuthToken getItem(int position) {
        return (AuthToken)items.get(position);
    }

    public int indexOfItem(AuthToken authToken) {
        // Compares with equals on each stored element and returns the first matching index, or -1
        // when none matches.
        for (int i = 0; i < items.size(); i++) {
            if( items.get(i).equals(authToken) ) {
                return i;
            }
        }
        return -1;
    }

    public void bindItem(SecondFactorViewHolder holder, int position ){
        // The holder is prepared by SelectableAdapter before the title is set.
        super.prepareViewHolder(holder, position);

        holder.title.setText( ((AuthToken)items.get(position)).getDisplayName() );
    }

    @Override
    public SecondFactorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view =  inflater.inflate( itemLayoutId, viewGroup, false);
        // The holder gets this adapter so SelectableAdapter.ItemViewHolder can refer back to it.
        return  new SecondFactorViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem(  (SecondFactorViewHolder)viewHolder, position);
    }

    public static class SecondFactorViewHolder extends  SelectableAdapter.ItemViewHolder {
        public final TextView title;
        public final ImageView icon; // <- not used

        public SecondFactorViewHolder(View view, SelectableAdapter adapter ) {
            super(view,adapter);
            title = (TextView)view.findViewById(ViewIds.itemTitle);
            icon=null;
        }
    }
}
