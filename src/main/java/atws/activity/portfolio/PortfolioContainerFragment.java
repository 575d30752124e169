/*
 * Hosts the portfolio pager with its tabs, an account selector panel and a collapsible app bar,
 * and builds the configuration menu for the current page. onViewReady finds the app bar, registers
 * a broadcast observer and creates the account chooser. It also adds a layout listener that calls
 * refreshTabs on every layout pass. refreshTabs rebuilds the views and the navigation menu only
 * when the subscription's reload flag was set, and clears that flag in the same step. The base
 * class's pager and adapter decide menu visibility, bottom-sheet support, tab labels and config
 * items, while the account chooser panel is activated on refresh and deactivated on resume.
 */
package atws.activity.portfolio;

import app.nav.AppFacade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.BaseNavMenu;
import atws.activity.navmenu.DefaultNavMenu;
import atws.activity.portfolio.edit.PortfolioPagesEditActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.OptionalTextBinder;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.BaseUIUtil;
import atws.ui.manageitems.ManageItemsActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kotlin.Unit;

import org.json.JSONException;

import utils.TwsLocalBroadcastObserver;

public class PortfolioContainerFragment extends BasePortfolioContainerFragment<PortfolioContainerFragment.PortfolioContainerSubscription> implements RootContainerActivity.RootContainerFragment, IAccountChooserProvider {

    /**
     * One final instance is returned by createPageChangeCallback, so the base class gets the same
     * callback object on every call.
     */
    public final ViewPager2.OnPageChangeCallback m_pageChangeCallback = new PortfolioPageChangeCallback();
    public AppBarLayout appBarLayout;
    /**
     * Panel holding the account chooser; createAccountChoicer replaces it only when it is null or
     * the container view has changed.
     */
    public AccountChoicerPanel m_accountChoicerController;
    public AccountChoicerView m_accountChoicer;
    /**
     * Container the panel was last added to, compared by identity to detect a new view hierarchy.
     */
    public ViewGroup accountSelectorContainer;


    /**
     * Constant-first equals means a null from ctx.getAutomationId() gives false instead of throwing.
     */
    public static boolean isEditColumnsContext(PageConfigContext ctx) {
        return "EditColumns".equals(ctx.getAutomationId());
    }

    /**
     * Matches the automation id given to the Manage Metrics item built in getMenuItems, so an item
     * the page already supplies is found instead of added twice.
     */
    public static boolean isManageMetricsContext(PageConfigContext ctx) {
        return "ManageMetrics".equals(ctx.getAutomationId());
    }

    /**
     * Matches the "ManageTabs" id of the item created in getMenuItems, so a Manage Tabs entry
     * supplied by the page stops the default one from being added.
     */
    public static boolean isManageTabsContext(PageConfigContext ctx) {
        return "ManageTabs".equals(ctx.getAutomationId());
    }

    @Override
        public AccountChoicerView getAccountChooserView() {
            return m_accountChoicer;
        }

    @Override
    public boolean shouldShowMenu() {
        // When both pager and adapter exist the current page decides; otherwise the menu shows
        // only when extended logging is on.
        final ViewPager2 pager = getViewPager();
        final BasePortfolioContainerFragment.PagerAdapter pagerAdapter = getPagerAdapter();
        return pager != null && pagerAdapter != null ?
                pagerAdapter.isConfigurable(pager.getCurrentItem()) : ConfigStorage.instance.isExtendedLog();
    }

    @Override
    public void onRefreshed() {
        // The controller stays null until createAccountChoicer runs in onViewReady, so a refresh
        // before that skips activation.
        if (m_accountChoicerController != null) {
            m_accountChoicerController.activate();
        }
        super.onRefreshed();
    }

    @Override
    public PortfolioContainerSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        return new PortfolioContainerSubscription(subscriptionKey);
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        final ViewPager2 pager = getViewPager();
        final BasePortfolioContainerFragment.PagerAdapter pagerAdapter = getPagerAdapter();
        if (pager != null && pagerAdapter != null) {
            return pagerAdapter.isConfigMenuEnabled(pager.getCurrentItem());
        } else {
            // The base class default is used when the pager or adapter is not available.
            getLog().warn(".supportsBottomSheetConfigMenu can't determine visibility of bottom sheet. Default value used");
            return super.supportsBottomSheetConfigMenu();
        }
    }

    @Override
    public void onResumeGuarded() {
        // Deactivates the chooser before the base resume work; onRefreshed activates it again.
        if (m_accountChoicerController != null) {
            m_accountChoicerController.deactivate();
        }
        super.onResumeGuarded();
    }

    /** The navigation menu of the activity shows the changed settings. */
    public void refreshNavMenu() {
        atws.activity.base.BaseActivity.refreshNavMenu(getActivity());
    }

    /**
     * Does nothing when there is no top activity; otherwise it opens the manager for the ribbon
     * metrics key and refreshes the nav menu right after starting it.
     */
    public final void openManageMetrics() {
        Activity activity = AppFacade.getTopActivity();
        if (activity != null) {
            ManageItemsActivity.start(activity, "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", true);
            refreshNavMenu();
        }
    }

    @Override
    public void onViewReady(View rootView, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(rootView, savedInstanceState);
        // requireViewById throws if the layout has no appBarLayout, so the portfolio_container
        // layout must contain it.
        appBarLayout = (AppBarLayout) rootView.requireViewById(R.id.appBarLayout);

        // After a state restore while not authorized, the app bar is forced open.
        if (savedInstanceState != null && !Control.getInstance().getAuthStore().isAuthorized()) {
            appBarLayout.setExpanded(true);
        }

        // The observer is tied to the view lifecycle, so the receivers follow the view rather than
        // the fragment; both action strings must match the ones tested in onBroadcastReceived.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Arrays.asList("atws.SCROLL_UP_ACTION", "atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED"),
                this::onBroadcastReceived
        ));
        // Builds the chooser panel inside the account selector container, or reuses it, and keeps
        // the spinner view, which may be null.
        m_accountChoicer = createAccountChoicer();

        // Every layout pass calls refreshTabs, which does real work only when the reload flag is
        // set.
        rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    public final void configureTab(TabLayout.Tab tab, int position) {
        // The custom view is set before the text so the badge lookup below finds new_badge inside
        // it.
        tab.setCustomView(R.layout.tws_tab_item);
        BasePortfolioContainerFragment.PagerAdapter vpa = getPagerAdapter();
        // Without an adapter the tab keeps only the custom layout, with no title, description or
        // badge.
        if (vpa != null) {
            tab.setText(vpa.getPageTitle(position));
            tab.setContentDescription(vpa.getPageDescription(position));
            View customView = tab.getCustomView();
            if (customView != null) {
                BaseUIUtil.setVisibleOrGone(customView.findViewById(R.id.new_badge), vpa.hasNewBadge(position));
            }
        }
    }

    public final Unit onBroadcastReceived(Context context, Intent intent) {
        final String action = intent.getAction();
        // The constant-first equals means a null action matches neither branch, and only Unit is
        // returned.
        if (  "atws.SCROLL_UP_ACTION".equals(action) ) {
            final ViewPager2 pager = getViewPager();
            if (pager != null) {
                Fragment f = getFragmentAt(pager.getCurrentItem() );
                // Native pages expand the bar with animation; web-driven pages expand it without
                // animation, because the second argument is false.
                if (!(f instanceof BaseContainerForWebAppWithAccountSelector) && !(f instanceof WebDrivenFragment)) {
                    appBarLayout.setExpanded(true);
                } else {
                    appBarLayout.setExpanded(true, false);
                }
            }

        } else if ("atws.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED".equals(action)) {
            // A ribbon drop-down toggle expands the bar without animation, whatever the current
            // page is.
            appBarLayout.setExpanded(true, false);
        }
        // Returning Unit satisfies the Kotlin function type that the broadcast observer expects.
        return Unit.INSTANCE;
    }

    public final void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The layout bounds are ignored; any layout change only triggers the tab refresh.
        refreshTabs();
    }

    public final void openPagesEditor() {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.startActivity(PortfolioPagesEditActivity.createIntent(activity));
        }
    }

    public void refreshTabs() {
        // getAndSet(false) reads and clears the flag in one step, so a single set of the flag
        // causes one rebuild even when layout passes repeat.
        if (getSubscription().getReloadFlag().getAndSet(false)) {
            setupViews(requireView());
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                BaseNavMenu navMenuController = baseActivity.getNavMenuController();
                // Without a nav drawer controller, the shared DefaultNavMenu provider is refreshed
                // instead.
                if (navMenuController != null) {
                    navMenuController.refresh();
                } else {
                    DefaultNavMenu.INSTANCE.refreshMenu();
                    getLog().debug(".refreshTabs navigation menu items were not updated. Navigation drawer was not found. Menu items provider refreshed");
                }
            } else {
                getLog().warn(".refreshTabs.onReceive can't update navigation menu. Activity missed");
            }
        }
    }

    @Override
    public List getMenuItems() {
        final ViewPager2 pager = getViewPager();
        final BasePortfolioContainerFragment.PagerAdapter pagerAdapter = getPagerAdapter();
        // The list is built as an optional header with action buttons for the positions fragment,
        // then the current page's config items, then Manage Metrics and Manage Tabs when more than
        // one system page is enabled.
        if (pagerAdapter != null && pager != null) {
            final List<PageConfigContext> configItems = new ArrayList<>();
            final BasePortfolioFragment fragment = getPositionsFragment();
            if (fragment != null) {
                configItems.add(
                        new PageConfigContext(R.layout.portfolio_config_header_item, new PortfolioActionButtons(fragment), "PortfolioConfigHeader")
                );
            }
            // Remaining items are located after config header
            int insertIndex = configItems.size();
            configItems.addAll(pagerAdapter.getConfigMenuItems(pager.getCurrentItem()));

            // With one enabled system page or fewer, neither Manage Tabs nor Manage Metrics is
            // added.
            if (PortfolioPages.systemEnabledPages().count() > 1) {

                // Prepare manage tabs and manage metrics menu items

                // Index of edit columns item
                Optional<PageConfigContext> editColumnsItem = configItems.stream().filter(PortfolioContainerFragment::isEditColumnsContext).findFirst();
                // Example: for [header, A, EditColumns, B] the index is 2, which is not last, so
                // insertIndex becomes 3 and the new entries go before B; if EditColumns were last,
                // insertIndex becomes -1 and the entries are appended.
                if (editColumnsItem.isPresent()) {
                    int index = configItems.indexOf(editColumnsItem.get());
                    // Insert after "Edit columns" unless it is the last item
                    if (index < configItems.size() - 1) {
                        insertIndex = index + 1;
                    } else {
                        insertIndex = -1;
                    }
                }

                Optional<PageConfigContext> manageMetricsOptional = configItems.stream().filter(PortfolioContainerFragment::isManageMetricsContext).findFirst();
                // A default Manage Metrics item is built even when the page supplies one, but
                // hasTotals below is false in that case, so the default is never inserted.
                PageConfigContext manageMetricsContext = manageMetricsOptional.orElse(new PageConfigContext(R.string.RIBBON_MANAGE_METRICS,
                                                                                                            PageConfigContext.PageConfigType.ACTION,
                                                                                                            () -> openManageMetrics(),
                                                                                                            null,
                                                                                                            "ManageMetrics",
                                                                                                            R.drawable.ic_settings));
                // Boolean.TRUE.equals treats a null visibility as false; Manage Metrics is added
                // only when totals are visible and the page did not supply its own item.
                boolean hasTotals = Boolean.TRUE.equals(PortfolioTotalsManager.INSTANCE.isVisible()) && !manageMetricsOptional.isPresent();

                Optional<PageConfigContext> manageTabsOptional = configItems.stream().filter(PortfolioContainerFragment::isManageTabsContext).findFirst();

                PageConfigContext manageTabContext;
                // A Manage Tabs item is created and placed only when the page's items lack one.
                if (!manageTabsOptional.isPresent()) {
                    manageTabContext = new PageConfigContext(R.string.MANAGE_TABS,
                                                             PageConfigContext.PageConfigType.ACTION,
                                                             () -> openPagesEditor(),
                                                             null,
                                                             "ManageTabs",
                                                             R.drawable.ic_manage_tabs);
                    if (insertIndex > -1) {
                        if (hasTotals) {
                            configItems.add(insertIndex, manageMetricsContext);
                        }
                        // Manage Tabs goes right after Manage Metrics when that was inserted,
                        // otherwise at insertIndex itself.
                        configItems.add(hasTotals ? insertIndex + 1 : insertIndex, manageTabContext);
                    } else {
                        // insertIndex -1 means Edit columns was the last item, so the entries are
                        // appended at the end in the same order.
                        if (hasTotals) {
                            configItems.add(manageMetricsContext);
                        }
                        configItems.add(manageTabContext);
                    }

                } else if (hasTotals) {
                    // "Manage Tabs" item is present, put "Manage Metrics" next to it.
                    configItems.add(Math.max(0, configItems.indexOf(manageTabsOptional.get())), manageMetricsContext);
                }

            }

            return configItems;
        } else {
            getLog().warn(".configItemsList can't build list of items. pager: " + pager + " pagerAdapter: " + pagerAdapter);
            // A new empty list is returned when the pager or adapter is missing, so callers get no
            // menu entries.
            return new ArrayList<>();
        }
    }

    public AccountChoicerView createAccountChoicer() {
        ViewGroup container = (ViewGroup)requireViewById(R.id.account_selector_container);
        // The panel is created and attached once per view; later calls on the same view only
        // repeat the acc_spinner lookup.
        if (m_accountChoicerController == null || container != accountSelectorContainer) {
            // The previous panel is deactivated before a new one replaces it.
            if (m_accountChoicerController != null) {
                m_accountChoicerController.deactivate();
            }
            m_accountChoicerController = AccountChoicerPanel.createDefault(requireContext());
            // The new panel starts as not selectable.
            m_accountChoicerController.setSelectable(false);
            m_accountChoicerController.addTo(container);
        }
        accountSelectorContainer = container;
        // Looked up after the panel is added; a missing view or one that is not an
        // AccountChoicerView gives null, which getAccountChooserView then returns.
        final View accountChoicer = findViewById(R.id.acc_spinner);
        return accountChoicer instanceof AccountChoicerView ? (AccountChoicerView) accountChoicer : null;
    }

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeCallback() {
        return m_pageChangeCallback;
    }

    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabConfigurationStrategy() {
        // The method reference hands configureTab to TabLayoutMediator for each tab position.
        return this::configureTab;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.portfolio_container;
    }

    @Override
    public String getScreenName() {
        return "PortfolioContainerFragment";
    }

    public class PortfolioPageChangeCallback extends BasePortfolioContainerFragment.PageChangeListener {
        @Override
        public List getRequiredPages() {
            // Positions and options are the pages this page-change listener reports as required.
            return List.of(PortfolioPages.POSITIONS, PortfolioPages.OPTIONS);
        }
    }

    public static class PortfolioContainerSubscription extends BasePortfolioContainerFragment.PortfolioSubscription {

        public PortfolioContainerSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        public String getScreenName() {
            return "PortfolioContainerSubscription";
        }

        @Override
        public List getTabPages() {
            // Orders is the only tab page this subscription reports.
            return List.of(PortfolioPages.ORDERS);
        }

        @Override
        public void setTabTitle(PortfolioPages page, TabLayout.Tab tab, String counter) {
            View customView = tab.getCustomView();
            if (customView != null) {
                // requireViewById throws if the custom tab layout has no counter view.
                final TextView counterView = (TextView) customView.requireViewById(R.id.counter);
                // The binder is cached in the counter view's tag, so each tab view reuses one
                // binder across updates.
                OptionalTextBinder textBinder = (OptionalTextBinder) counterView.getTag();
                if (textBinder == null) {
                    textBinder = new OptionalTextBinder(counterView);
                }
                textBinder.setTextOrHide(BaseUIUtil.formatBadgeCount(counter));
                // The tag is written back after binding so that a newly created binder is found on
                // the next update.
                counterView.setTag(textBinder);
            }
        }
    }

    @Override
    public void setAccountChooserVisible(boolean visible) {
        // Acts on the container recorded by createAccountChoicer rather than on a new lookup.
        BaseUIUtil.setVisibleOrGone(accountSelectorContainer, visible);
    }
}
