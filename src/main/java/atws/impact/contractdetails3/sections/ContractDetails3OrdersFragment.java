/*
 * Shows a contract's orders as a contract-details section and reports order counts to its parent
 * through a BottomSheetToHeaderViewModel shared via the parent fragment. createContentView builds
 * the wrapped section view once, starts the order subscription, finds the title and content views,
 * and fetches the view model that onOrdersUpdated and updateVisibility rely on. While resumed,
 * ordersChangedListener is attached to the orders model. Each change publishes a CountSummary and
 * re-evaluates visibility, as does each change of the title mode. A single order with a single
 * account hides the list and hands that order to the view model as extra data.
 */
package atws.impact.contractdetails3.sections;

import org.json.JSONException;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import app.base3.BaseOrderRow;
import app.contractdetails.ContractDetailsOrderSubscription;
import app.contractdetails.ContractDetailsSection;
import app.contractdetails.view.ContractDetailsView;
import app.quoteinfo.ui.CompactOrderRowTable;

import atws.activity.contractdetails.BottomSheetToHeaderViewModel;
import atws.activity.contractdetails.ContractDetailsFilteredTable;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.app.R;
import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;

import contractdetails.bottomsheet.OrderRowHolder;
import contractdetails.bottomsheet.SectionArguments;

import control.Control;
import control.Record;

import jaltavio.JaltaVioFragmentBase;
import jaltavio.OrdersTableRow;

/**
 * Orders list shown as a contract-details section. It keeps its own sectionHolder and getSectionConfig()
 * because it extends the orders base, not BaseContractDetailsFragment.
 */
public class ContractDetails3OrdersFragment extends BaseContractDetailsOrdersFragment implements ContractDetailsSection {

    public BottomSheetToHeaderViewModel viewModel = null;
    public View titleView = null;
    public View sectionContentView = null;
    public SectionArguments sectionHolder;
    // Publishes the order counts to the header whenever the orders model changes
    public final Runnable ordersChangedListener = this::onOrdersUpdated;


    private void onOrdersUpdated() {
        // Nothing is published until setRecord has supplied the contract record.
        Record jaltaVioRecord = contractRecord;
        if (jaltaVioRecord == null) {
            getLog().warning("m_extraListener can't process event. Record is null");
            return;
        }
        OrdersTableRow ordersTable = getOrCreateSubscription().getOrdersModel();
        // Recurring investments for this contract are added to both the total and the cancelled
        // count: 3 counted orders, 1 filled, 0 cancelled and 2 recurring investments give
        // CountSummary(5, 1, 2).
        int rinCount = RecurringInvestmentManager.getInstance()
                .findByConidForAccount(jaltaVioRecord.getContract().getConid())
                .size();
        viewModel.getOrderCountData().setValue(
                new BottomSheetToHeaderViewModel.CountSummary(
                        RecordUiUtils.countOrders(ordersTable) + rinCount,
                        RecordUiUtils.countFilledOrders(ordersTable),
                        RecordUiUtils.countCancelledOrders(ordersTable) + rinCount
                ));
        updateVisibility();
    }

    @Override
    public int getLayoutResId() {
        ContractDetails3Section sectionData = getSectionConfig();
        // Uses the same Integer.MIN_VALUE fallback as the other sections when no config has been
        // parsed yet.
        int resId = Integer.MIN_VALUE;
        if (sectionData != null) {
            resId = sectionData.getLayoutResId();
        } else {
            getLog().warning(".getLayout section descriptor is null");
        }
        return resId;
    }

    @Override
    public ContractDetailsOrderSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... orderFilters) {
        // The subscription cannot be built without arguments, because the view model reads them;
        // contractRecord may still be null here if setRecord has not run yet.
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("Fragment has no arguments");
        }
        ContractDetailsViewModel viewModel = new ContractDetailsViewModel(arguments);
        return new ContractDetailsOrderSubscription(subscriptionKey, contractRecord, viewModel);
    }

    @Override
    public String getSsoParams() {
        return getSectionConfig() != null ? getSectionConfig().getCodeName() : null;
    }

    @Override
    public void setDataSource(ContractDetailsView contractDetailsModel) {}

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        // Removing first keeps a single observer when the view becomes ready again on the same
        // fragment.
        viewModel.getTitleMode().removeObservers(this);
        viewModel.getTitleMode().observe(this, this::onViewModelChanged);
    }

    @Override
    public CompactOrderRowTable createTable(JaltaVioFragmentBase jaltaVioFragment) {
        return new ContractDetailsFilteredTable(getActivity(), jaltaVioFragment, this,
                new OrdersRowAdapter(jaltaVioFragment),
                R.layout.impact_hsbc_order_row);
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        OrdersTableRow ordersModel = getOrCreateSubscription().getOrdersModel();
        // Detached after each refresh; onResumeGuarded attaches it again on the next resume.
        ordersModel.removeListener(ordersChangedListener);
    }

    @Override
    public void onResumeGuarded() {
        OrdersTableRow ordersModel = getOrCreateSubscription().getOrdersModel();
        ordersModel.addListener(ordersChangedListener);
        super.onResumeGuarded();
    }

    public final void updateVisibility() {
        // Expects a count summary to have been published already, since getValue() is read without
        // a null check.
        if (viewModel.isOrdersMode()) {
            BaseUIUtil.setVisible(titleView, false);
            // True only for the single-order case: one counted order and one account hide the
            // list, while two orders keep it shown.
            boolean sectionVisible = viewModel.getOrderCountData().getValue().getOrdersCount() == 1
                    && Control.getInstance().getAllocationHolder().hasSingleAccount();
            BaseUIUtil.setVisible(sectionContentView, !sectionVisible);

            // The count includes recurring investments, so the orders list can still be empty
            // here, and then no order is pushed.
            if (sectionVisible && !getOrCreateSubscription().getOrdersModel().getOrders().isEmpty()) {
                BaseOrderRow order = (BaseOrderRow) getOrCreateSubscription().getOrdersModel().getOrders().get(0);
                viewModel.getExtraData().setValue(order);
            }

        } else {
            BaseUIUtil.setVisible(titleView, true);
            BaseUIUtil.setVisible(sectionContentView, true);
        }
    }

    public final void onViewModelChanged(Object o) {
        updateVisibility();
    }

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        sectionHolder = new SectionArguments(getArguments());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The section view is built only once per fragment instance; later calls only refresh
        // viewModel and return the cached view.
        if (contentView == null) {
            contentView = inflater.inflate(getLayoutResId(), container, false);
            View wrapperView;
            ViewGroup contentHolder = null;

            if (container != null) {
                wrapperView = ContractDetailsSection.createSectionWrapper(getSectionConfig(), inflater, container);
                if (wrapperView != null) {
                    contentHolder = wrapperView.findViewById(R.id.cd_section);
                }
            } else {
                getLog().warning(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
                wrapperView = null;
            }
            View contentView = inflater.inflate(getLayoutResId(), contentHolder != null ? contentHolder : container, false);
            if (contentHolder != null) {
                contentHolder.addView(contentView);
            }

            // contentView ends up holding the wrapper when there is one, so the title and content
            // lookups below search the whole section.
            this.contentView = wrapperView != null ? wrapperView : contentView;
            // The section binding is applied to the inner content view, not to the wrapper.
            ContractDetailsSection.bindSectionView(contentView, getSectionConfig());

            getOrCreateSubscription();

            titleView = this.contentView.findViewById(R.id.section_title);
            sectionContentView = this.contentView.findViewById(R.id.section_content);
        }
        // Scoped to the parent fragment, so the parent and sibling sections share this instance;
        // requireParentFragment throws if this fragment is not nested.
        viewModel = new ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel.class);
        return this.contentView;
    }

    @Override
    public String loggerName() {
        return "ContractDetails3OrdersFragment";
    }

    /**
     * Single table column whose cells are OrderRowHolder rows tied to the fragment passed in.
     */
    public static class OrdersRowAdapter extends TableColumn {

        public final JaltaVioFragmentBase contractRecord;

        public OrdersRowAdapter(JaltaVioFragmentBase contractRecord) {
            super(100, 3, -1, new String[]{""});
            this.contractRecord = contractRecord;
        }

        @Override
        public ColumnRenderer createCell(View v) {
            return new OrderRowHolder(v, true, contractRecord, null, true);
        }
    }

    @Override
    public ContractDetails3Section getSectionConfig() {
        return sectionHolder != null ? sectionHolder.getSection() : null;
    }
}
