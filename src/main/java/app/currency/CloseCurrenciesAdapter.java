/*
 * Lists currencies in a selectable recycler list: an info header, then the enabled non-hidden
 * supported currencies, then, when any exist, a second header and the unsupported ones.
 * setCurrencies splits and sorts the input into the two lists. getItemCount, getItem,
 * getItemViewType and indexOfCurrency all map positions onto that same layout, so they must change
 * together. Selection state lives in SelectableAdapter; the header's select-all button toggles it
 * over the supported list, and getSelectedCurrencies returns the selected supported entries. A
 * flag-loader callback is registered in the constructor and must be removed with unsubscribe.
 */
package app.currency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.AppType;

import currency.BaseCurrencyProvider;
import currency.Currency2;

import app.ui.flag.FlagImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ixrivik.BaseRemoteFileDownloader;

import resources.StringResources;

import utils.NumberUtils;

public class CloseCurrenciesAdapter extends SelectableAdapter {

    /**
     * Registered with the flag loader in the constructor; any callback it receives redraws the
     * whole list.
     */
    public final BaseRemoteFileDownloader.DownloadListener2 rateListener = (currencyCode, currencyValue) -> onCurrencyUpdate(currencyCode, currencyValue);
    public final LayoutInflater inflater;
    /**
     * Despite its name, this holds every enabled, non-hidden supported currency, sorted, not only
     * the checked ones; which rows are checked is kept by SelectableAdapter.
     */
    public final ArrayList selectedCurrencies;
    /**
     * Enabled, non-hidden currencies flagged unsupported, sorted; they are shown after the second
     * header and have no checkboxes.
     */
    public final ArrayList unsupportedCurrencies;

    /**
     * Top header row at position 0: a title plus an optional select-all button whose label flips
     * between select-all and deselect-all.
     */
    public static class InfoViewHolder extends SelectableAdapter.ViewHolder {
        public final CloseCurrenciesAdapter adapter;
        public TextView selectAllButton;
        public TextView title;
        public TextView text;

        public InfoViewHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter) {
            super(inflater.inflate(AppType.impact() ? R.layout.impact_close_currency_info_row : R.layout.close_currency_info_row, parent, false), adapter);
            title = (TextView) itemView.findViewById(R.id.title);
            text = (TextView) itemView.findViewById(R.id.text);
            this.adapter = adapter;
            selectAllButton = (TextView) itemView.findViewById(R.id.select_all_btn);
            // The button is optional in the layout; the click handler is only attached when it
            // exists.
            if (selectAllButton != null) {
                selectAllButton.setOnClickListener(v -> onSelectAllClick(adapter, v));
            }
        }

        public final void onSelectAllClick(CloseCurrenciesAdapter adapter, View v) {
            // The label is refreshed after toggling so it reflects the new selection.
            adapter.toggleSelectAll();
            updateSelectAllText();
        }

        public void bindInfo(Currency2 item) {
            if (AppType.impact()) {
                title.setText(StringResources.format(R.string.IMPACT_SELECT_CURRENCIES, BaseCurrencyProvider.instance.getBaseCurrency()));
            } else {
                title.setText(R.string.SELECT_CURRENCIES);
            }
            text.setVisibility(View.GONE);
            if (selectAllButton != null) {
                // Hidden when there are no supported currencies to select.
                selectAllButton.setVisibility(CloseCurrenciesAdapter.getSelected(adapter).isEmpty() ? View.GONE : View.VISIBLE);
                updateSelectAllText();
            }
        }

        public void updateSelectAllText() {
            selectAllButton.setText(adapter.areAllSelected() ? R.string.DESELECT_ALL_2 : R.string.SELECT_ALL);
        }

        @Override
        public void bindItem(Object obj) {
            bindInfo((Currency2) obj);
        }
    }

    /**
     * Row for a supported currency, with a checkbox that mirrors the row's selection.
     */
    public static class SupportedViewHolder extends CurrencyViewHolder {
        public final CheckBox checkBox;

        public SupportedViewHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter, int resourceId) {
            super(parent, inflater, adapter, resourceId);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void setSelectedState(boolean selected) {
            super.setSelectedState(selected);
            // Keeps the checkbox in step with the selection each time the selected state is set.
            checkBox.setChecked(selected);
        }

        @Override
        public void bindItem(Object obj) {
            bindCurrency((Currency2) obj);
        }

        @Override
        public void bindCurrency(Currency2 item) {
            super.bindCurrency(item);
            // The initial checkbox state is taken from the item view's activated flag.
            checkBox.setChecked(itemView.isActivated());
        }
    }

    /**
     * Header before the unsupported rows (view type 1). It reuses the info layout with the
     * select-all button hidden and the explanatory text shown.
     */
    public static class UnsupportedHeaderViewHolder extends InfoViewHolder {
        public UnsupportedHeaderViewHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter) {
            super(parent, inflater, adapter);
            // Hidden only here; the overriding bindInfo does not call the base version and never
            // touches the button again.
            selectAllButton.setVisibility(View.GONE);
        }

        public static void openFxPairsHelp() {
            LinksUtils2.openFaqByTag("fxconv_pairs", R.string.FX_CONV_SUPPORTED_PAIRS);
        }

        @Override
        public void bindItem(Object obj) {
            bindInfo((Currency2) obj);
        }

        @Override
        public void bindInfo(Currency2 item) {
            title.setText(R.string.UNSUPPORTED_CURRENCIES);
            text.setVisibility(View.VISIBLE);
            if (AppType.impact()) {
                // In the impact layout the text view is a LinkTextView: the HTML message is shown
                // without link underlines, and a pre-click action opens the supported-pairs help.
                LinkTextView linkText = (LinkTextView) text;
                linkText.setText(BaseUIUtil.htmlToSpanned(StringResources.format(R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK, BaseCurrencyProvider.instance.getBaseCurrency())), TextView.BufferType.SPANNABLE);
                linkText.removeLinkUnderlines();
                linkText.setPreClickAction(() -> openFxPairsHelp(), true);
            } else {
                text.setText(StringResources.format(R.string.UNSUPPORTED_CURRENCIES_INFO, BaseCurrencyProvider.instance.getBaseCurrency()));
            }
        }
    }

    /**
     * Plain currency row with flag, code, optional full name and balance; unsupported currencies
     * use it directly.
     */
    public static class CurrencyViewHolder extends SelectableAdapter.ViewHolder {
        public TextView currencyFullName;
        public TextView currencyName;
        public ImageView flag;
        public TextView balance;

        public CurrencyViewHolder(ViewGroup parent, LayoutInflater inflater, CloseCurrenciesAdapter adapter, int resourceId) {
            super(inflater.inflate(resourceId, parent, false), adapter);
            flag = itemView.findViewById(R.id.flag);
            currencyName = itemView.findViewById(R.id.currency_name);
            currencyFullName = itemView.findViewById(R.id.currency_full_name);
            balance = itemView.findViewById(R.id.balance);
        }

        @Override
        public void bindItem(Object obj) {
            bindCurrency((Currency2) obj);
        }

        public void bindCurrency(Currency2 item) {
            // The flag request is keyed by the ImageView's hash code, and the bitmap is set when
            // the callback delivers it.
            FlagImageLoader.instance().loadImageBySize(FlagImageLoader.imageFileName(item.getCode()), flag.hashCode(), bitmap -> flag.setImageBitmap(bitmap));
            currencyName.setText(item.getCode());
            // The full-name view exists only in some layouts.
            if (currencyFullName != null) {
                currencyFullName.setText(item.getName());
            }
            balance.setText(NumberUtils.DEFAULT_FORMAT.format(item.getBalance()));
        }
    }

    public CloseCurrenciesAdapter(Context context) {
        super(0, Integer.MAX_VALUE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedCurrencies = new ArrayList();
        unsupportedCurrencies = new ArrayList();
        FlagImageLoader.instance().registerCallback(rateListener);
    }

    /**
     * Returns the live supported list, not a copy.
     */
    public static ArrayList getSelected(CloseCurrenciesAdapter adapter) {
        return adapter.selectedCurrencies;
    }

    /**
     * Both arguments are ignored; any flag-loader event redraws every row.
     */
    private void onCurrencyUpdate(String currencyCode, String currencyValue) {
        notifyDataSetChanged();
    }

    @Override
    public int indexOfItem(Object obj) {
        return indexOfCurrency((Currency2) obj);
    }

    @Override
    public int getItemCount() {
        // One info header, plus a second header only when unsupported currencies exist. Example: 3
        // supported and 2 unsupported give 2 + 3 + 2 = 7 rows: 0 header, 1 to 3 supported, 4
        // unsupported header, 5 and 6 unsupported.
        return (unsupportedCurrencies.isEmpty() ? 1 : 2) + selectedCurrencies.size() + unsupportedCurrencies.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types: 0 info header, 1 unsupported header (the only other position where getItem
        // returns null), 2 supported, 3 unsupported. onCreateViewHolder relies on the same
        // numbers.
        if (position == 0) {
            return 0;
        }
        Currency2 currency = getItem(position);
        if (currency == null) {
            return 1;
        }
        return currency.isUnsupported() ? 3 : 2;
    }

    public boolean areAllSelected() {
        // False when no selection is set. True when the selection holds every supported currency,
        // which includes the case of an empty supported list with a non-null selection.
        return getSelectedItems() != null && getSelectedItems().containsAll(selectedCurrencies);
    }

    /**
     * Call when the adapter is discarded, to drop the flag-loader callback registered in the
     * constructor.
     */
    public void unsubscribe() {
        FlagImageLoader.instance().removeCallback(rateListener);
    }

    public void refreshHeader() {
        // Rebinds only the info header at position 0.
        notifyItemChanged(0);
    }

    public void setCurrencies(List list) {
        selectedCurrencies.clear();
        unsupportedCurrencies.clear();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Currency2 currency = (Currency2) it.next();
            // Hidden or disabled currencies get no row at all.
            if (!currency.isHidden() && currency.isEnabled()) {
                if (currency.isUnsupported()) {
                    unsupportedCurrencies.add(currency);
                } else {
                    selectedCurrencies.add(currency);
                }
            }
        }
        Collections.sort(selectedCurrencies);
        Collections.sort(unsupportedCurrencies);
        // Flags are preloaded for every input currency, including the hidden and disabled ones.
        Iterator preloadIterator = list.iterator();
        while (preloadIterator.hasNext()) {
            FlagImageLoader.instance().preload(FlagImageLoader.imageFileName(((Currency2) preloadIterator.next()).getCode()));
        }
        notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        // When everything is selected the selection is cleared; otherwise it is cleared and then
        // set to the whole supported list.
        if (areAllSelected()) {
            setSelectedItems(null);
        } else {
            setSelectedItems(null);
            setSelectedItems(selectedCurrencies);
        }
    }

    @Override
    public Currency2 getItem(int position) {
        // Position 0 maps to -1 and yields null for the header. Trace with 3 supported: position 4
        // gives selectedIndex 3 and unsupportedIndex -1, so null for the second header; position 5
        // gives the first unsupported currency.
        int selectedIndex = position - 1;
        if (selectedIndex < 0) {
            return null;
        }
        if (selectedIndex < selectedCurrencies.size()) {
            return (Currency2) selectedCurrencies.get(selectedIndex);
        }
        int unsupportedIndex = (selectedIndex - selectedCurrencies.size()) - 1;
        if (unsupportedIndex < 0) {
            return null;
        }
        if (unsupportedIndex < unsupportedCurrencies.size()) {
            return (Currency2) unsupportedCurrencies.get(unsupportedIndex);
        }
        return null;
    }

    public int indexOfCurrency(Currency2 currency) {
        // Inverse of getItem: supported index i maps to i + 1, and unsupported index j maps to j +
        // 2 + the supported count (with 3 supported, j = 0 gives 5). A currency in neither list
        // gives -1.
        int index = selectedCurrencies.indexOf(currency);
        if (index > -1) {
            return index + 1;
        }
        int index2 = unsupportedCurrencies.indexOf(currency);
        if (index2 > -1) {
            return index2 + 2 + selectedCurrencies.size();
        }
        return -1;
    }

    public List getSelectedCurrencies() {
        // Null means no selection has been set.
        if (getSelectedItems() == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList(getSelectedItems());
        // Walks backwards so that removals don't shift the indices still to be visited; nulls and
        // unsupported entries are dropped from the copy.
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            if (arrayList.get(i) == null || ((Currency2) arrayList.get(i)).isUnsupported()) {
                arrayList.remove(i);
            }
        }
        return arrayList;
    }

    @Override
    public SelectableAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            return new InfoViewHolder(viewGroup, inflater, this);
        }
        if (viewType == 1) {
            return new UnsupportedHeaderViewHolder(viewGroup, inflater, this);
        }
        if (viewType == 2) {
            return new SupportedViewHolder(viewGroup, inflater, this, AppType.impact() ? R.layout.impact_close_currency_supported_row : R.layout.close_currency_supported_row);
        } else if (viewType == 3) {
            // Unsupported rows use the base holder, so they have no checkbox.
            return new CurrencyViewHolder(viewGroup, inflater, this, AppType.impact() ? R.layout.impact_close_currency_unsupported_row : R.layout.close_currency_unsupported_row);
        } else {
            throw new IllegalArgumentException("CloseCurrenciesAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
        }
    }
}
