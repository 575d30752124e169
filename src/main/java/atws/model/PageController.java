package atws.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import account.AccountDataRow;

import atws.shared.util.BaseUIUtil;

/**
 * The list adapter of one account page: one row (name and value) per item of the model's page
 * shown now. Rows are drawn again when the model changes while the page is selected.
 */
public class PageController extends BaseAdapter {
    private final Fragment fragment;
    private final AccountModel model;
    private final RowViewState state;
    private final int rowLayout;
    private final Runnable modelListener = this::refresh;
    private boolean selected;
    private View multiColumnView;
    private View column1View;

    /** With a null model the controller makes one (the pager shares it with the other pages). */
    public PageController(Fragment fragment, View rootView, AccountModel model, RowViewState state, int rowLayout) {
        this.fragment = fragment;
        this.model = model != null ? model : new AccountModel();
        this.state = state;
        this.rowLayout = rowLayout;
    }

    public AccountModel getModel() {
        return model;
    }

    /** Called before the page is shown in the pager: it follows the model from now on. */
    public void prepare() {
        model.addListener(modelListener);
    }

    public void refresh() {
        if (fragment.isAdded()) {
            fragment.requireActivity().runOnUiThread(this::notifyDataSetChanged);
        }
    }

    public void setSelectedIndex(int index) {
        state.selectedIndex = index;
    }

    public void onSelected() {
        selected = true;
        refresh();
    }

    public void onPageDeselected() {
        selected = false;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Shows the values in one column or in several, as the page's state says. */
    public void setupViews(ViewSwitcher viewSwitcher, LinearLayout multiColumnView, View column1View) {
        this.multiColumnView = multiColumnView;
        this.column1View = column1View;
        applyColumns();
    }

    public void onMultiColumnClicked() {
        state.multiColumn = !state.multiColumn;
        applyColumns();
        refresh();
    }

    private void applyColumns() {
        BaseUIUtil.setVisibleOrGone(multiColumnView, state.multiColumn);
        BaseUIUtil.setVisibleOrGone(column1View, !state.multiColumn);
    }

    @Override
    public int getCount() {
        return model.getRows().size();
    }

    @Override
    public AccountDataRow.Item getItem(int position) {
        return model.getRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row = (ViewGroup) convertView;
        if (row == null) {
            row = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
            // The row layout has no text views of its own: name and value are added here.
            TextView name = new TextView(parent.getContext());
            TextView value = new TextView(parent.getContext());
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.setTag(new TextView[]{name, value});
        }
        TextView[] texts = (TextView[]) row.getTag();
        AccountDataRow.Item item = getItem(position);
        texts[0].setText(item.getName());
        texts[1].setText(item.getValue());
        return row;
    }
}
