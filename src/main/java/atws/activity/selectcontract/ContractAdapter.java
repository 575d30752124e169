/*
 * Builds a RecyclerView list of three row kinds. Position 0 is one reusable header view the caller
 * fills through getHeaderContainer, and positions 1 to n are the items given to setItems. One
 * apply row follows when hasApplyRow holds. m_selected is the chosen item's index, -1 for none. A
 * contract tap sets it and, in non-futures mode without bond selection, reports the contract at
 * once; otherwise the apply button reports onApply. Every state change rebinds the whole list.
 */
package atws.activity.selectcontract;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contract.selection.ContractSelectorCache.ContractItem;

import atws.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract selection list: the selector rows on top (the header container), one row per
 * contract of the chosen listing exchange and, where the choice is confirmed, an apply row. In
 * futures mode a tap marks the contract and the apply row takes it; otherwise a tap takes it at once.
 */
public class ContractAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTRACT = 1;
    private static final int TYPE_APPLY = 2;
    private static final String SELECTED_POSITION = "atws.selectcontract.selected_contract";

    private final Listener m_listener;
    private final boolean m_quickAdd;
    private final boolean m_bond;
    private final LinearLayout m_headerContainer;
    private final LayoutInflater m_inflater;
    private List m_items = new ArrayList();
    private int m_selected = -1;
    private boolean m_listEnabled = true;
    /**
     * Set once by setNonFutureMode and never cleared in this class; until then the apply row is
     * shown.
     */
    private boolean m_nonFutureMode;

    /**
     * @param quickAdd whether contract rows offer the quick add to a watchlist
     * @param bond     bond selection: the choice is always confirmed with the apply row
     */
    public ContractAdapter(Context context, Listener listener, boolean quickAdd, boolean bond) {
        m_listener = listener;
        m_quickAdd = quickAdd;
        m_bond = bond;
        m_inflater = LayoutInflater.from(context);
        m_headerContainer = new LinearLayout(context);
        m_headerContainer.setOrientation(LinearLayout.VERTICAL);
        m_headerContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public ViewGroup getHeaderContainer() {
        return m_headerContainer;
    }

    /** A single real contract is selected at once. */
    public void setItems(List items) {
        m_items = items == null ? new ArrayList() : items;
        // Example: a single item with a non-null contract gets index 0. A single placeholder
        // without a contract, or two items, leave no selection.
        m_selected = (m_items.size() == 1 && ((ContractItem) m_items.get(0)).getContract() != null) ? 0 : -1;
        notifyDataSetChanged();
    }

    public ContractItem getSelectedItem() {
        // The bounds check also covers an index restored from a bundle for a longer list, giving
        // null instead of an out-of-range read.
        return (m_selected >= 0 && m_selected < m_items.size()) ? (ContractItem) m_items.get(m_selected) : null;
    }

    public void setListEnabled(boolean enabled) {
        // Rebinds only on a real change, since the flag drives every contract row's enabled state
        // and the apply button.
        if (m_listEnabled != enabled) {
            m_listEnabled = enabled;
            notifyDataSetChanged();
        }
    }

    public void setNonFutureMode() {
        m_nonFutureMode = true;
        notifyDataSetChanged();
    }

    public void saveState(Bundle state) {
        state.putInt(SELECTED_POSITION, m_selected);
    }

    public void restoreState(Bundle state) {
        // Keeps the current selection when the bundle lacks the key; the index is not checked
        // against the items here.
        m_selected = state.getInt(SELECTED_POSITION, m_selected);
        notifyDataSetChanged();
    }

    private boolean hasApplyRow() {
        return m_bond || !m_nonFutureMode;
    }

    @Override
    public int getItemCount() {
        // Example: three items with an apply row give 1 + 3 + 1 = 5 rows; in non-futures mode
        // without bond there are 4.
        return 1 + m_items.size() + (hasApplyRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // With three items, positions 1 to 3 are contracts and position 4 is the apply row.
        return position <= m_items.size() ? TYPE_CONTRACT : TYPE_APPLY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header is one view instance for the adapter's lifetime, and a view can have only
            // one parent. So it is taken off any earlier parent before a new holder wraps it.
            if (m_headerContainer.getParent() != null) {
                ((ViewGroup) m_headerContainer.getParent()).removeView(m_headerContainer);
            }
            return new RecyclerView.ViewHolder(m_headerContainer) { };
        }
        if (viewType == TYPE_APPLY) {
            return new ApplyHolder(m_inflater.inflate(R.layout.contract_select_apply_row, parent, false));
        }
        return new ContractHolder(m_inflater.inflate(R.layout.contract_select_contract_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders bind nothing, and a contract's item index is its position minus the
        // header row.
        if (holder instanceof ContractHolder) {
            ((ContractHolder) holder).bind((ContractItem) m_items.get(position - 1), position - 1);
        } else if (holder instanceof ApplyHolder) {
            ((ApplyHolder) holder).applyButton.setEnabled(m_listEnabled);
        }
    }

    private void onContractClicked(int index) {
        ContractItem item = (ContractItem) m_items.get(index);
        // Placeholder rows without a contract, and taps while the list is disabled, change
        // nothing.
        if (item.getContract() == null || !m_listEnabled) {
            return;
        }
        m_selected = index;
        notifyDataSetChanged();
        // With an apply row the tap only marks the contract, and the apply button later reports
        // onApply.
        if (!hasApplyRow()) {
            m_listener.onContractSelected(item);
        }
    }

    public interface Listener {
        void onContractSelected(ContractItem contract);

        void onApply();

        void onQuickAdd(ContractItem contract);
    }

    private class ContractHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final View quickAddButton;

        ContractHolder(View view) {
            super(view);
            label = view.findViewById(R.id.contract_label);
            quickAddButton = view.findViewById(R.id.quick_add_button);
        }

        void bind(final ContractItem item, final int index) {
            label.setText(item.toString());
            boolean real = item.getContract() != null;
            itemView.setEnabled(m_listEnabled && real);
            itemView.setActivated(index == m_selected);
            // The index captured here stays current because every change to items or selection
            // rebinds all rows.
            itemView.setOnClickListener(v -> onContractClicked(index));
            quickAddButton.setVisibility(m_quickAdd && real ? View.VISIBLE : View.GONE);
            quickAddButton.setOnClickListener(v -> m_listener.onQuickAdd(item));
        }
    }

    private class ApplyHolder extends RecyclerView.ViewHolder {
        final View applyButton;

        ApplyHolder(View view) {
            super(view);
            applyButton = view.findViewById(R.id.apply_button);
            // Set once per holder. onApply carries no contract, so the marked one is read from
            // getSelectedItem.
            applyButton.setOnClickListener(v -> m_listener.onApply());
        }
    }
}
