/*
 * RecyclerView adapter base for the contract query screen that keeps adapter position 0 for a
 * spacer row and hands all other rows to subclasses. onCreateViewHolder builds the spacer view
 * itself for view type 1 and otherwise calls createItemViewHolder. onBindViewHolder skips position
 * 0 and shifts every other position down by one before calling bindItem, so subclasses index their
 * items from zero.
 */
package app.contractsearch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import resources.AndroidResources;

import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;

import java.util.List;

public abstract class BaseContractAdapter extends RecyclerView.Adapter {
	final public QueryContractActivity activity;
	final public LayoutInflater inflater;
	public List items;

	public BaseContractAdapter(QueryContractActivity activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}

	public QueryContractActivity getActivity() {
		return activity;
	}

	public abstract void bindItem(RecyclerView.ViewHolder holder, int position);

	public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	@Override
	public long getItemId(int i) {
		// The id is the adapter position, so ids follow the position rather than the item.
		return i;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// position 0 is the top spacer, items start at 1
		if (position == 0) return;
		bindItem(holder, position - 1);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// view type 1 is the spacer row
		if (viewType == 1) {
			View v = new View(parent.getContext());
			// The spacer fills the parent's width, and its height is the card_margin dimension.
			v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidResources.getDimension(R.dimen.card_margin)));
			return new SpacerHolder(v);
		}
		return createItemViewHolder(parent, viewType);
	}

	public class SpacerHolder extends RecyclerView.ViewHolder {
		public SpacerHolder(View itemView) {
			super(itemView);
		}
	}
}
