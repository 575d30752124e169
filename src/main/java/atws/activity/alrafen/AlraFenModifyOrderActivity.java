/*
 * Shows a modify-order screen whose OrderConfirmHelper presenter is built from the launching
 * intent. onCreateContent creates the presenter first, because a new
 * AlraFenModifyOrderSubscription needs its order rules and the toolbar theme needs its order side.
 * It then hands the reused or new subscription back to the presenter. Later work, including
 * confirming on any action, building dialogs and saving state, is delegated to m_presenter.
 */
package atws.activity.alrafen;

import app.alrafen.AlraFenBaseActivity;
import app.alrafen.AlraFenModifyOrderSubscription;
import app.fenvenia.OrderConfirmHelper;
import app.fenvenia.ViewHost;
import app.attrs.SubscriptionMgr;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import utils.PrivacyModeSnackbar;

public class AlraFenModifyOrderActivity extends AlraFenBaseActivity implements ViewHost, ConfigMenuSupport {

    public AlraFenModifyOrderSubscription m_subscription;
    public OrderConfirmHelper m_presenter;
    /**
     * The side's container focus color, read from the theme in onCreateContent and returned by
     * getContentResId as a color value.
     */
    public int m_containerFocusColor;

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_modify_order);

        new PrivacyModeSnackbar().showInActivity(this, findViewById(R.id.container));

        getToolbar().getNavigationView().setOnClickListener(this::onNavigationClicked);

        m_presenter = new OrderConfirmHelper(this, getWindow().getDecorView(), getIntent());
        // A new subscription is keyed by getSubscriptionCallbacks, which here always returns
        // SubscriptionMgr.alraFenSubscription.
        m_subscription = getCurrentSubscription() == null ?
                new AlraFenModifyOrderSubscription(this.getSubscriptionCallbacks(), m_presenter.getOrderRules()) :
                (AlraFenModifyOrderSubscription) getCurrentSubscription();
        // Only the side 'B' picks the buy theme attributes; any other side character, such as 'S',
        // gets the sell colors.
        boolean isSideBuy = m_presenter.getOrderSide() == 'B';
        int backgroundColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ?
                        R.attr.colorBuy : R.attr.colorSell);
        int onBackgroundColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ?
                        R.attr.colorBuyFocus : R.attr.colorSellFocus);
        m_containerFocusColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ?
                        R.attr.colorBuyContainerFocus : R.attr.colorSellContainerFocus);
        int titleTextColor = BaseUIUtil.getThemeColor(this,
                isSideBuy ?
                        R.attr.colorOnBuy : R.attr.colorOnSell);
        TwsToolbar toolbar = getToolbar();
        // The title and the icon tints share the on-side color, and the background uses the side
        // color.
        toolbar.setTitleColor(titleTextColor);
        toolbar.setIconTintColors(titleTextColor);
        toolbar.setBackgroundColor(backgroundColor);

        // Runs last, so the presenter receives whichever subscription was reused or created above.
        m_presenter.setController(m_subscription);
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public void onSaveStateHook(Bundle state) {
        super.onSaveStateHook(state);
        // The presenter's state is added to the bundle after the base class has written its own.
        m_presenter.saveState(state);
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onActionStarted(int actionResId) {
        // The action id is ignored; every started action leads to order confirmation.
        m_presenter.confirmOrder();
    }

    @Override
    public BaseSubscription getSubscription4() {
        return m_subscription;
    }

    @Override
    public View getRootView2() {
        return getWindow().getDecorView();
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return SubscriptionMgr.alraFenSubscription;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_presenter.onCreateDialog(id);
        // The presenter gets the first chance to build the dialog; only when it returns null does
        // the base class handle the id.
        dialog = dialog == null ? super.onCreateDialog(id) : dialog;
        return dialog;
    }

    @Override
    public int getContentResId() {
        return m_containerFocusColor;
    }

    @Override
    public String getLogTag() {
        return "AlraFenModifyOrderActivity";
    }
}
