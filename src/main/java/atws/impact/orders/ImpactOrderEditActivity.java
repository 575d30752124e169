/*
 * Hosts Impact order entry inside a Navigation Component graph rather than a single main fragment.
 * setContentView finds the nav controller, inflates the graph, picks the start destination from
 * settings and intent extras, and sets the graph with the intent extras as arguments. The fragment
 * shown, reached through getMainFragment or findOrderEditFragment as OrderEntryCallbacks, supplies
 * the ImpactOrderSubscription and receives resume, value, refresh and submit calls. The theme
 * overlay is chosen from the order side, and the back key dismisses an editor sheet, pops the nav
 * stack, or submits.
 */
package atws.impact.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavInflater;
import androidx.navigation.Navigation;

import app.activity.base.OrderEditBaseActivity;
import app.contract.selection.ContractSelectedParcelable;
import app.feedback.FeedbackClickHandler;
import app.impact.ImpactOrderSubscription;
import app.orders.ui.OrderEntryPresets;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.DoubleValueReceiver;
import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.OrderIntentArgs;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.control.AEventSide;
import atws.shared.orders.preview.OrderPreviewUtil;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ThemeUtils;
import atws.shared.persistent.UserPersistentStorage;

import control.AppType;
import control.Record;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import utils.CommonUtils2;

/**
 * Impact activity for order entry with NavigationComponent support.
 */
public class ImpactOrderEditActivity
        extends OrderEditBaseActivity
        implements DoubleValueReceiver {

    /**
     * Style resource id of the last overlay applied by applyImpactTheme, or -1 when none has been
     * applied; compared with the new style so the same overlay is not applied twice.
     */
    public int currentThemeStyle = -1;

    /**
     * Assigned in setContentView; addDestinationListener and onKeyDown use it, so they need
     * setContentView to have run first.
     */
    public NavController navController;

    /**
     * Plain cast that throws ClassCastException for a fragment not implementing
     * OrderEntryCallbacks; findOrderEditFragment only calls it after an isInstance filter.
     */
    public static OrderEntryCallbacks asOrderEditFragment(final Fragment fragment) {
        return (OrderEntryCallbacks) fragment;
    }

    @Override
    public ImpactOrderEditFragment createMainFragment() {
        // Returns null, so the fragments come from the navigation graph instead of this method.
        return null;
    }

    @Override
    public int getMenuResId() {
        return -1;
    }

    @Override
    public String getScreenName() {
        return "Impact-OE";
    }

    @Override
    public String getToolbarTitle() {
        return "Order Entry";
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.impact_order_entry_title;
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.impact_order_entry_nav_host_fragment;
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public boolean isCustomTitleAllowed() {
        return true;
    }

    @Override
    public void onCreateContent(final Bundle savedInstanceState) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        disableHeader();
        super.onCreateContent(savedInstanceState);
        // On a restore, the existing subscription is bound to the recreated main fragment; this is
        // skipped when either one is missing.
        if (savedInstanceState != null) {
            ImpactOrderSubscription subscription = getOrderEditDialog();
            OrderEntryCallbacks f = (OrderEntryCallbacks) getMainFragment();
            if (subscription != null && f != null) {
                subscription.bindActivity(f);
            }
        }
        // keyboard hidden initially, layout resized above it when shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void applyWindowInsets(View view, Insets mergedInsetsTypes, Insets insets, boolean isKeyboardInsets) {
        // The left, right and bottom insets become padding, and the top padding is set to 0. The
        // bottom inset keeps content above the keyboard or navigation bar.
        view.setPadding(
                mergedInsetsTypes.left,
                0,
                mergedInsetsTypes.right,
                mergedInsetsTypes.bottom);
        // The cast result is used without a null check, so this needs a main fragment to be
        // present.
        OrderEntryCallbacks f = (OrderEntryCallbacks) getMainFragment();
        f.onRetrySuccess();
    }

    @Override
    public void onNewIntentHook(final Intent intent) {
        super.onNewIntentHook(intent);
        // The new intent's extras replace the arguments of the fragment returned by getFragment2;
        // nothing happens when there is no main fragment.
        OrderEntryCallbacks orderEditFragment = (OrderEntryCallbacks) getMainFragment();
        if (orderEditFragment != null) {
            Fragment f = orderEditFragment.getFragment2();
            f.setArguments(intent.getExtras());
        }
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public FeedbackClickHandler createMessageHelper() {
        return new FeedbackClickHandler(this) {
            @Override
            public List<View> getClickableViews() {
                View v = ImpactOrderEditActivity.this.findViewById(R.id.impact_feedback_icon);
                return v != null ? Collections.singletonList(v) : Collections.emptyList();
            }
        };
    }

    @Override
    public void onResumeSetup() {
        // Order matters. The fragment is registered and told it resumed before the base resume
        // setup runs, and it gets onResumeSetupDone only after that setup finishes.
        OrderEntryCallbacks f = findOrderEditFragment();
        if (f != null) {
            registerFragment(f.getFragment2());
            f.onActivityResumed();
        }
        super.onResumeSetup();
        if (f != null) {
            f.onResumeSetupDone();
        }
    }

    @Override
    public void setDoubleValue(final double doubleValue) {
        // The value is forwarded to the main fragment and dropped when there is none.
        OrderEntryCallbacks f = (OrderEntryCallbacks) getMainFragment();
        if (f != null) {
            f.setDoubleValue(doubleValue);
        }
    }

    /**
     * Returns the first fragment from getFragmentList that implements OrderEntryCallbacks. It
     * returns null when the list is null or no fragment matches.
     */
    public final OrderEntryCallbacks findOrderEditFragment() {
        Collection<Fragment> fragments = getFragmentList();
        return fragments != null ? fragments.stream()
                .filter(OrderEntryCallbacks.class::isInstance)
                .map(ImpactOrderEditActivity::asOrderEditFragment)
                .findFirst().orElse(null) : null;
    }

    /**
     * Picks the graph's start destination. The default is the complex editor. The shares editor is
     * chosen only when the intent has extras, settings exist, the extras lack the contract details
     * previous-data key, focused entry is the default for the record's key, and a preview can be
     * shown. Example: extras for a record with focused entry enabled and no previous-data key,
     * where canShowPreview returns true, give impact_oe_shares. If canShowPreview returns false,
     * the result stays impact_oe_complex.
     */
    public final int chooseStartDestination() {
        PersistentSettings ps = UserPersistentStorage.getSettings();
        Intent intent = getIntent();
        Bundle previousIntentExtras = intent != null ? intent.getExtras() : null;
        OrderIntentArgs intentData = previousIntentExtras != null ? new OrderEntryPresets(previousIntentExtras) : null;
        int firstDestinationId = R.id.impact_oe_complex; // Default
        if (intentData != null &&
                ps != null &&
                !previousIntentExtras.containsKey("atws.contractdetails.data.previous") &&
                ps.isFocusedOrderEntryByDefault(intentData.getRecord().key())) {
            if (OrderPreviewUtil.canShowPreview(
                    intentData.getEffectiveRecord(),
                    intentData.isOrderClose(),
                    intentData.hasOrderId(),
                    null,
                    intentData.getWebDrivenExtras())) {
                firstDestinationId = R.id.impact_oe_shares;
            }
        }
        return firstDestinationId;
    }

    /**
     * Returns current {@link ImpactOrderSubscription}
     */
    @Override
    public ImpactOrderSubscription getOrderEditDialog() {
        // The fragment's subscription is cast to ImpactOrderSubscription; the result is null when
        // there is no main fragment.
        OrderEntryCallbacks f = (OrderEntryCallbacks) getMainFragment();
        return f != null ? (ImpactOrderSubscription) f.getSubscription() : null;
    }

    public final void onDestinationChanged(NavController controller,
                                      NavDestination destination,
                                      Bundle args) {
        // Only logs the label of the new destination; the controller and arguments are not used.
        getLogger().log(String.format(
                "Destination changed, %s",
                destination.getLabel()));
    }

    /**
     * Needs navController to be set; setContentView calls this after the graph is installed.
     */
    public final void addDestinationListener() {
        navController.addOnDestinationChangedListener(
                (controller, destination, args) -> onDestinationChanged(
                        controller,
                        destination,
                        args));
    }

    /**
     * Opens the focused order editor for the current order edit fragment, adding the given
     * parameters to the intent extras passed to it.
     */
    public void openFocusedEditor(Bundle customParameters) {
        // Acts only when the main fragment is an ImpactOrderEditFragment and a subscription
        // exists; otherwise the call does nothing.
        ImpactOrderSubscription subscription = getOrderEditDialog();
        OrderEntryCallbacks f = (OrderEntryCallbacks) getMainFragment();
        if (f instanceof ImpactOrderEditFragment) {
            BaseOrderEditFragment fragment = (ImpactOrderEditFragment) f;
            if (subscription != null) {
                // Any open bottom-sheet editor is closed before switching to the focused view.
                Oe2EditorBottomSheetDialog.dismissEditor(this);
                PersistentSettings settings = UserPersistentStorage.getSettings();
                if (settings != null) {
                    // Sets the settings flag keyed by the fragment's symbol; this is skipped when
                    // settings are unavailable.
                    settings.setFlag(f.getSymbol(), true);
                }
                // The fragment's current order data is stored in the subscription's order template
                // before the focused view opens.
                subscription.getOrderTemplate2().setParcelable(fragment.buildOrderData());
                Bundle resetBundle = new Bundle();
                saveInstanceStateInt(resetBundle);
                Bundle originalExtra = getIntent().getExtras();
                // Custom parameters are merged into the intent extras and overwrite keys with the
                // same name; a new Bundle is created when the intent had no extras. With null
                // customParameters, the extras pass through as they are, possibly null.
                if (customParameters != null) {
                    if (originalExtra == null) {
                        originalExtra = new Bundle();
                    }
                    originalExtra.putAll(
                            customParameters);
                }
                ImpactFocusedOrderEditFragment.openFocusedView(fragment, originalExtra);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open editor sheet; the default back handling runs only when no
        // sheet was dismissed.
        if (!Oe2EditorBottomSheetDialog.dismissEditor(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // When the base class decides the back key should be consumed, the key is always consumed
        // here. An open editor sheet is dismissed first. Otherwise a previous nav entry is popped.
        // At the graph's root, the main fragment's onSubmit is called. For example, on the shares
        // destination reached from the complex one, back pops to the complex editor. On the start
        // destination with no sheet open, back submits.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                BaseActivity.shouldConsumeBackKey(keyCode, this, this, getNavMenuController())) {
            if (Oe2EditorBottomSheetDialog.dismissEditor(this)) {
                return true;
            } else {
                NavBackStackEntry previousEntry = navController.getPreviousBackStackEntry();
                if (previousEntry != null) {
                    navController.popBackStack();
                } else {
                    OrderEntryCallbacks f = (OrderEntryCallbacks) getMainFragment();
                    if (f != null) {
                        f.onSubmit();
                    }
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void refreshWith(final String value) {
    }

    /**
     * Applies a buy/sell theme overlay only for the globalTrader app type when it is not hsbc, and
     * returns true when a style is applied. The side extra defaults to 'B' and the close flag
     * defaults to false when they are missing.
     */
    public boolean applyImpactTheme(boolean forceUpdate) {
        if (AppType.globalTrader() && !AppType.hsbc()) {
            int newStyle = -1;
            Intent intent = getIntent();
            char orderSide = intent.getCharExtra(
                    "atws.act.contractdetails.orderSide",
                    'B');
            boolean isClosingOrCancel = intent.getBooleanExtra(
                    "atws.act.contractdetails.orderClose",
                    false);
            Record record = ContractSelectedParcelable.requireFromIntent(intent).toRecord();
            AEventSide orderEventSide = AEventSide.side(record.getSide());
            // The record's own side decides the theme when it maps to an AEventSide, unless the
            // intent marks a close or cancel while the record is not closing. A missing record
            // closing value counts as false.
            if (orderEventSide != null && (!isClosingOrCancel ||
                    CommonUtils2.valueOrDefaultBoolean(
                            record.isClosing(),
                            false))) {
                Integer colorsTheme = orderEventSide.impactColorTheme(
                        ThemeUtils.isDarkTheme(this),
                        isClosingOrCancel);
                // A null theme from the side leaves newStyle at -1, so nothing is applied unless
                // forceUpdate is set.
                if (colorsTheme != null) {
                    newStyle = colorsTheme;
                }
            } else if (orderSide == 'S') {
                if (ThemeUtils.isDarkTheme(this)) {
                    newStyle = R.style.ThemeOverlay_Impact_SellThemeOverlay_Dark;
                } else {
                    newStyle = R.style.ThemeOverlay_Impact_SellThemeOverlay_Light;
                }
            }
            // forceUpdate applies the style whether or not it changed. Otherwise a style is
            // applied only when one was found and it differs from currentThemeStyle. Example: with
            // currentThemeStyle already set to the dark sell overlay, a second non-forced call
            // returns false.
            if (forceUpdate || (newStyle != -1 && currentThemeStyle != newStyle)) {
                currentThemeStyle = newStyle;
                getTheme().applyStyle(newStyle, true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // Every base theme change is followed by a forced overlay pass, so the side colors stay on
        // top of the new theme.
        applyImpactTheme(true);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        // The nav host exists only after super.setContentView inflates the layout, so the
        // controller is looked up afterwards.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        final NavInflater inflater = navController.getNavInflater();
        final NavGraph graph = inflater.inflate(R.navigation.impact_focused_order_entry_graph);
        int startDestinationId = chooseStartDestination();
        // The start destination is set on the graph before setGraph, because setGraph navigates to
        // the graph's start destination.
        graph.setStartDestination(startDestinationId);
        navController.setGraph(graph, getIntent().getExtras());
        addDestinationListener();
    }

    /** Refreshes the order entry fragment, when one is attached. */
    public void refreshOrderFragment() {
        // Does nothing when no fragment implementing OrderEntryCallbacks is attached.
        OrderEntryCallbacks f = findOrderEditFragment();
        if (f != null) {
            f.refresh();
        }
    }

    @Override
    public BaseFragmentHost getCurrentMainFragment() {
        // Falls back to the order entry fragment found among the attached fragments when the base
        // class reports no current main fragment.
        BaseFragmentHost callbacks = super.getCurrentMainFragment();
        return callbacks != null ? callbacks : findOrderEditFragment();
    }

}
