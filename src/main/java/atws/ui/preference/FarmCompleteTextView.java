/*
 * Autocomplete field for choosing a connection farm. The list starts with the default farms, then
 * adds extended and additional farms when config or stored settings enable all farms, or only
 * extended ones when config asks for those. FarmAdapter filters that list by case-insensitive
 * substring match on value or display name, and picking an entry writes its value into the field.
 * Since filtering is allowed at any text length and a click opens the drop-down, the whole list
 * can be browsed with an empty field.
 */
package atws.ui.preference;

import app.logging.StringUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import atws.shared.persistent.ConfigStorage;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.BaseConnectLogic.FarmEntry;

import java.util.ArrayList;
import java.util.List;

import utils.ConfigHolder;

public class FarmCompleteTextView extends AppCompatAutoCompleteTextView {

  public FarmCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupItems();
  }

  public void setupItems() {
    List<FarmEntry> items = new ArrayList<>();
    items.addAll(BaseConnectLogic.DEFAULT_FARMS);
    // Either "all farms" flag wins over showExtendedFarms; with only showExtendedFarms set,
    // additional farms stay hidden.
    if (ConfigHolder.instance().showAllFarms() || ConfigStorage.instance.allFarmsEnabled()) {
      items.addAll(BaseConnectLogic.EXTENDED_FARMS);
      items.addAll(BaseConnectLogic.ADDITIONAL_FARMS);
    } else if (ConfigHolder.instance().showExtendedFarms()) {
      items.addAll(BaseConnectLogic.EXTENDED_FARMS);
    }

    setAdapter(new FarmAdapter(getContext(), android.R.layout.simple_list_item_1, items));
    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FarmEntry item = (FarmEntry) parent.getAdapter().getItem(position);
        // The field receives the entry's value, while the list shows its display name.
        setText(item.getValue());
      }
    });
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Avoids reopening a drop-down that is already open.
        if (!isPopupShowing()) {
          showDropDown();
        }
      }
    });
  }

  /**
   * Always true, so filtering runs even for empty text and an empty field shows every farm.
   */
  @Override
  public boolean enoughToFilter() {
    return true;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Back while the list is open first hides the keyboard; true consumes the key so the list
    // stays open. If nothing was hidden, the default handling runs.
    if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null && imm.hideSoftInputFromWindow(findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
        return true;
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  public static class FarmAdapter extends ArrayAdapter<FarmEntry> {
    /**
     * allItems is the unfiltered source for every filter pass; items is what getCount and getItem
     * expose and is replaced after each pass.
     */
    public final List<FarmEntry> allItems;
    public List<FarmEntry> items;
    public final int resource;
    public FarmFilter farmFilter;
    public final LayoutInflater inflater;

    public FarmAdapter(Context ctx, int resource, List<FarmEntry> items) {
      super(ctx, resource, 0, items);
      this.resource = resource;
      inflater = LayoutInflater.from(ctx);
      allItems = items;
      this.items = items;
    }

    @Override
    public FarmFilter getFilter() {
      if (farmFilter == null) {
        farmFilter = new FarmFilter();
      }
      return farmFilter;
    }

    @Override
    public FarmEntry getItem(int position) {
      return items.get(position);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;

      if (view == null) {
        view = inflater.inflate(resource, parent, false);
      }

      TextView tv;
      // The layout must inflate to a TextView; a mismatch becomes an IllegalStateException with a
      // clear message.
      try {
        tv = (TextView) view;
      } catch (ClassCastException e) {
        throw new IllegalStateException("FarmAdapter requires the resource ID to be a TextView", e);
      }

      FarmEntry item = getItem(position);

      if (item != null) {
        tv.setText(item.getDisplayName());
      }
      return view;
    }

    public class FarmFilter extends Filter {

      @Override
      public FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // The term is lowercased and trimmed, so " AbC " matches the same entries as "abc".
        String lowerCaseTerm = constraint.toString().toLowerCase().trim();
        List<FarmEntry> filtered = new ArrayList<>();

        // A blank term restores the full list instead of filtering.
        if (StringUtils.isEmpty(lowerCaseTerm)) {
          filtered.addAll(allItems);
        } else {
          for (FarmEntry ip : allItems) {
            // An entry matches if the term appears in either its value or its display name.
            if (ip.getValue().toLowerCase().contains(lowerCaseTerm) || ip.getDisplayName().toLowerCase().contains(lowerCaseTerm)) {
              filtered.add(ip);
            }
          }
        }
        filterResults.count = filtered.size();
        filterResults.values = filtered;
        return filterResults;
      }

      @Override
      public void publishResults(CharSequence constraint, FilterResults results) {
        // Ignores results that carry no list, leaving the current items unchanged.
        if (results.values == null || !(results.values instanceof List)) {
          return;
        }
        items = (List<FarmEntry>) results.values;
        // An empty result notifies invalidation rather than a data change.
        if (results.count > 0) {
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }
    }
  }
}
