/*
 * Shows an expandable section that lists the contracts named in the record's description as a
 * table, with the list's height set to fit all of its rows. bindData builds a MelroViaTable around
 * the helper's model and hands the table's model back to the helper. onContentInflated wires that
 * table into the RecyclerView. onRecordChangedOnUi turns the description into rows and writes the
 * row count into the title. The table calls updateListHeight when its header or footer changes,
 * and rowCount caches the last measured count so heights are measured again only when the count
 * changes.
 */
package atws.activity.contractdetails2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import resources.StringResources;

import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.ViewHost;

import app.contracts.ContractDescription2;

import control.Record;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.nav.AppFacade;

import app.quote.QuotePersistentItem;

import app.contract.selection.ContractSelectedParcelable;

import app.logging.StringUtils;

public class MelroViaSection extends BaseCdSectionWrapper {

    /**
     * Supplies both the section id and the caption resource passed to the base wrapper.
     */
    public static CdSectionWrapperId persistentSettings = CdSectionWrapperId.REMOVABLE_RELATED_POSITIONS;

    /**
     * The section requests this one market-data field whether it is expanded or not.
     */
    public static final FlagSet columnIds = new FlagSet(MarketDataField.RELATED_POSITIONS_SYMBOL_LIST);

    public static final int generalGap = StringResources.getDimenPx(R.dimen.general_gap);

    public OneWayScrollPaceableRecyclerView listView;

    public TextView counterView;

    /**
     * -1 differs from any item count, so the next updateListHeight always measures.
     */
    public int rowCount = -1;

    public MelroViaTable table;

    public MelroViaSection(ViewGroup parent, ContractDetailsHost host, ContractDescription2 contractDescription) {
        super(persistentSettings.getId(), parent, host, contractDescription, R.layout.contract_details_section_related_positions,
            persistentSettings.getCaptionResId());
    }

    @Override
    public FlagSet createCallbacks() {
        return columnIds;
    }

    @Override
    public void bindData(Object data) {
        // The subscription must be a MelroViaActivityHelper. The model it holds is handed
        // to the table, then replaced with the table's own model.
        MelroViaActivityHelper activityHelper = (MelroViaActivityHelper) getSubscription();
        final MelroViaTableModel model = activityHelper.getModel();

        // generalGap becomes the table's headerOffset, which MelroViaTable subtracts from both the
        // table width and the usable width.
        table = new MelroViaTable(
            new ViewHost.ActivityViewHost(getHost().getHostActivity()),
            this,
            model, R.layout.related_positions_row,
            generalGap,
            LayoutManager.getMelroViaLayout()
        );
        activityHelper.setModel(table.getModel());
    }

    /**
     * Static accessors used from the anonymous listener and runnable below.
     */
    public static MelroViaTable tableOf(MelroViaSection h) {
        return h.table;
    }

    public static OneWayScrollPaceableRecyclerView getListView(MelroViaSection h) {
        return h.listView;
    }

    @Override
    public void setSectionExpanded(boolean isExpanded) {
        super.setSectionExpanded(isExpanded);
        rowCount = -1; // forces the list height to be measured again
        updateListHeight();
    }

    @Override
    public View initTitle(String sectionTitle) {
        View sectionTitleView = super.initTitle(sectionTitle);
        ViewGroup sectionTitleExtraContainer = sectionTitleView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(sectionTitleView.getContext()).inflate(R.layout.contract_details_section_related_positions_header,
            sectionTitleExtraContainer);
        // onRecordChangedOnUi writes into counterView, so initTitle must have run before the first
        // record arrives.
        counterView = sectionTitleExtraContainer.findViewById(R.id.counter);
        return sectionTitleView;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        listView = getRootView().findViewById(R.id.related_positions_list);
        // The layout manager gets the max_scroll dimension and generalGap. setHasFixedSize tells
        // RecyclerView that adapter changes do not change its size; updateListHeight sets the size
        // instead.
        final FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(
                getRootView().getContext(),
                StringResources.getDimenPx(R.dimen.max_scroll),
                generalGap,
                true);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
        listView.setNestedScrollingEnabled(false);
        listView.setItemAnimator(null);
        listView.setAdapter(table);
        listView.setOnRowClickListener(
            new BaseFixedColumnTableRowAdapter.RowClickListener() {
                @Override
                public void onRowClick(int position, RecyclerView.Adapter adapter) {
                    // A click opens contract details for that row's contract, built from its
                    // symbol and security type. CLEAR_TOP is added only while the host is
                    // subscribed, so an existing instance further down the task is brought forward
                    // and the activities above it are closed.
                    RelatedPositionRow row = (RelatedPositionRow) tableOf(MelroViaSection.this).getRow(position);
                    Record contract = row.getContract();
                    QuotePersistentItem item = new QuotePersistentItem(contract.getSymbol());
                    item.setSecType(contract.getSecType());
                    Intent intent = new Intent(getHost().getHostActivity(), AppFacade.getAlertIntents().getContractDetailsActivity());
                    intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(item));
                    if (getHost().isSubscribed()) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    getHost().getHostActivity().startActivity(intent);
                }
            }
        );

        // Posting defers the first height pass until after layout, so listView.getWidth() gives a
        // measured width; the attachment check skips the pass if the view was removed in the
        // meantime.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (getListView(MelroViaSection.this).isAttachedToWindow()) {
                    updateListHeight();
                }
            }
        });
    }

    @Override
    public void onRecordChangedOnUi(Record contract) {
        // The description carries the separator-delimited symbol list. A blank one hides the
        // section and returns before the model or the counter is touched.
        String symbol = contract.getDescription();
        if (updateVisibility(symbol)) {
            return;
        }
        MelroViaTableModel model = table.getModel();
        if (model != null) {
            // The host's subscription state decides whether the new rows are submitted at once.
            // The counter then shows the row count: for example "3" after a description with three
            // symbols.
            model.updateSymbol(symbol, getHost().getContractDetailsSubscription().isSubscribed());
            String counter = Integer.toString(model.getRowCount());
            counterView.setText(counter);
        } else {
            counterView.setText("");
        }
    }

    public MelroViaTable getTable() {
        return table;
    }

    /**
     * Toggle the section visibility based on DC symbol
     */
    public final boolean updateVisibility(String symbol) {
        boolean noSymbol = StringUtils.isBlank(symbol);
        int visibility = noSymbol ? View.GONE : View.VISIBLE;
        // Visibility is set only when it changes.
        if (getRootView().getVisibility() != visibility) {
            getRootView().setVisibility(visibility);
        }
        return noSymbol;
    }

    public void updateListHeight() {
        if (listView == null) {
            return;
        }
        // Example: with rowCount 2 and three items, all three rows are measured and summed. A
        // second call with three items returns at once.
        int count = table.getItemCount();
        if (count == rowCount) {
            return;
        }
        rowCount = count;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Rows are measured at the list's current width with no height limit. A fresh view holder
        // is created and bound for each row only to measure it.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = createBoundItem(table, i);
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        // The summed height is fixed on the list, so zero rows gives a zero-height list.
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Creates a holder with a null parent and binds it outside RecyclerView's recycling. Only the
     * resulting view is returned, for measuring.
     */
    private static <VH extends RecyclerView.ViewHolder> View createBoundItem(RecyclerView.Adapter<VH> adapter, int position) {
        VH holder = adapter.onCreateViewHolder(null, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }
}
