/*
 * Pager adapter whose pages are inner RecyclerViews, one per child adapter. setData replaces the
 * child adapters with the values of an ordered map and the page titles with its keys, so page i
 * shows adapters[i] under titles[i]. It also stores a filter pattern that is passed along when a
 * page is bound.
 */
package app.contractsearch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ContractSearchPagerAdapter extends RecyclerView.Adapter {
	public final List adapters = new ArrayList<>();
	public String[] titles;
	public Pattern filterPattern;

	public RecyclerView.Adapter getAdapter(int i) {
		return (RecyclerView.Adapter)adapters.get(i);
	}

	public void bindAdapter(PagerHolder holder, int position) {
		holder.setAdapterWithFilter((RecyclerView.Adapter)adapters.get(position), position, filterPattern);
	}

	@Override
	public PagerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		var view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.contract_search_list, parent, false);
		return new PagerHolder(view);
	}

	public void setData(LinkedHashMap contractLists, Pattern filterPattern) {
		adapters.clear();
		adapters.addAll(contractLists.values());
		// Keys and values come from the same LinkedHashMap, so titles keep the same order as
		// adapters.
		titles = (String[])contractLists.keySet().toArray(new String[0]);
		this.filterPattern = filterPattern;
		notifyDataSetChanged();
	}

	@Override public int getItemCount() {
		return adapters.size();
	}

	public CharSequence getPageTitle(int position) {
		// titles is null until setData has run.
		return titles[position];
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindAdapter((PagerHolder)holder, position);
	}

	public class PagerHolder extends RecyclerView.ViewHolder {
		public final RecyclerView recyclerView;

		public PagerHolder(View itemView) {
			super(itemView);
			// The root of the inflated contract_search_list layout is cast to RecyclerView, so
			// that layout's root has to be one.
			recyclerView = (RecyclerView)itemView;
		}

		public void setAdapterWithFilter(RecyclerView.Adapter adapter, int position, Pattern filterPattern) {
			recyclerView.setAdapter(adapter);
		}
	}
}
