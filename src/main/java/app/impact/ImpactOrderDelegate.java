/*
 * Adapts the order-entry delegate callbacks to the impact order screen. Each callback that matters
 * is forwarded to the inherited owner, and the rest are left as no-ops. Reads go to the same host:
 * account, rules-loaded state, order template and pending changes. canTrade, isEditing, isLocked
 * and both overnight checks return false. getOrderHost and updateAccount cast the host's
 * subscription to ImpactOrderSubscription, which is the class that creates this delegate.
 */
package app.impact;

import account.Account;
import account.AccountAnnotateData;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.shared.activity.orders.BaseOrderFragment;
import atws.shared.activity.orders.BuyingPowerDisplay;
import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.OrderEntryDelegate;
import atws.shared.activity.orders.OrderFlags;
import atws.shared.activity.orders.oe2.Oe2OrderType;
import atws.shared.orders.preview.OrderPreviewUtil;

import app.http2.CqeResult;

import order.state.OrderPreviewSession;
import order.state.OrderPreviewState;

import orders.OrderItem;

public class ImpactOrderDelegate extends OrderEntryDelegate {

    public ImpactOrderDelegate(OrderEntryCallbacks context) {
        super(context);
    }

    /**
     * Messages passed here are dropped; showMessage2 is the method that forwards text to the
     * host's onInfoReceived.
     */
    @Override
    public void showMessage(String message) {

    }

    @Override
    public void updateAccount(Account param) {
        // When the host has no subscription, the account update is skipped. A subscription of any
        // other type would throw ClassCastException at this cast.
        BaseOrderFragment fragment = ((ImpactOrderSubscription) owner.getSubscription());
        if (fragment != null) {
            fragment.updateAccount(param);
        }
    }

    @Override
    public void hideKeyboard() {
        owner.dismissKeyboard();
    }

    @Override
    public void notifyChanged() {

    }

    @Override
    public void refreshView() {
        owner.refresh();
    }

    @Override
    public boolean canTrade() {
        return false;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void setListener(BuyingPowerDisplay buyingPowerDisplay) {
        owner.setOrderListener(buyingPowerDisplay);
    }

    public void setOrderType(Oe2OrderType orderType) {
        owner.onOrderTypeChanged(orderType);
    }

    public boolean isOrderAllowed() {
        // Orders count as allowed exactly when the host auto-submits them.
        return owner.isAutoSubmit();
    }

    @Override
    public ViewGroup getContainerView() {
        FragmentActivity fragmentActivity = owner.getActivity();
        if (fragmentActivity instanceof BaseActivity) {
            // The activity's root view is preferred, with the fragment's container as the fallback
            // when it is null. An activity that is not a BaseActivity yields null.
            ViewGroup viewGroup = (ViewGroup) ((BaseActivity) fragmentActivity).getRootView2();
            return viewGroup == null ? owner.getFragment2().getContainer() : viewGroup;
        }
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isRulesLoaded() {
        return owner.isRulesLoaded();
    }

    @Override
    public void onPreviewClosed() {

    }

    @Override
    public void dismissProgress() {
        owner.hideProgress();
    }

    @Override
    public void showProgress() {
        owner.showProgress();
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public boolean isOvernightAllowed() {
        return false;
    }

    @Override
    public void setLoading(boolean loading) {

    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void onSubmitted() {

    }

    public void closeOrder() {
        // Closing the order only refreshes the host's view; nothing is torn down here.
        owner.refreshView();
    }

    @Override
    public OrderItem getOrderTemplate(OrderFlags flags) {
        // flags is ignored, so every flag set gets the host's one template.
        return owner.getOrderTemplate();
    }

    @Override
    public void onMarketDataUpdate(OrderPreviewState tickData) {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void setValueField(Double limitPrice) {
        owner.setLimitPrice(limitPrice);
    }

    @Override
    public void onInit() {

    }

    @Override
    public void clearFields() {
        owner.clearAll();
    }

    public void showMessage2(String data) {
        owner.onInfoReceived(data);
    }

    @Override
    public void setFilter(OrderPreviewSession.ImpactPreviewResponse response) {

    }

    @Override
    public void resetBusy() {

    }

    @Override
    public void setLoading4(boolean loading) {
        owner.setLoading4(loading);
    }

    public String describeOrder() {
        // The description is built by OrderPreviewUtil from the host's order record, preview text
        // and preset data.
        return OrderPreviewUtil.describeRecord(owner.getOrderRecord(), owner.getPreviewText(), owner.getPresetData());
    }

    public void refreshOrder() {
        owner.onUpdate();
    }

    public String getTitle2() {
        return owner.getSymbolText();
    }

    @Override
    public void onRefreshOrders() {

    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onFocusLost() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void clearOrderPanel() {

    }

    @Override
    public void onLockChanged(boolean clearPending) {

    }

    @Override
    public boolean isOvernightEnabled() {
        return false;
    }

    @Override
    public void showError(String accountId, AccountAnnotateData accountAnnotateData) {
        // Passes the account id and its annotation data to the host's setAccount; nothing is shown
        // from here.
        owner.setAccount(accountId, accountAnnotateData);
    }

    @Override
    public void submit() {
        owner.onSubmit();
    }

    public void clearOrder() {
        owner.onPostSubmit();
    }

    @Override
    public boolean hasChanges() {
        return owner.hasChanges();
    }

    @Override
    public void onSubtitleChanged() {
        owner.onSubtitleChanged();
    }

    @Override
    public ImpactOrderSubscription getOrderHost() {
        // Same cast as in updateAccount but without the null check, so a missing subscription
        // comes back as null.
        return (ImpactOrderSubscription) owner.getSubscription();
    }

    @Override
    public void setAccount(Account account) {

    }

    @Override
    public Account getAccount() {
        return owner.getAccount();
    }

    @Override
    public void onStatusMessage(String param) {

    }

    @Override
    public void onStopChanged(boolean stop) {

    }

    @Override
    public void setQuote(CqeResult cqResult) {
        // The quote result is handed to the host's onAlertReceived.
        owner.onAlertReceived(cqResult);
    }
}
