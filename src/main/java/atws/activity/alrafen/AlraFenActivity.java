/*
 * Hosts a book-trader screen built around an AlraFenPanel presenter that reads from an
 * AlraFenSubscription. onCreateContent reuses the activity's current subscription, or creates a
 * StandaloneAlraFenSubscription keyed by the subscription callbacks and the intent's conidExchange
 * extra, and then builds the presenter over it. The nested subscription routes its lifecycle
 * callbacks back into the activity's reloadData and refreshData, which call m_presenter without a
 * null check, so the presenter must exist before those callbacks reach it. Host-interface calls
 * such as setResultCode, finishWithResult and setResultIntent are mapped onto presenter actions or
 * the activity's intent.
 */
package atws.activity.alrafen;

import app.alrafen.AlraFenSubscription;
import app.fenvenia.AlraFenPanel;
import app.fenvenia.IntentHost;
import app.contracts.SecurityType;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.options.OptionsUtils;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;

import java.util.ArrayList;
import java.util.List;

import resources.StringResources;
import utils.PrivacyModeSnackbar;

/**
 * Book trader activity
 */
public class AlraFenActivity extends BaseActivity implements IntentHost, ConfigMenuSupport {

    /**
     * Either the activity's current subscription or a StandaloneAlraFenSubscription created in
     * onCreateContent. It is never replaced after that.
     */
    public AlraFenSubscription m_controller;
    /**
     * Built in onCreateContent right after m_controller; showSymbolTransactions checks it for
     * null, while reloadData, refreshData, finishWithResult and setResultCode use it directly.
     */
    public AlraFenPanel m_presenter;

    @Override
    public boolean isCustomTitleAllowed() {
        return false;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_levels_new);

        getToolbar().getNavigationView().setOnClickListener(this::onNavigationClicked);
        TextView titleView = getToolbar().getTitleView().findViewById(R.id.title);
        titleView.setText(getTitle());

        // The cast assumes any current subscription is an AlraFenSubscription; null means none
        // exists yet, and a standalone one is created instead.
        AlraFenSubscription subscription = (AlraFenSubscription) getCurrentSubscription();
        m_controller = subscription == null ? new StandaloneAlraFenSubscription(getSubscriptionCallbacks(),
                getIntent().getStringExtra("atws.activity.conidExchange")) : subscription;
        m_presenter = new AlraFenPanel(this, getWindow().getDecorView(), getLayoutInflater(), m_controller);

        // The privacy-mode snackbar is anchored to the panel_buttons view of the inflated layout.
        new PrivacyModeSnackbar().showInActivity(this, findViewById(R.id.panel_buttons));
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean shouldShowMenu() {
        return true;
    }

    /**
     * Called from StandaloneAlraFenSubscription.stopActivity after the base
     * handleActivityStarted.
     */
    public void reloadData() {
        m_presenter.refresh();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_alrafen;
    }

    @Override
    public BaseSubscription getSubscription4() {
        return m_controller;
    }

    @Override
    public List getMenuItems() {
        List config = new ArrayList();
        // The symbol comes from the activity's intent, which setResultIntent can replace, so the
        // menu title follows the latest intent.
        String symbol = BaseUIUtil.getSymbolFromIntent(getIntent());
        // A missing symbol becomes an empty string before bidi wrapping, so the title still
        // formats, just with an empty symbol slot.
        String symbolToBeSpread = BaseUIUtil.wrapWithBidi(symbol != null ? symbol : "").toString();
        config.add(new PageConfigContext(StringResources.getFormattedString(R.string.SYMBOL_ORDERS_TRADES, symbolToBeSpread), PageConfigContext.PageConfigType.ACTION, () -> {
            this.showSymbolTransactions();
        }, null, "SymbolTransactions", R.drawable.ic_order_trades));
        return config;
    }

    private void showSymbolTransactions() {
        // The menu action may run before the presenter exists; in that case nothing happens and
        // onMenuShown is not called.
        if (m_presenter != null) {
            m_presenter.openTransactionHistory();
            onMenuShown();
        }
    }

    @Override
    public void setResultIntent(Intent intent) {
        // Replacing the activity's own intent changes what later getIntent reads see, such as the
        // symbol used by getMenuItems.
        setIntent(intent);
    }

    /**
     * Pauses the presenter. Called from StandaloneAlraFenSubscription.resumeActivity after the
     * base onActivityUnbind.
     */
    public void refreshData() {
        m_presenter.pause();
    }

    @Override
    public void finishWithResult() {
        // Performs the same history opening as the menu action, but without calling onMenuShown.
        m_presenter.openTransactionHistory();
    }

    @Override
    public View.OnClickListener createSearchClickListener() {
        View.OnClickListener listener = this::onSelectContractClicked;
        return listener;
    }

    private void onSelectContractClicked(View view) {
        startContractSelection();
    }

    private void startContractSelection() {
        // The subscription's current selection is cleared before the contract selection screen
        // opens.
        m_controller.clearSelection();
        // Passes six security-type codes, a null, the joined codes of all tradable types, the
        // BOOK_TRADER redirect target and single-selection mode.
        startActivity(SelectContractIntents.createSecTypeRedirectIntent(this, new String[]{
                        SecurityType.INDEX.toString(),
                        SecurityType.BAG.toString(),
                        SecurityType.BOND.toString(),
                        SecurityType.BILL.toString(),
                        SecurityType.FIXED.toString(),
                        SecurityType.FUND.toString()
                },
                null,
                SecurityType.joinCodes(SecurityType.getTradableTypes()),
                RedirectTarget.BOOK_TRADER,
                OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    @Override
    public String getLogTag() {
        return "AlraFenActivity";
    }

    @Override
    public void setResultCode(int resultCode) {
        // The incoming result code is used as a row index for the presenter to scroll to.
        m_presenter.scrollToRow(resultCode);
    }

    /**
     * Each lifecycle callback is routed to a helper. The helper calls a base-class handler first
     * and then acts on the activity. Attach leads to requestRefresh, unbind to refreshData, and
     * both bind and started to reloadData. Every callback casts its argument, so it must be a
     * AlraFenActivity or a ClassCastException is thrown.
     */
    public static class StandaloneAlraFenSubscription extends AlraFenSubscription {

        /**
         * The key is the activity's subscription callbacks, and intentData is the conidExchange
         * string taken from the launching intent.
         */
        public StandaloneAlraFenSubscription(BaseSubscription.SubscriptionKey key, String intentData) {
            super(key, intentData);
        }

        @Override
        public void onActivityAttached(Activity activity) {
            attachToActivity((AlraFenActivity) activity);
        }

        @Override
        public void onActivityUnbind(Activity activity) {
            resumeActivity((AlraFenActivity) activity);
        }

        @Override
        public void onActivityBind(Activity activity) {
            stopActivity((AlraFenActivity) activity);
        }

        @Override
        public void handleActivityStarted(BaseActivity activity) {
            stopActivity((AlraFenActivity) activity);
        }

        @Override
        public IntentHost getIntentHost() {
            // Works only while the host is an IntentHost, which AlraFenActivity is.
            return (IntentHost) getHost();
        }

        public void attachToActivity(AlraFenActivity activity) {
            super.onActivityAttached(activity);
            // The base attach runs first, so base state is in place before the refresh request.
            this.requestRefresh();
        }

        public void resumeActivity(AlraFenActivity activity) {
            super.onActivityUnbind(activity);
            // After the base unbind handling, the activity pauses its presenter.
            activity.refreshData();
        }

        public void stopActivity(AlraFenActivity activity) {
            super.handleActivityStarted(activity);
            // Both bind and started end here, so each of them triggers a presenter refresh after
            // the base started handling.
            activity.reloadData();
        }

        @Override
        public String getSubscriptionName() {
            return "StandaloneAlraFenSubscription";
        }
    }
}
