/*
 * Feeds a currency dropdown whose position 0 is a non-selectable header, so list positions are
 * item indexes plus one. setItems copies and sorts the currencies, remembers the longest formatted
 * balance so every row's balance column gets the same minimum width, and queues a flag image
 * refresh per currency. Flag downloads reported by the shared FlagImageLoader redraw the list
 * through updateListener, which the constructor registers and unregisterListener removes. getView
 * reuses the dropdown row but hides its balance and title for the collapsed spinner.
 */
package app.currency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.FormattedTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import resources.StringResources;
import currency.Currency2;
import app.ui.flag.FlagImageLoader;
import ixrivik.BaseRemoteFileDownloader;
import utils.NumberUtils;

/**
 * Currency adapter with balances, the first position is a header row.
 */
public class CurrencyAdapter extends BaseAdapter {

    public String widestLabel;
    public final int smallGap;
    public ArrayList<Currency2> items;
    public final LayoutInflater inflater;

    /**
     * Any download notification, whatever its key, triggers a full redraw.
     */
    public final BaseRemoteFileDownloader.DownloadListener2 updateListener = (key, value) -> {
        onSettingsChanged(key, value);
    };
    
    /**
     * Orders the base currency first, then currencies with a balance by name, then those without a
     * balance by name.
     */
    public static final Comparator<Currency2> comparator = new Comparator<Currency2>() {
        @Override
        public int compare(Currency2 o1, Currency2 o2) {
            return  o1.isBase() || o2.isBase()
                    ? o1.isBase() ? -1 : 1
                    : o1.hasBalance() && o2.hasBalance()
                    ? o1.getName().compareTo(o2.getName())
                    : o1.hasBalance() ? -1 : o2.hasBalance() ? 1 : o1.getName().compareTo(o2.getName());
        }
    };


    public CurrencyAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();

        smallGap = StringResources.getDimen(R.dimen.general_small_gap);

        FlagImageLoader.instance().registerCallback(updateListener);
    }

    public void unregisterListener() {
        FlagImageLoader.instance().removeCallback(updateListener);
    }

    public final void onSettingsChanged(String key, String value) {
        notifyDataSetChanged();
    }

    /**
     * A currency not in the list gives indexOf -1 and so position 0, the header.
     */
    public int positionOf(Currency2 currency) {
        // NOTE: We record dropdown position, so addressing of the list uses offset by one.
        return 1 + items.indexOf(currency);
    }

    public void setItems(Collection<Currency2> entries) {
        items = new ArrayList<>(entries);
        Collections.sort(items, comparator);

        // The widest label is picked by character count of the formatted balance; ensureMinWidth
        // measures its pixel width later.
        widestLabel = "";
        for (Currency2 i : items) {
            String newLabel = NumberUtils.DEFAULT_FORMAT.format(i.getBalance());
            if (newLabel.length() > widestLabel.length()) {
                widestLabel = newLabel;
            }
            FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(i.getName()));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position > 0 ? items.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getDropDownView(position, convertView, parent);

        View balance = view.findViewById(R.id.balance);
        balance.setVisibility(View.GONE);

        TextView title = view.findViewById(R.id.title);
        // When the row has a title, a placeholder letter keeps its height; without one, the view
        // gets small vertical padding instead.
        if (title != null) {
            // Text is made for measurements of height.
            title.setText("A");
            // Invisible still takes space, unlike gone.
            title.setVisibility(View.INVISIBLE);
        } else {
            view.setPadding(view.getPaddingStart(), smallGap, view.getPaddingEnd(), smallGap);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // first position is empty header
        return position != 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The header is inflated anew each time and carries no tag, so the tag check below
            // never reuses it as a currency row.
            return inflater.inflate(R.layout.currency_adapter_dropdown_header_item, parent, false);
        }
        CurrencyItemHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.currency_adapter_dropdown_item, parent, false);
            holder = new CurrencyItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CurrencyItemHolder)convertView.getTag();
        }

        // Applied before binding so the balance column keeps one width across rows.
        holder.ensureMinWidth(widestLabel);
        holder.bind(items.get(position - 1));
        return convertView;
    }

    public static class CurrencyItemHolder {
        public ImageView flagView;
        public TextView nameView;
        public FormattedTextView balanceView;

        public CurrencyItemHolder(View view) {
            flagView = view.findViewById(R.id.flag);
            nameView = view.findViewById(R.id.currency_name);
            balanceView = view.findViewById(R.id.balance);
        }

        public void bind(Currency2 currency) {
            if (currency != null) {
                String name = currency.getName();
                // The bitmap is set later through a callback, with the view's hash code passed to
                // the loader alongside the file name.
                FlagImageLoader.instance().loadImageBySize(
                        FlagImageLoader.imageFileName(name),
                        flagView.hashCode(),
                        flagView::setImageBitmap);
                nameView.setText(name);
                // Currencies without a balance pass null instead of their stored balance.
                balanceView.setNumber(currency.hasBalance() ? Double.valueOf(currency.getBalance()) : null);
            } else {
                flagView.setVisibility(View.GONE);
                nameView.setText("");
                balanceView.setNumber(null);
            }
        }

        public void ensureMinWidth(String widestLabel) {
            int newWidth = (int)balanceView.getPaint()
                    .measureText(widestLabel) + balanceView.getPaddingStart() + balanceView.getPaddingEnd();
            // The width only grows, so a recycled row keeps the largest width it has measured.
            if (newWidth > balanceView.getMinimumWidth()) {
                balanceView.setMinimumWidth(newWidth);
            }
        }
    }


}
