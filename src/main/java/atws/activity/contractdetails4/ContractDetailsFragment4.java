/*
 * Builds one contract page in stages. onAttach makes the contract view model from the page
 * arguments, publishes it through a fragment-scoped ViewModel and creates the section logic.
 * createSubscription hands both to the subscription, createContentView binds the views and the
 * price panel, and onViewReady fills the header, top panel, tabs and bottom sheet. Record updates
 * then flow through updateRecordView to the header, price panel and tab fragments, and the tabs
 * are rebuilt when the subscription's tab set changes. Dialogs, dialog actions, bulletins,
 * activity results and privacy refreshes are passed down to the child fragments, and subscription
 * flags set elsewhere are consumed at activity startup.
 */
package atws.activity.contractdetails4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.SubscriptionFactory;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.FixTagChangesSet;
import control.Record;

import java.util.List;

/**
 * One page of the contract details 4 screen: the contract header, the market data panel, the tabs
 * with their sections and the bottom sheet with position and orders. The contract comes from the
 * page arguments; the subscription asks for the market data and portfolio fields of every section
 * and delivers the record here.
 */
public class ContractDetailsFragment4 extends BaseFragment<ContractDetails4Subscription> implements ContractDetails4Fragment,
        atws.activity.contractdetails.ContractDetailsHost {

    /** The screen's loading indicator shows while a started screen loads. */
    @Override
    public void setLoading2(boolean loading) {
        setLoading(loading);
    }

    /**
     * Argument holding the code of the tab to open. It is compared with String.valueOf of each tab
     * descriptor's code and removed after the first setupTabs, so later rebuilds keep the user's
     * tab.
     */
    public static final String PRESELECT_TAB_KEY = "atws.contractdetails4.preSelectTabId";

    /**
     * Created in onAttach from the arguments and shared with the subscription and the top panel
     * and bottom sheet sections; onDestroy detaches this fragment from it.
     */
    private ContractDetails4SectionFragLogic sectionLogic;
    /**
     * The contract of the page, built from the arguments in onAttach; mainRecord, showHeader and
     * the section bundles read its record.
     */
    private atws.activity.contractdetails.ContractDetailsViewModel contractDetails;
    /**
     * Fragment-scoped ViewModel whose live data carries contractDetails; getContractDetailsLog
     * returns it.
     */
    private ContractDetailsViewModel mainModel;
    private View toolbar;
    private TextView symbolView;
    private TextView descriptionView;
    private TextView notificationView;
    private TabLayout tabLayout;
    private ViewPager2 tabsPager;
    private ContractDetails4TabsPagerAdapter tabsAdapter;
    private TabLayoutMediator tabsMediator;
    private ContractDetails4BottomSheetHolder bottomSheetHolder;
    /**
     * Built in createContentView with the current subscription and released in onDestroyView.
     */
    private PricePanelViewModel pricePanel;

    @Override
    public void onAttach(android.content.Context context) {
        // The contract and the logic exist before the base attach, which may already ask for them.
        contractDetails = new atws.activity.contractdetails.ContractDetailsViewModel(requireArguments());
        // Scoped to this fragment; its live data is set to the contract built just above on every
        // attach.
        mainModel = new ViewModelProvider(this).get(ContractDetailsViewModel.class);
        mainModel.getLiveData().setValue(contractDetails);
        sectionLogic = new ContractDetails4SectionFragLogic(getArguments(), this);
        super.onAttach(context);
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // createSubscription below builds it from the section logic and contract made in onAttach.
        getOrCreateSubscription();
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... extraKeyOrdering) {
        return new ContractDetails4Subscription(subscriptionKey, sectionLogic, contractDetails);
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetailsFragment4";
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contract_details_fragment_4, container, false);
        toolbar = view.findViewById(R.id.cd4_header);
        symbolView = view.findViewById(R.id.cd4_symbol);
        descriptionView = view.findViewById(R.id.cd4_description);
        notificationView = view.findViewById(R.id.cd4_notification);
        tabLayout = view.findViewById(R.id.cd4_tabs);
        tabsPager = view.findViewById(R.id.cd4_tabs_pager);
        bottomSheetHolder = new ContractDetails4BottomSheetHolder(view.findViewById(R.id.cd4_bottom_sheet));
        // The saved state goes to the panel so it can restore its own state; the subscription is
        // passed as it exists when the view is created.
        pricePanel = new PricePanelViewModel(view, view.findViewById(R.id.appBarLayout), this, contractDetails, savedInstanceState, getSubscription());
        return view;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws org.json.JSONException {
        super.onViewReady(view, savedInstanceState);
        // The header and top panel start from the record of the arguments; later records arrive
        // through updateRecordView.
        showHeader(contractDetails.getRecord());
        addTopPanel(contractDetails.getRecord());
        setupTabs(false);
        // Order rows picked in the header are forwarded to the bottom sheet through the child
        // fragment manager.
        bottomSheetHolder.setHeader(new OrderRowHeaderHolder(this, row -> bottomSheetHolder.forwardOrderRow(getChildFragmentManager(), row)));
        bottomSheetHolder.addBottomSheetSections(getChildFragmentManager(), sectionLogic);
    }

    @Override
    public void onFragmentShown() {
        // the market data panel opens or stays closed as the user left it; the header follows the app bar again
        pricePanel.restoreExpandState();
    }

    @Override
    public void onFragmentHidden() {
        // Stops following the app bar while hidden; onFragmentShown attaches it again.
        pricePanel.removeOffsetListener();
    }

    private void addTopPanel(Record record) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Sections whose tag is already in the child fragment manager are skipped, so restored
        // children are not added a second time.
        ContractDetails4SectionDescriptor.getTopPanelSections()
                .filter(section -> fm.findFragmentByTag(section.fragmentTag()) == null)
                .forEach(section -> {
                    Fragment fragment = section.createFragment();
                    // Each top panel section gets the MAIN position plus the section logic's
                    // counter and carousel index in its bundle.
                    fragment.setArguments(ContractDetails4SectionDescriptor.prepareFragmentBundle(section, record, contractDetails,
                            ContractDetails4SectionDescriptor.SectionPosition.MAIN, sectionLogic.getCounter(), sectionLogic.getCarouselIndex()));
                    transaction.add(R.id.cd4_top_panel, fragment, section.fragmentTag());
                });
        // Committed synchronously, and only when at least one section was added.
        if (!transaction.isEmpty()) {
            transaction.commitNow();
        }
    }

    /**
     * Builds the tab pages from the subscription's tab list and opens the preselected tab, if the
     * launch asked for one.
     */
    private void setupTabs(boolean refreshCode) {
        // A new adapter on every call; refreshCode is true when the tab set changed (record
        // update, tabs editor) and false on the first build and after a buy or sell change.
        tabsAdapter = new ContractDetails4TabsPagerAdapter(this, contractDetails, refreshCode);
        tabsPager.setAdapter(tabsAdapter);
        // The previous mediator is detached before a new one binds the same TabLayout and pager.
        if (tabsMediator != null) {
            tabsMediator.detach();
        }
        tabsMediator = new TabLayoutMediator(tabLayout, tabsPager, (tab, position) -> tab.setText(tabsAdapter.getPageTitle(position)));
        tabsMediator.attach();
        String preselect = requireArguments().getString(PRESELECT_TAB_KEY);
        if (preselect != null) {
            // The loop does not stop at a match, so the last tab whose code equals the argument
            // becomes current.
            for (int i = 0; i < tabsAdapter.getItemCount(); i++) {
                if (String.valueOf(tabsAdapter.getTabDescriptor(i).code()).equals(preselect)) {
                    tabsPager.setCurrentItem(i, false);
                }
            }
            requireArguments().remove(PRESELECT_TAB_KEY);
        }
    }

    private void showHeader(Record record) {
        // The views are null until createContentView has run, and showHeader can be called from
        // onContractDetails.
        if (symbolView != null) {
            symbolView.setText(record.getSymbol());
        }
        if (descriptionView != null) {
            descriptionView.setText(contractDetails.buildDisplayInfo());
        }
    }

    @Override
    public void updateRecordView(Record record, FixTagChangesSet changes) {
        // Records can arrive while the view is not created or already destroyed; nothing is drawn
        // then.
        if (getView() == null) {
            return;
        }
        showHeader(record);
        // The show mode comes from the record and its market data type.
        pricePanel.updateRecordWithState(record, BaseUIUtil.getMktDataShowModeForRecord(record, record.getMktDataType(), false));
        ContractDetails4Subscription subscription = getSubscription();
        if (subscription != null && subscription.updateFromRecord(record)) {
            // a new account, options or attribute set changes which sections and tabs apply
            subscription.reloadSubscription();
            setupTabs(true);
        }
        // Only direct children that are tab fragments get the record; each passes it to its own
        // sections.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof ContractDetails4TabFragment) {
                ((ContractDetails4TabFragment) child).updateSections(record);
            }
        }
    }

    public void onContractDetails(Record record) {
        showHeader(record);
        // The bottom sheet sections are asked for again now that the details have arrived.
        bottomSheetHolder.addBottomSheetSections(getChildFragmentManager(), sectionLogic);
    }

    /**
     * The debug simulation changed the contract: its data is asked for again.
     */
    public void onContractUpdate(Record record, FixTagChangesSet changes) {
        ContractDetails4Subscription subscription = getSubscription();
        if (subscription != null) {
            // The record is subscribed again before the page redraws from it.
            subscription.subscribeToRecord(record);
        }
        updateRecordView(record, changes);
    }

    public void onBuySellOrderChanged() {
        ContractDetails4Subscription subscription = getSubscription();
        if (subscription != null) {
            // Clearing the flag keeps onActivityStartup from running this change again; the tabs
            // are rebuilt only while a view exists.
            subscription.getBuySellChangedFlag().set(false);
        }
        if (getView() != null) {
            setupTabs(false);
        }
    }

    /**
     * On startup the contract details are asked for once, and the tabs are rebuilt if the tabs
     * editor was closed meanwhile.
     */
    public void onActivityStartup() {
        ContractDetails4Subscription subscription = getSubscription();
        if (subscription == null) {
            return;
        }
        // The record is subscribed only when the subscription is not marked dirty.
        if (!subscription.subscriptionDirty.get()) {
            subscription.subscribeToRecord(contractDetails.getRecord());
        }
        // getAndSet reads and clears the flag in one step, so each editor close triggers one
        // rebuild.
        if (subscription.getTabsEditorFlag().getAndSet(false)) {
            subscription.reloadSubscription();
            setupTabs(true);
        }
        if (subscription.getBuySellChangedFlag().getAndSet(false)) {
            onBuySellOrderChanged();
        }
    }

    @Override
    public Dialog createDialog(int dialogId, Bundle args, Activity activity) {
        // The first tab or bottom sheet section returning a non-null dialog wins.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            // Children that are not BaseFragmentHost are skipped; if none returns a dialog, the
            // base class creates it.
            Dialog dialog = child instanceof BaseFragmentHost ? ((BaseFragmentHost) child).createDialog(dialogId, args, activity) : null;
            if (dialog != null) {
                return dialog;
            }
        }
        return super.createDialog(dialogId, args, activity);
    }

    @Override
    public boolean onDialogAction(int dialogId, Dialog dialog, Bundle args) {
        for (Fragment child : getChildFragmentManager().getFragments()) {
            // The first child that handles the action consumes it; otherwise the base class gets
            // it.
            if (child instanceof BaseFragmentHost && ((BaseFragmentHost) child).onDialogAction(dialogId, dialog, args)) {
                return true;
            }
        }
        return super.onDialogAction(dialogId, dialog, args);
    }

    public List getMenuItems() {
        // The page's menu items come from the shared contract details actions for this fragment.
        return ContractDetailsActions.getPageConfigItems(this);
    }

    public View getNotificationView() {
        return notificationView;
    }

    public View getExtraToolbar() {
        // The tab strip serves as the host's extra toolbar.
        return tabLayout;
    }

    public View getToolbar() {
        return toolbar;
    }

    public void updatePrivacyViews() {
        // Every child implementing ContractDetails4Fragment is handed the current record again so
        // it redraws.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof ContractDetails4Fragment) {
                ((ContractDetails4Fragment) child).onRecordUpdated(contractDetails.getRecord());
            }
        }
    }

    public void forwardBulletins(BulletinsMessageHandler handler) {
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof BaseFragmentHost) {
                ((BaseFragmentHost) child).handleBulletin(handler);
            }
        }
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the dialog methods, every collected child receives the result, not only the
        // first.
        for (Fragment child : ContractDetails4Fragment.collectChildFragments(getChildFragmentManager())) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Record mainRecord() {
        // Null before onAttach has built the contract.
        return contractDetails != null ? contractDetails.getRecord() : null;
    }

    public atws.activity.contractdetails.ContractDetailsViewModel mainContract() {
        return contractDetails;
    }

    public atws.activity.contractdetails.ContractDetailsViewModel getContractDetails() {
        return contractDetails;
    }

    /**
     * The other side of an event contract (yes/no) has its own record; other contracts have none.
     */
    public Record secondaryRecord() {
        Record record = mainRecord();
        if (record == null || !record.isEventContract()) {
            return null;
        }
        // Null when the record's no contract is missing or is the record's own contract; otherwise
        // it is looked up in the Control singleton.
        return record.getNoContract() != null && !record.getNoContract().equals(record.contract())
                ? control.Control.getInstance().getRecord(record.getNoContract()) : null;
    }

    public ContractDetails4TabDescriptor currentTab() {
        // Before the tabs are built, or when there are none, the quote tab is reported.
        if (tabsAdapter == null || tabsPager == null || tabsAdapter.getItemCount() == 0) {
            return ContractDetails4TabDescriptor.quote;
        }
        return tabsAdapter.getTabDescriptor(tabsPager.getCurrentItem());
    }

    @Override
    public ContractDetails4SectionFragLogic getSectionLogic() {
        return sectionLogic;
    }

    @Override
    public SubscriptionFactory getTabConfig() {
        Activity activity = getActivity();
        // Null when the hosting activity is not a SubscriptionFactory.
        return activity instanceof SubscriptionFactory ? (SubscriptionFactory) activity : null;
    }

    @Override
    public ContractDetailsViewModel getContractDetailsLog() {
        return mainModel;
    }

    @Override
    public boolean shouldRefreshOnResume() {
        // Only visible children are asked, and any one of them asking for a refresh is enough.
        for (ContractDetails4Fragment child : ContractDetails4Fragment.findFragments(getChildFragmentManager(), Fragment::isVisible)) {
            if (child.shouldRefreshOnResume()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (pricePanel != null) {
            // The panel is null when no view was ever created.
            pricePanel.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (sectionLogic != null) {
            // The section logic stops referring to this fragment once it is destroyed.
            sectionLogic.detachHost();
        }
        super.onDestroy();
    }
}
