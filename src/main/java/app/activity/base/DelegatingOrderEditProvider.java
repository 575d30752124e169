/*
 * Adapts the order-entry delegate contract onto an OrderEntryCallbacks owner held by the
 * superclass, forwarding nearly every call to an owner method, often under a different name. Most
 * overrides are single-line pass-throughs. The few that do more reach the owner's subscription,
 * cast it, and either log an error or return null when none is found. Market data updates are
 * reposted to the UI thread and delivered only while the owner still has a host activity.
 */
package app.activity.base;

import account.Account;
import account.AccountAnnotateData;

import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.orders.ecselector.EventContractSelector;
import atws.shared.activity.orders.BaseOrderFragment;
import atws.shared.activity.orders.BuyingPowerDisplay;
import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.OrderEntryDelegate;
import atws.shared.activity.orders.OrderFlags;
import atws.shared.app.BaseTwsPlatform;

import control.Record;

import app.http2.CqeResult;

import order.state.OrderPreviewState;
import order.state.OrderPreviewSession;

import orders.OrderItem;

import java.util.Collection;

import utils.CommonUtils2;

public class DelegatingOrderEditProvider extends OrderEntryDelegate {

    public DelegatingOrderEditProvider(OrderEntryCallbacks owner) {
        super(owner);
    }

    @Override
    public void clearFields() {
        owner.clearAll();
    }

    @Override
    public boolean isEditing() {
        return owner.isEditing();
    }

    @Override
    public boolean isOvernightAllowed() {
        return owner.isOvernightAllowed();
    }

    @Override
    public void setLoading4(boolean enabled) {
        owner.setLoading4(enabled);
    }

    @Override
    public void onSubmitted() {
        owner.onSubmitDone();
    }

    @Override
    public boolean hasChanges() {
        return owner.hasChanges();
    }

    @Override
    public Collection getRules() {
        // Rules are the order panel items of the owner's subscription, read fresh on each call.
        return owner.getSubscription().getOrderPanelItems();
    }

    @Override
    public boolean isLocked() {
        // The lock state maps onto the owner's read-only mode.
        return owner.isReadOnlyMode();
    }

    @Override
    public void onMarketDataUpdate(OrderPreviewState data) {
        // Posts to the UI thread so the owner gets updates there whatever thread calls this. The
        // activity check in deliverPreviewData runs only when the posted task executes, not at
        // call time.
        BaseTwsPlatform.runOnUiThread(() -> deliverPreviewData(data));
    }

    @Override
    public void showError(String subtitle, AccountAnnotateData accountAnotateData) {
        // Passes the subtitle and annotation data on to the owner's setAccount.
        owner.setAccount(subtitle, accountAnotateData);
    }

    @Override
    public void onRefreshOrders() {
        owner.onRefreshOrders();
    }

    @Override
    public void hideKeyboard() {
        owner.dismissKeyboard();
    }

    @Override
    public void reload() {
        owner.reloadData();
    }

    @Override
    public void onStatusMessage(String message) {
        owner.onStatusMessage(message);
    }

    @Override
    public boolean isOvernightEnabled() {
        return owner.isOvernightEnabled();
    }

    @Override
    public void onCancel() {
        owner.onOrderCancelled();
    }

    @Override
    public void setLoading(boolean loading) {
        owner.onLoadingChanged(loading);
    }

    @Override
    public boolean isSending() {
        return owner.isSubmitting();
    }

    @Override
    public void onShow() {
        owner.onShow();
    }

    @Override
    public void close() {
        owner.onClose();
    }

    @Override
    public void onHide() {
        owner.onHide();
    }

    @Override
    public OrderItem createOrder(OrderFlags flags) {
        return owner.createOrder(flags);
    }

    @Override
    public String getTitleText() {
        return owner.getTitleText();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        owner.onVisibilityChanged(visible);
    }

    @Override
    public void onInit() {
        owner.onInit();
    }

    @Override
    public boolean isSubmitEnabled() {
        return owner.isSubmitEnabled();
    }

    @Override
    public void setAccount(Account newAccount) {
        owner.onAccountChanged(newAccount);
    }

    @Override
    public boolean canTrade() {
        return owner.canTrade();
    }

    @Override
    public void applyOrderToPanel() {
        // findSubscription may return null, and the cast passes null through, so the null check
        // below still applies. A non-null value of another type would throw ClassCastException at
        // this cast.
        BaseOrderFragment subscription = (OrderSubscriptionController) owner.findSubscription();
        if (subscription != null) {
            subscription.applyOrderToPanel();
        } else {
            // Without a subscription the request is dropped and only logged. Nothing retries it.
            CommonUtils2.logError("OrderEditProvider: failed to request Order Preview since no order subscription available.");
        }
    }

    @Override
    public void onConfigChanged() {
        owner.onConfigChanged();
    }

    @Override
    public void onSubtitleChanged() {
        owner.onSubtitleChanged();
    }

    @Override
    public void setListener(BuyingPowerDisplay buyingPowerDisplay) {
        owner.setOrderListener(buyingPowerDisplay);
    }

    @Override
    public String getWarningText() {
        return owner.getWarningText();
    }

    @Override
    public void onDataLoaded() {
        owner.onDataLoaded();
    }

    @Override
    public ViewGroup getContainerView() {
        BaseActivity activity = (BaseActivity) owner.getActivity();
        // Returns null when the owner has no activity. Otherwise it returns the activity's
        // getRootView2 result cast to ViewGroup.
        return (activity != null) ? (ViewGroup) activity.getRootView2() : null;
    }

    @Override
    public boolean isPreviewVisible() {
        return owner.isPreviewVisible();
    }

    @Override
    public void setFilter(OrderPreviewSession.ImpactPreviewResponse impactPreviewResponse) {
        // Impact preview responses reach the owner as an event through onEventReceived.
        owner.onEventReceived(impactPreviewResponse);
    }

    @Override
    public void onRecordUpdated(Record record, String bpDisplayMode) {
        // The record and the buying power display mode go straight to the subscription's order
        // record loader.
        owner.getSubscription().loadOrderRecord(record, bpDisplayMode);
    }

    @Override
    public Account getAccount() {
        return owner.getAccount();
    }

    @Override
    public boolean isRulesLoaded() {
        return owner.isRulesLoaded();
    }

    /**
     * Clear Order preview data
     */
    @Override
    public void clearOrderPanel() {
        // Uses the same lookup and null handling as applyOrderToPanel, but clears the panel
        // instead of applying the order.
        BaseOrderFragment subscription = (OrderSubscriptionController) owner.findSubscription();
        if (subscription != null) {
            subscription.clearOrderPanel();
        } else {
            CommonUtils2.logError("OrderEditProvider: failed to reset Order Preview data since no order subscription available.");
        }
    }

    @Override
    public OrderSubscriptionController getOrderHost() {
        // Uses getSubscription rather than findSubscription, cast to OrderSubscriptionController.
        return (OrderSubscriptionController) owner.getSubscription();
    }

    @Override
    public void onLockChanged(boolean orderChanged) {
        owner.onLockChanged(orderChanged);
    }

    @Override
    public void onFocusLost() {
        owner.onFocusLost();
    }

    @Override
    public String getOrderDescription() {
        // Null when the owner has no subscription.
        OrderSubscriptionController host = getOrderHost();
        return (host != null) ? host.getOrderDescription() : null;
    }

    /**
     * Reached on the UI thread from onMarketDataUpdate. A null host activity means the screen is
     * gone, so the data is logged and discarded instead of applied.
     */
    public final void deliverPreviewData(OrderPreviewState data) {
        if (owner.getHostActivity() != null) {
            owner.onMarketDataUpdate(data);
        } else {
            CommonUtils2.logError("OrderPreviewState ignored: activity already destroyed: " + owner);
        }
    }

    @Override
    public void showProgress() {
        owner.showProgress();
    }

    @Override
    public void setQuote(CqeResult cqeResult) {

    }

    @Override
    public void dismissProgress() {
        owner.hideProgress();
    }

    @Override
    public void setValueField(Double aPrice) {
        // The given value becomes the owner's limit price.
        owner.setLimitPrice(aPrice);
    }

    @Override
    public void refreshView() {
        owner.refresh();
    }

    @Override
    public void onStopChanged(boolean orderChanged) {
        owner.onStopChanged(orderChanged);
    }

    @Override
    public void onAccountSelected(String account) {

    }

    @Override
    public void updateAccount(Account account) {
        // The subscription's account is updated first if a subscription exists. The owner's fields
        // are cleared in every case, even without a subscription.
        OrderSubscriptionController subscription = (OrderSubscriptionController) owner.getSubscription();
        if (subscription != null) {
            subscription.updateAccount(account);
        }
        owner.clearAll();
    }

    @Override
    public void onPreviewClosed() {
        owner.onPreviewClosed();
    }

    @Override
    public void showPreview() {
        owner.showPreview();
    }

    @Override
    public void submit() {
        owner.onSubmit();
    }

    @Override
    public void onStart2() {
        owner.onStart2();
    }

    @Override
    public EventContractSelector getEcSelector() {
        // Here the lookup is cast to BaseOrderFragment. A null fragment yields a null selector.
        BaseOrderFragment fragment = (BaseOrderFragment) owner.findSubscription();
        return (fragment != null) ? fragment.getEcSelector() : null;
    }
}
