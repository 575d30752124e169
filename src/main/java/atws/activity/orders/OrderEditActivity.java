/*
 * Hosts the order entry and edit screen around an OrderEditFragment built from the launching
 * intent's extras. When the chart trader flag is enabled, the content is wrapped in a sliding
 * layout with a chart trader panel on the right, and the stored panel views steer how window
 * insets are padded. The back key and the toolbar's navigation button both close an open sliding
 * panel first and otherwise submit the order. Most host callbacks, such as numeric input, posted
 * runnables and menu items, are forwarded to the main fragment.
 */
package atws.activity.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import atws.activity.base.BaseActivity;
import atws.activity.main.MainScreenHost;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.orders.OrderEditHost;
import atws.shared.chart.ChartDebug;
import atws.shared.options.OptionsUtils;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.IntentUtils;

import app.activity.base.OrderEditBaseActivity;
import app.activity.base.OrderSubscriptionController;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import app.nav.AppFacade;

import utils.CommonUtils2;

public class OrderEditActivity extends OrderEditBaseActivity implements MainScreenHost, ConfigMenuSupport, OrderEditHost {

    public View slidingPanel;
    public View rightSlidingContentRoot;

    /**
     * The container type is set before super builds the content; after a restore, the subscription
     * controller is reattached to the recreated fragment.
     */
    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(savedInstanceState);
        if (savedInstanceState != null) {
            OrderSubscriptionController c = getOrderSubscriptionController();
            OrderEditFragment fragment = (OrderEditFragment) getMainFragment();
            if (c != null && fragment != null) {
                c.attachFragment(fragment);
            }
        }
        // The keyboard starts hidden, and the window resizes rather than pans when the keyboard
        // opens.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void applyWindowInsets(View rootView, Insets systemInsets, Insets imeInsets, boolean areKeyboardInsetsFitted) {
        final Insets systemBarInsets;
        if (areKeyboardInsetsFitted) {
            // With keyboard insets fitted, each side uses the larger of the system-bar and
            // keyboard inset.
            systemBarInsets = Insets.max(systemInsets, imeInsets);
        } else {
            systemBarInsets = systemInsets;
        }

        // Only the sliding layout's top padding follows the status bar inset; its other paddings
        // stay unchanged.
        if (slidingPanel != null) {
            slidingPanel.setPadding(
                slidingPanel.getPaddingLeft(),
                systemBarInsets.top,
                slidingPanel.getPaddingRight(),
                slidingPanel.getPaddingBottom()
            );
        }
        // When the sliding layout exists, the remaining insets go only to the right content root
        // instead of the whole view.
        View partialRootView = rightSlidingContentRoot != null
            ? rightSlidingContentRoot
            : rootView;
        super.applyWindowInsets(partialRootView, systemInsets, imeInsets, areKeyboardInsetsFitted);
    }

    @Override
    public boolean shouldInsertFragments() {
        return false;
    }

    @Override
    public void onNewIntentHook(Intent intent) {
        // Extras from the new intent replace the content fragment's arguments.
        super.onNewIntentHook(intent);
        ((OrderEditFragment) getMainFragment()).getContentFragment().setArguments(intent.getExtras());
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public int getJaltaVioListId() {
        return atws.app.R.id.live_orders_list;
    }

    @Override
    public void setDoubleValue(double val) {
        OrderEditFragment f = (OrderEditFragment) getMainFragment();
        if (f != null) {
            f.setDoubleValue(val);
        }
    }

    @Override
    public View wrapWithDelegate(View view) {
        // The sliding wrapper goes inside the base class wrapper, so the base wrapping applies to
        // the whole sliding layout.
        return super.wrapWithDelegate(wrapWithSlidingPanel(view));
    }

    @Override
    public void refreshWith(String newConid) {
        // The contract switch runs through the fragment's post2 instead of immediately.
        final String conid = newConid;
        ((OrderEditFragment) getMainFragment()).post2(new Runnable() {
            @Override
            public void run() {
                openSelectContract(conid);
            }
        });
    }

    @Override
    public OrderEditFragment createMainFragment() {
        // The fragment class is obtained from getAlertsManager() and created through its
        // no-argument constructor; any failure is logged and the method returns null.
        OrderEditFragment fragment = null;
        try {
            fragment = (OrderEditFragment) AppFacade.instance().getAlertsManager().getDeclaredConstructor().newInstance();
            fragment.setArguments(getIntent().getExtras());
        } catch (Exception ex) {
            getLogger().logException(ex);
        }
        return fragment;
    }

    @Override
    public int getHeaderLayoutRes() {
        return atws.app.R.layout.order_entry_title;
    }

    public OrderSubscriptionController getOrderSubscriptionController() {
        return ((OrderEditFragment) getMainFragment()).getSubscription();
    }

    @Override
    public List getMenuItems() {
        // Falls back to an empty list when there is no fragment or it returns no items.
        List items = getMainFragment() != null ? ((OrderEditFragment) getMainFragment()).getMenuItems() : null;
        return items != null ? items : new ArrayList<>();
    }

    /**
     * Starts a new order edit for the given conid in single-selection mode.
     */
    public final void openSelectContract(String conid) {
        // only buy or sell is kept as the side, anything else falls back to buy
        char orderSide = getOrderSide();
        if (orderSide != 'B' && orderSide != 'S') orderSide = 'B';
        startActivity(IntentUtils.createOrderEditIntent(this, orderSide, conid, true, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
    }

    public final void onNavigationClicked(View v) {
        // Runs the same path as a hardware back press, with a null event.
        onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    public void closeOrderEdit() {
        OrderEditFragment f = (OrderEditFragment) getMainFragment();
        f.closeEditor();
    }

    @Override
    public void post2(Runnable r) {
        ((OrderEditFragment) getMainFragment()).post2(r);
    }

    /**
     * Fills slidingPanel and rightSlidingContentRoot only when the chart trader is enabled;
     * otherwise both stay null and the original view is returned unwrapped.
     */
    public final View wrapWithSlidingPanel(View originalView) {
        if (Control.getInstance().getAuthStore().isChartTraderEnabled()) {
            View view = getLayoutInflater().inflate(atws.app.R.layout.right_sliding_panel, null);
            FrameLayout mainPanel = view.findViewById(atws.app.R.id.sliding_main);
            mainPanel.addView(originalView);

            View rightPanel = getLayoutInflater().inflate(atws.app.R.layout.chart_trader, null);
            FrameLayout rightPanelContainer = view.findViewById(atws.app.R.id.sliding_right);
            rightPanelContainer.addView(rightPanel);

            this.rightSlidingContentRoot = view.findViewById(atws.app.R.id.right_sliding_content_root);
            this.slidingPanel = view.findViewById(atws.app.R.id.sliding_panel);
            return view;
        } else return originalView;
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A chart price select fragment is handed to the fragment in fragment_holder.
        if (fragment instanceof ChartPriceSelectFragment) {
            Fragment mainFragment = getSupportFragmentManager().findFragmentById(atws.app.R.id.fragment_holder);
            if (mainFragment != null) {
                ((OrderEditFragment) mainFragment).attachChartPriceSelect((ChartPriceSelectFragment) fragment);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A consumed back press either closes an open sliding panel or, if none is open, submits
        // the order; both cases return true.
        if (keyCode == KeyEvent.KEYCODE_BACK && BaseActivity.shouldConsumeBackKey(keyCode, this, this, getNavMenuController())) {
            SlidingPaneLayout slidingPanel = ((OrderEditFragment) getMainFragment()).getSlidingPanel();
            if (slidingPanel != null) {
                boolean isOpen = slidingPanel.isOpen();
                if (ChartDebug.isLogEnabled()) {
                    CommonUtils2.log("slidingPanel.isOpen=" + isOpen);
                }
                if (isOpen) {
                    ((OrderEditFragment) getMainFragment()).closeSlidingPanel();
                    return true;
                }
            }
            ((OrderEditFragment) getMainFragment()).submitOrder();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    public void attachNavClick() {
        getToolbar().getNavigationView().setOnClickListener(this::onNavigationClicked);
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        // Handles this screen's request codes before passing the result on to super.
        if (requestCode == ActivityRequestCodes.showDialogRequest) {
            showDialog(139);
        } else if (requestCode == ActivityRequestCodes.restartRequest) {
            ((OrderEditFragment) getMainFragment()).restartActivityWhenReady();
        }
        super.onActivityResultGuarded2(requestCode, resultCode, data);
    }

    @Override
    public String loggerName() {
        return "OrderEditActivity";
    }
}
