/*
 * Shows one partition read-only in a fixed-column table built on BaseCymeRexFragment.
 * onCreateGuarded2 stores the partition id from the arguments. PartitionTableModel then creates
 * the partition helper with that id and keeps it in rowModel, and onViewReady binds that helper to
 * the subscription. When a model id was passed, onViewReady also registers the logo listener and
 * starts loading partition data, either from raw data in the arguments or by model id.
 * PartitionHeaderHolder fills the header from the subscription's partition data and the row
 * values. Each logo download event re-binds the whole adapter until onReleaseResources removes the
 * listener.
 */
package atws.activity.partitions;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.StringUtils;
import app.model.ColumnItem;
import app.partition.portfolio.CymeRexLogic;
import app.partition.portfolio.CymeRexRow;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;

import com.google.android.material.appbar.AppBarLayout;

import ia.IaSimulation;
import iapartition.ImpactPartitionLogic;
import iapartition.ImpactPartitionSubscription;

import org.json.JSONException;

import cymerex.CymeRexTableModel;
import cymerex.SubsectionViewHolder;

import ixrivik.BaseRemoteFileDownloader;

import ui.logo.IAPartitionLogoLoader;
import ui.logo.IaPartitionData;

/**
 * Shows one partition read-only. Headers of the other partitions are kept at zero height (see
 * bindRow).
 */
public class ReadOnlyPartitionFragment extends BaseCymeRexFragment<ImpactPartitionSubscription> {

    /**
     * Argument keys shared with the launching activity. The model key selects the partition data
     * to load, and the data key carries that data's raw form as a string to be parsed.
     */
    public static final String PARTITION_IA_CONTRACT_DETAILS_MODEL = "impact.partition.ia.model.id";
    public static final String PARTITION_IA_CONTRACT_DETAILS_DATA = "impact.partition.ia.data";

    public static final String PARTITION_ID = "atws.pportfolio.partition.id";
    /**
     * Read when the partition helper is created and in the header's bindRow, where it picks the
     * one header that gets height.
     */
    public String partitionId;

    @Override
    public boolean usesDividerDecoration() {
        return true;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        // The arguments are not null-checked, so this relies on the host having set them, as
        // createMainFragment does with the intent extras.
        Bundle args = getArguments();
        // Arguments come from the host activity's intent extras. partitionId decides which
        // subsection header expands in bindRow.
        partitionId = args.getString(PARTITION_ID);
    }

    /**
     * The most recent helper built by PartitionTableModel; it is null until the table model
     * creates one, and onViewReady then skips binding it.
     */
    public ImpactPartitionLogic rowModel;

    @Override
    @Nullable
    public String getPartitionKey() {
        // Returns null; this screen picks its partition through partitionId instead of a key.
        return null;
    }

    public class PartitionTableModel extends CymeRexTableModel {

        public PartitionTableModel(CymeRexAdapter adapter, int tableModelIndex) {
            super(adapter, tableModelIndex, 0);
        }

        @Override
        public String getTag() {
            return "CymeRexTableModel";
        }

        @Override
        public CymeRexLogic createPartitionHelper(int planUpdatePeriod, int positionIndexInTableModel) {
            // Each call replaces rowModel with a new helper tied to the current partitionId, so
            // later calls from the fragment reach the newest helper.
            rowModel = new ImpactPartitionLogic(this, planUpdatePeriod, positionIndexInTableModel, partitionId);
            return rowModel;
        }
    }

    @Override
    public void onReleaseResources() {
        super.onReleaseResources();
        // Removes the logo listener added in onViewReady, so logo events no longer re-bind this
        // fragment's adapter after release.
        IAPartitionLogoLoader.INSTANCE.removeListener(modelListener);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.impact_ia_partition;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
        if (appBarLayout != null) {
            // The bar can't be dragged and loses its outline shadow; if the bar is missing, only a
            // warning is logged and setup goes on.
            UiUtil.disableAppBarDrag(appBarLayout);
            appBarLayout.setOutlineProvider(null);
        } else {
            getLog().warn(".onViewCreatedGuarded appBarLayout was not found");
        }

        if (getSwipeRefreshLayout() != null) {
            // Turns off any refresh indicator when the layout has a swipe refresh view.
            getSwipeRefreshLayout().setRefreshing(false);
        }

        ImpactPartitionSubscription model = getSubscription();

        // When the table model has not built its helper yet, rowModel is null and this binding is
        // skipped.
        if (rowModel != null) {
            rowModel.bindSubscription(model);
        }

        Bundle args = getArguments();
        String contractDetailsModel = args.getString(PARTITION_IA_CONTRACT_DETAILS_MODEL);
        // Partition data loads only when a model id was passed. The logo listener is registered
        // before loading starts.
        if (StringUtils.isNotEmpty(contractDetailsModel)) {

            IAPartitionLogoLoader.INSTANCE.addListener(modelListener);

            String partitionDataKey = PARTITION_IA_CONTRACT_DETAILS_DATA;
            String rawData = args.getString(partitionDataKey);
            // Raw data that the activity copied from IaPartitionData.Store is parsed directly; if
            // it is absent, the subscription loads the partition by model id using the context.
            if (StringUtils.isNotEmpty(rawData)) {
                model.loadPartition(contractDetailsModel, IaPartitionData.PartitionData.parse(rawData));
            } else {
                model.loadPartitionById(getContext(), contractDetailsModel);
            }
        }
    }

    @Override
    public boolean isSubscriptionWrapped() {
        return false;
    }

    public class PartitionRowHolder extends BaseFixedColumnTableRowAdapter.RowHolder {
        /**
         * Wraps the holder built by the adapter's super.onCreateViewHolder for row view types 3
         * and 4.
         */
        public PartitionRowHolder(BaseCymeRexFragment.PartitionAdapter adapter, BaseFixedColumnTableRowAdapter.RowHolder rowHolder) {
            adapter.super(rowHolder);
        }

        @Override
        public void bind(ColumnItem row, int pos) {
            super.bind(row, pos);

            // Height starts at 0 and becomes WRAP_CONTENT only when the subscription reports
            // component positions as not visible. For example, isComponentPositionsVisible() true
            // gives a zero-height row. New layout params are set on every bind because holders are
            // reused.
            int height = 0;
            ImpactPartitionSubscription subscription = getSubscription();
            if (!subscription.isComponentPositionsVisible()) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * Header holder for a partition. The constructor looks up every header view once and wires the
     * two buttons. bindRow fills the views from the row and from the subscription's partition
     * data, and hides any field that is empty.
     */
    public abstract class PartitionHeaderHolder extends SubsectionViewHolder {
        public ImageView logoView;
        public final View lastRebalanceContainer;
        public final TextView lastRebalanceValue;
        public final View dpnlContainer;
        public final View marketValueContainer;
        public final View upnlContainer;
        public final TextView upnlValue;
        public final View upnlPctContainer;
        public final TextView upnlPctValue;
        public final View positionsCountContainer;
        public final TextView positionsCountValue;
        public final View managedByContainer;
        public final TextView managedByValue;
        public final View managementFeeContainer;
        public final TextView managementFeeValue;
        public final View riskScoreContainer;
        public final TextView riskScoreValue;
        public final View contactAdvisorView;
        public final Button manageInvestmentButton;
        public final Button loadPositionsButton;
        public final View scrollableHeaderContainer;
        public final View fixedHeaderContainer;
        /**
         * currentRow is the last row passed to bindRow and is read by onManageClick; rowPosition
         * is the position stored by bindPosition, for overrides of loadPositions.
         */
        public CymeRexRow.SubsectionRow currentRow;
        public int rowPosition;

        public PartitionHeaderHolder(View view) {
            super(view);
            logoView = itemView.findViewById(R.id.partition_logo);

            manageInvestmentButton = itemView.findViewById(R.id.manage_investment);
            // The click handlers are set once here but read currentRow and the subscription at
            // click time, so they act on whatever row was bound last.
            manageInvestmentButton.setOnClickListener(this::onManageClick);
            loadPositionsButton = itemView.findViewById(R.id.load_positions);
            loadPositionsButton.setOnClickListener(this::onLoadPositionsClick);

            lastRebalanceContainer = itemView.findViewById(R.id.last_rebalance_container);
            lastRebalanceValue = itemView.findViewById(R.id.last_rebalance_value);
            dpnlContainer = itemView.findViewById(R.id.dpnl_container);
            marketValueContainer = itemView.findViewById(R.id.mv_container);

            upnlContainer = itemView.findViewById(R.id.upnl_container);
            upnlValue = itemView.findViewById(R.id.upnl_value);
            upnlPctContainer = itemView.findViewById(R.id.upnl_pct_container);
            upnlPctValue = itemView.findViewById(R.id.upnl_pct_value);

            positionsCountContainer = itemView.findViewById(R.id.number_of_positions_container);
            positionsCountValue = itemView.findViewById(R.id.number_of_positions_value);
            managedByContainer = itemView.findViewById(R.id.managed_by_container);
            managedByValue = itemView.findViewById(R.id.managed_by_value);
            managementFeeContainer = itemView.findViewById(R.id.management_fee_container);
            managementFeeValue = itemView.findViewById(R.id.management_fee_value);
            riskScoreContainer = itemView.findViewById(R.id.risk_score_container);
            riskScoreValue = itemView.findViewById(R.id.risk_score_value);

            contactAdvisorView = itemView.findViewById(R.id.contact_advisor);

            scrollableHeaderContainer = itemView.findViewById(R.id.scrollable_header_container);
            fixedHeaderContainer = itemView.findViewById(R.id.fixed_header_container);
        }

        @Override
        public void bindRow(CymeRexRow.SubsectionRow row) {
            super.bindRow(row);
            currentRow = row;
            // While the row is loading, the whole header item is disabled.
            itemView.setEnabled(!currentRow.isLoading());
            // A non-empty model id marks an IA partition, which shows the manage button and hides
            // the contact-advisor view; any other row gets the reverse.
            boolean isIAPartition = StringUtils.isNotEmpty(currentRow.modelId());
            BaseUIUtil.setVisibleOrGone(manageInvestmentButton, isIAPartition);
            BaseUIUtil.setVisibleOrGone(contactAdvisorView, !isIAPartition);

            // upnl and upnlPct come from the row's title and subtitle; dpnl is null when the row
            // has no partition values.
            final String upnl = row.getTitle();
            final String upnlPct = row.getSubtitle();
            final portfolio.AccountSummaryData values = row.partitionValues();
            final String dpnl = values != null ? values.getDailyPnl() : null;
            final String mv = row.getGroupInfo().getMarketValue();

            ImpactPartitionSubscription model = getSubscription();
            IaPartitionData.PartitionData partitionData = model.getPartitionData();
            // With partition data, the logo, the title and each optional field are set, and a
            // field whose string is empty is hidden. The logo request is keyed by the logo view's
            // hash code and answers through showLogo. Without data, the logo and all optional
            // containers are hidden, and the title keeps whatever super.bindRow set.
            if (partitionData != null) {
                IAPartitionLogoLoader.INSTANCE.loadLogo(partitionData.getLogoConid(), logoView.hashCode(), this::showLogo);
                titleView.setText(partitionData.getPortfolioName());
                String managedBy = partitionData.getManagedBy();
                if (StringUtils.isNotEmpty(managedBy)) {
                    managedByContainer.setVisibility(View.VISIBLE);
                    managedByValue.setText(managedBy);
                } else {
                    managedByContainer.setVisibility(View.GONE);
                }
                String managementFee = partitionData.getManagementFee();
                if (StringUtils.isNotEmpty(managementFee)) {
                    managementFeeContainer.setVisibility(View.VISIBLE);
                    managementFeeValue.setText(managementFee);
                } else {
                    managementFeeContainer.setVisibility(View.GONE);
                }
                String riskScore = partitionData.getRiskScore();
                if (StringUtils.isNotEmpty(riskScore)) {
                    riskScoreContainer.setVisibility(View.VISIBLE);
                    riskScoreValue.setText(riskScore);
                } else {
                    riskScoreContainer.setVisibility(View.GONE);
                }
                String positionsCount = partitionData.getPositionsCount();
                if (StringUtils.isNotEmpty(positionsCount)) {
                    positionsCountContainer.setVisibility(View.VISIBLE);
                    positionsCountValue.setText(positionsCount);
                } else {
                    positionsCountContainer.setVisibility(View.GONE);
                }

                // setVisibleOrGone already hides the container when the value is empty, so the
                // text is set only when it is present.
                boolean hasLastRebalance = StringUtils.isNotEmpty(partitionData.getLastRebalance());
                UiUtil.setVisibleOrGone(lastRebalanceContainer, hasLastRebalance);
                if (hasLastRebalance) {
                    lastRebalanceValue.setText(partitionData.getLastRebalance());
                } else {
                    lastRebalanceContainer.setVisibility(View.GONE);
                }
            } else {
                logoView.setVisibility(View.GONE);
                positionsCountContainer.setVisibility(View.GONE);
                lastRebalanceContainer.setVisibility(View.GONE);
                managedByContainer.setVisibility(View.GONE);
                managementFeeContainer.setVisibility(View.GONE);
                riskScoreContainer.setVisibility(View.GONE);
            }

            // The daily PnL and market value only toggle their containers; their text is not set
            // in this method.
            boolean hasDpnl = StringUtils.isNotEmpty(dpnl);
            UiUtil.setVisibleOrGone(dpnlContainer, hasDpnl);

            boolean hasMarketValue = StringUtils.isNotEmpty(mv);
            UiUtil.setVisibleOrGone(marketValueContainer, hasMarketValue);

            boolean hasUpnl = StringUtils.isNotEmpty(upnl);
            UiUtil.setVisibleOrGone(upnlContainer, hasUpnl);
            if (hasUpnl) {
                upnlValue.setText(upnl);
                // The text color comes from the value string itself through getColorByString, and
                // the same is done for the percentage below.
                int color = BaseUIUtil.getColorByString(upnl, getContext());
                upnlValue.setTextColor(color);
            }
            boolean hasUpnlPct = StringUtils.isNotEmpty(upnlPct);
            UiUtil.setVisibleOrGone(upnlPctContainer, hasUpnlPct);
            if (hasUpnlPct) {
                upnlPctValue.setText(upnlPct);
                int color = BaseUIUtil.getColorByString(upnlPct, getContext());
                upnlPctValue.setTextColor(color);
            }

            // When component positions are visible, the button shows
            // IMPACT_SHOW_COMPONENT_POSITIONS and both header containers are hidden. Otherwise it
            // shows IMPACT_HIDE_COMPONENT_POSITIONS and both containers are visible.
            boolean componentPositionsVisible = model.isComponentPositionsVisible();
            loadPositionsButton.setText(componentPositionsVisible ? R.string.IMPACT_SHOW_COMPONENT_POSITIONS : R.string.IMPACT_HIDE_COMPONENT_POSITIONS);

            BaseUIUtil.setVisibleOrGone(scrollableHeaderContainer, !componentPositionsVisible);
            BaseUIUtil.setVisibleOrGone(fixedHeaderContainer, !componentPositionsVisible);
        }

        public final void onManageClick(View v) {
            // Needs bindRow to have run, since the model id comes from currentRow.
            IaSimulation.openSimulation(currentRow.modelId());
        }

        public final void onLoadPositionsClick(View view) {
            loadPositions();
        }

        /**
         * Callback passed to loadLogo in bindRow; a null bitmap hides the logo view, and any other
         * bitmap is shown.
         */
        public final void showLogo(Bitmap logoBitmap) {
            if (logoBitmap != null) {
                logoView.setImageBitmap(logoBitmap);
                logoView.setVisibility(View.VISIBLE);
            } else {
                logoView.setVisibility(View.GONE);
            }
        }

        /**
         * Requests positions from the subscription, then tells its table model that items were
         * added. SummaryRowHolder extends this to re-bind its own row afterwards.
         */
        public void loadPositions() {
            ImpactPartitionSubscription model = getSubscription();
            model.requestPositions();
            CymeRexTableModel table = model.getTableModel();
            table.notifyItemsAdded();
        }

        @Override
        public void bindPosition(int pos, ColumnItem row) {
            // The position is stored before super runs, so it is already set when a loadPositions
            // override reads it.
            rowPosition = pos;
            super.bindPosition(pos, row);
        }

        @Override
        public void setSelectedState(boolean isSelected) {
            // Selection shows only while component positions are not visible. For example,
            // isSelected true with positions visible passes false.
            super.setSelectedState(!getSubscription().isComponentPositionsVisible() && isSelected);
        }

        /**
         * Headers never expand on tap; whether a header takes up space is decided by the partition
         * match in bindRow.
         */
        @Override
        public boolean isExpandable() {
            return false;
        }

        /**
         * A header whose subsection id differs from partitionId gets zero height and returns null
         * without binding. The matching header wraps its content and binds through super.
         */
        @Override
        public View bindRow(CymeRexRow row, CymeRexRowType subsectionRowType) {
            // only the header of the shown partition takes up space
            boolean expand = StringUtils.isEqual(row.getSubsection().getId(), partitionId);

            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expand ? ViewGroup.LayoutParams.WRAP_CONTENT : 0));

            return expand ? super.bindRow(row, subsectionRowType) : null;
        }
    }

    /**
     * Logo download events are forwarded to onPartitionDataChanged, which ignores both arguments.
     */
    public final BaseRemoteFileDownloader.DownloadListener2 modelListener = (ImageUrl, logoFile) -> onPartitionDataChanged(ImageUrl, logoFile);

    public final void onPartitionDataChanged(final String ImageUrl, final String logoFile) {
        // Every download event re-binds all rows of the adapter returned by createAdapter().
        RecyclerView.Adapter<?> adapter = createAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public BaseCymeRexFragment.PartitionAdapter createPartitionAdapter(CymeRexTableModel tableModel) {
        // The fragment is both the enclosing instance of the adapter's inner superclass and its
        // parent.
        return new PartitionRowAdapter(this, this, tableModel);
    }

    @Override
    public ImpactPartitionSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // args[0] must be a CymeRexTableModel. Any other type fails the cast, and an
        // empty args array fails the index.
        return new ImpactPartitionSubscription((CymeRexTableModel) args[0], subscriptionKey);
    }

    /**
     * Layout that PartitionRowAdapter uses for the section rows of view type 10.
     */
    public int getRowLayoutId() {
        return R.layout.partition_portfolio_ro_partition_row;
    }

    /**
     * Re-binds every row of the adapter returned by createAdapter(), when there is one.
     */
    public void refreshAdapter() {
        RecyclerView.Adapter<?> adapter = createAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getSubscriptionName() {
        return "ReadOnlyPartitionFragment";
    }
}
