/*
 * Drives a buy or sell order-entry screen through an AlraFenOrderEntryView presenter built from
 * the launching intent. onCreateContent creates the presenter, derives the side's theme colors
 * from its order side, and binds the subscription. getSubscription4 creates that subscription
 * lazily from the presenter's security type, conidExchange, tool id, side, record flag, record and
 * order rules, or reuses the current one. Record updates, refreshes, permission results and submit
 * actions are forwarded to the presenter, and m_changedByUser is carried across state bundles
 * under "changed_by_user". On landscape screens narrower than the tablet width, window insets pad
 * the top panel, collapse the price panel and scroll the focused view into place.
 */
package atws.activity.alrafen;

import app.alrafen.AlraFenBaseActivity;
import app.alrafen.AlraFenOrderBase;
import app.alrafen.AlraFenOrderEntrySubscription;
import app.alrafen.AlraFenOrderEntryView;
import app.fenvenia.ActivityHost;
import app.fenvenia.AlraFenSubscriptionLogic;
import app.contracts.ContractDescription2;
import app.contracts.SecurityType;
import app.logging.StringUtils;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderSubscription;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder;
import atws.shared.transactionhistory.TransactionHistoryMode;
import atws.shared.transactionhistory.TransactionHistoryPageType;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FocusScrollHelper;
import atws.shared.util.ScreenMetrics;

import com.google.android.material.tabs.TabLayout;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import resources.StringResources;
import utils.PrivacyModeSnackbar;

/**
 * Order entry activity.
 */
public class AlraFenOrderEntryActivity extends AlraFenBaseActivity implements ActivityHost, AlraFenSubscriptionLogic.SubscriptionProvider, ConfigMenuSupport {
    public AlraFenOrderEntrySubscription m_subscription;
    public AlraFenOrderBase m_presenter;
    public int m_containerFocusColor;
    /**
     * This and m_topPanel are looked up with requireViewById at the end of onCreateContent, and
     * applyWindowInsets uses both.
     */
    public TwsCollapsingLayout m_collapsingLayout2;
    public View m_topPanel;
    /**
     * Written by setLoading, saved under "changed_by_user" in onSaveStateHook and restored with a
     * default of false.
     */
    public boolean m_changedByUser = false;

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_order_editor);
        new PrivacyModeSnackbar().showInActivity(this, findViewById(R.id.container));

        m_presenter = new AlraFenOrderEntryView(this, getIntent());
        // getSide reads from the presenter, so the presenter has to be constructed before this
        // line.
        boolean isSideBuy = getSide() == 'B';

        int backgroundColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ? R.attr.colorBuy : R.attr.colorSell);
        int containerColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ? R.attr.colorBuyContainer : R.attr.colorSellContainer);
        int titleColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ? R.attr.colorOnBuy : R.attr.colorOnSell);
        int onContainerColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ? R.attr.colorOnBuyContainer : R.attr.colorOnSellContainer);
        m_containerFocusColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ? R.attr.colorBuyContainerFocus : R.attr.colorSellContainerFocus);
        // Triggers the lazy creation in getSubscription4, which reads several presenter values, so
        // it comes after the presenter is built.
        m_presenter.bindSubscription(getSubscription4());

        String title = StringResources.getString(isSideBuy ? R.string.BUY_ORDER : R.string.SELL_ORDER);

        TwsToolbar toolbar = getToolbar();
        // Without a toolbar, the title, colors and navigation listener are skipped; the tabs below
        // are still themed.
        if (toolbar != null) {
            toolbar.setTitleText(title);
            toolbar.setTitleColor(titleColor);
            toolbar.setIconTintColors(titleColor);
            toolbar.setBackgroundColor(backgroundColor);
            View navigationView = toolbar.getNavigationView();
            if (navigationView != null) {
                navigationView.setOnClickListener(this::onNavigationClicked);
            }
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(containerColor);
        tabLayout.setSelectedTabIndicatorColor(onContainerColor);

        m_collapsingLayout2 = requireViewById(R.id.pricePanel);
        m_topPanel = requireViewById(R.id.view_top_panel);
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBeforeDestroy() {
        super.onBeforeDestroy();
        if (m_presenter != null) {
            m_presenter.disposeHelpers();
        }
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public void applyWindowInsets(View view, Insets innerInsets, Insets outerInsets, boolean isInnerOverlay) {
        super.applyWindowInsets(view, innerInsets, outerInsets, isInnerOverlay);
        // Only on landscape screens below the tablet minimum width; elsewhere only the base insets
        // handling applies.
        if (shouldApplyInsets()) {
            // Takes the larger value on each side; for example, an inner bottom of 0 and an outer
            // bottom of 120 give a bottom padding of 120.
            Insets maxInsets = Insets.max(innerInsets, outerInsets);

            m_topPanel.setPadding(m_topPanel.getPaddingLeft(), m_topPanel.getPaddingTop(), m_topPanel.getPaddingRight(), maxInsets.bottom);
            // Collapses the price panel without animation to make room in the short landscape
            // height.
            m_collapsingLayout2.setExpanded(false, false);
            // The scroll is posted to run later on the UI thread, after the padding change above
            // has been applied.
            view.post(() -> applyBottomInset(view, outerInsets, innerInsets));
        }
    }

    public final boolean shouldApplyInsets() {
        return !ScreenMetrics.isPortrait(this) && !BaseUIUtil.isTabletMinWidth(this);
    }

    /**
     * Scrolls the focused view by the difference of the two bottom insets.
     */
    public static void applyBottomInset(View view, Insets outerInsets, Insets innerInsets) {
        // Example: an outer bottom of 120 and an inner bottom of 40 give a scroll amount of 80;
        // the amount is negative if the inner inset is larger.
        int insets = outerInsets.bottom - innerInsets.bottom;
        FocusScrollHelper.scrollFocusedIntoView(view, insets);
    }

    /** ActivityHost's plain form of the activity's view lookup. */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void refresh() {
        m_presenter.refreshPricePanel();
    }

    @Override
    public void onRecordUpdated(Record record) {
        m_presenter.onRecordUpdated(record);
    }

    @Override
    public void onRestoreStateHook(Bundle state) {
        super.onRestoreStateHook(state);
        // When the key is absent, the flag falls back to false.
        m_changedByUser = state.getBoolean("changed_by_user", false);
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        PersistentSettings persistentSettings = UserPersistentStorage.getSettings();
        // With no stored settings, the submit state is left unchanged and only a warning is
        // logged.
        if (persistentSettings != null) {
            m_presenter.updateSubmitState(persistentSettings.isShowConsolidatedExchange());
        }  else {
            getLogger().warn("UserPersistentStorage instance is null.");
        }
    }

    @Override
    public void onSaveStateHook(Bundle state) {
        // Presenter state is persisted first, then the flag is written, and only then does the
        // base class save.
        m_presenter.persistState();

        state.putBoolean("changed_by_user", m_changedByUser);
        super.onSaveStateHook(state);
    }

    @Override
    public void onPermissionsResult(boolean hasPermission) {
        if (hasPermission) {
            OrderSubscription subscription = m_subscription;
            // A preview is requested only when a subscription exists and is running, and the
            // request runs on the UI thread.
            if (subscription != null && subscription.isRunning()) {
                runOnUiThread(this::refreshPricing);
            }
        }
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onActionStarted(int actionResId) {
        m_presenter.submitOrder(actionResId);
    }

    @Override
    public List getMenuItems() {
        List config = new ArrayList();
        if (m_presenter != null) {
            // A blank record description leaves out the symbol history action entirely.
            String symbol = ContractDescription2.describeRecord(m_presenter.getRecord());
            if (!StringUtils.isBlank(symbol)) {
                config.add(new PageConfigContext(StringResources.getFormattedString(R.string.SYMBOL_ORDERS_TRADES, symbol), PageConfigContext.PageConfigType.ACTION, () -> {
                    this.onOrderSubmitted();
                }, null, "SymbolTransactions", R.drawable.ic_order_trades));
            }
        }
        // This separator is always added, so with no presenter the menu consists of this single
        // separator.
        config.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        if (m_presenter == null) {
            return config;
        }
        // True only when both the confirmation message and the confirmation note are blank.
        boolean isTradeConfirmationVisible = StringUtils.isBlank(m_presenter.getRecord().confirmationMessage()) && StringUtils.isBlank(m_presenter.getRecord().confirmationNote());
        // The box is checked when either confirmation text is present or the presenter is editing;
        // for example, a non-blank message gives a checked box.
        boolean isSelected = !isTradeConfirmationVisible || m_presenter.isEditing();
        config.add(new PageConfigContext(StringResources.getString(R.string.ORDER_CONFIRMATION), PageConfigContext.PageConfigType.CHECK_BOX, m_presenter::toggleFlag, isSelected, isTradeConfirmationVisible, "Confirm"));
        PersistentSettings persistentSettings = UserPersistentStorage.getSettings();
        // The exchange-codes toggle needs consolidation support in the auth store, no record flag
        // on the presenter and available settings; its checked state mirrors the stored setting.
        if (Control.getInstance().getAuthStore().isConsolidationSupported()
                && !m_presenter.hasRecordFlag()
                && persistentSettings != null) {
            config.add(new PageConfigContext(StringResources.getString(R.string.EXCHANGE_CODES), PageConfigContext.PageConfigType.CHECK_BOX_DISMISS, this::toggleExchangeCodes, persistentSettings.isShowConsolidatedExchange(), "ShowConsolidaedExchange"));
        }
        config.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        return config;
    }

    private void onOrderSubmitted() {
        openTransactionHistory2();
        onMenuShown();
    }

    private void toggleExchangeCodes() {
        PersistentSettings persistentSettings = UserPersistentStorage.getSettings();
        if (persistentSettings != null) {
            // Flips the stored setting and pushes the new value to the presenter's submit state.
            persistentSettings.setShowConsolidatedExchange(!persistentSettings.isShowConsolidatedExchange());
            m_presenter.updateSubmitState(persistentSettings.isShowConsolidatedExchange());
        }
    }

    public char getSide() {
        return m_presenter.getOrderSide();
    }

    @Override
    public View getRootView2() {
        // Always returns null for this activity.
        return null;
    }

    @Override
    public TextView getTitleView() {
        TwsToolbar twsToolbar = getToolbar();
        // Returns null when there is no toolbar or its title view is not a TextView.
        return twsToolbar != null && twsToolbar.getTitleView() instanceof TextView ? (TextView) twsToolbar.getTitleView() : null;
    }

    @Override
    public AlraFenOrderEntrySubscription getSubscription4() {

        // Created once and cached; later calls return the same instance, and a current
        // subscription is reused instead of creating a new one.
        if (m_subscription == null) {
            AlraFenOrderEntrySubscription currentSubscription = (AlraFenOrderEntrySubscription) getCurrentSubscription();
            m_subscription = currentSubscription == null ?
                    new AlraFenOrderEntrySubscription(this.getSubscriptionCallbacks(),
                            SecurityType.fromCode(m_presenter.getSecType()),
                            m_presenter.getConidExchange(),
                            m_presenter.getToolId(),
                            m_presenter.getOrderSide(),
                            m_presenter.hasRecordFlag(),
                            m_presenter.getRecord(),
                            m_presenter.getOrderRules()) :
                    currentSubscription;
        }

        return m_subscription;
    }

    /**
     * Requests a new order preview.
     */
    public final void refreshPricing() {
        m_presenter.requestOrderPreview();
    }

    public void resetPresenter() {
        m_presenter.persistState();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The presenter's createDialog is tried first; a null result falls back to the base
        // dialog.
        Dialog dialog = m_presenter.createDialog(id);
        dialog = dialog == null ? super.onCreateDialog(id) : dialog;
        return dialog;
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Stores the given flag as m_changedByUser, which onSaveStateHook then persists.
        m_changedByUser = isLoading;
    }

    /**
     * Opens the order history for this contract.
     */
    public void openTransactionHistory2() {
        // Builds an ORDERS page in ORDER_MANAGEMENT mode from the intent's contract details,
        // conidExchange and symbol extras, shown transparent and outside the root container.
        Intent historyIntent = new TransactionHistoryIntentBuilder(TransactionHistoryPageType.ORDERS).setMode(TransactionHistoryMode.ORDER_MANAGEMENT).setContractDetails(getIntent().getParcelableExtra("atws.contractdetails.data")).setConidExchange(getIntent().getStringExtra("atws.activity.conidExchange")).setSymbol(getIntent().getStringExtra("atws.activity.symbol")).setOpenInRootContainer(false).setTransparent(true).toIntent(this);
        startActivity(historyIntent);
    }

    @Override
    public int getContentResId() {
        // Returns the side's container focus color value computed in onCreateContent.
        return m_containerFocusColor;
    }

    @Override
    public String getLogTag() {
        return "AlraFenOrderEntryActivity";
    }

}
