package app.activity.base;

import account.Account;
import account.AccountAnnotateData;

import android.view.ViewGroup;

import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.orders.BuyingPowerDisplay;
import atws.shared.activity.orders.OrderEntryDelegate;


/**
 * Hands the order entry logic the TWS order screen: what the logic reports (messages, progress,
 * account, order changes) goes to the screen, and what it asks (editing, read-only, rules)
 * comes from it.
 */
public class OrderEditProviderDelegated extends OrderEntryDelegate {

    public final OrderEditFragment fragment;

    public OrderEditProviderDelegated(OrderEditFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    public void showMessage(String message) {
        fragment.showOrderMessage(message);
    }

    @Override
    public void updateAccount(Account account) {
        OrderSubscriptionController subscription = fragment.getSubscription();
        if (subscription != null) {
            subscription.updateAccount(account);
        }
    }

    public void hideKeyboard() {
        fragment.dismissKeyboard();
    }

    @Override
    public void notifyChanged() {
        fragment.refreshOrder();
    }

    public void refreshView() {
        fragment.refreshView();
    }

    /**
     * Trading is open unless the screen shows the order read-only.
     */
    public boolean canTrade() {
        return !fragment.isReadOnly();
    }

    public void onCancel() {
        fragment.closeScreen();
    }

    public void setListener(BuyingPowerDisplay buyingPowerDisplay) {
        fragment.setOrderListener(buyingPowerDisplay);
    }

    @Override
    public ViewGroup getContainerView() {
        return fragment.getContentContainer();
    }

    public void close() {
        fragment.closeEditor();
    }

    public boolean isRulesLoaded() {
        return fragment.isRulesLoaded();
    }

    public void onPreviewClosed() {
        fragment.refreshView();
    }

    public void dismissProgress() {
        fragment.hideProgress();
    }

    public void showProgress() {
        fragment.showProgress();
    }

    public String getSubtitle() {
        return fragment.getDescriptionText();
    }

    public boolean isEditing() {
        return fragment.isModifyMode();
    }

    public boolean isOvernightAllowed() {
        return fragment.canSwitchOvernight();
    }

    public void setLoading(boolean loading) {
        fragment.onLoadingChanged(loading);
    }

    public boolean isLocked() {
        return fragment.isReadOnly();
    }

    @Override
    public void onSubmitted() {
        fragment.scheduleOrderSubmitted();
    }

    public void setValueField(Double limitPrice) {
        fragment.setPrice(limitPrice);
    }

    public void clearFields() {
        fragment.clearAll();
    }

    public void setLoading4(boolean loading) {
        fragment.setLoading4(loading);
    }

    public void onRefreshOrders() {
        fragment.onRefreshOrders();
    }

    public boolean isOvernightEnabled() {
        return fragment.isOvernightEnabled();
    }

    public void showError(String accountId, AccountAnnotateData accountAnnotateData) {
        fragment.setAccount(accountId, accountAnnotateData);
    }

    public void submit() {
        fragment.onSubmit();
    }

    public boolean hasChanges() {
        return fragment.hasChanges();
    }

    public Account getAccount() {
        return fragment.getAccount();
    }

    /**
     * The ticket's OCA group is kept under its local order id (the id the group's screen hands on as
     * the group's); a ticket opened from that screen for the group's other order stages under it.
     */
    @Override
    public String stagingKey() {
        return fragment.isOcaMode() ? fragment.ocaGroupId : fragment.getLocalOrderId();
    }

    /** The ticket's OCA group changed (e.g. its screen's Done): the ticket's OCA row shows the group's orders. */
    @Override
    public void onOcaChanged() {
        atws.shared.activity.orders.OrderEntryDataHolder holder = fragment.getOrderHolder();
        if (holder != null && holder.getAttachedPanel() != null) {
            holder.getAttachedPanel().applyRecord(null);
        }
    }

    /** The contract the ticket was opened for (e.g. the one picked in the search). */
    @Override
    public app.contract.selection.ContractSelectedParcelable selectedContract() {
        return fragment.getContract();
    }

    @Override
    public OrderSubscriptionController getOrderHost() {
        return fragment.getSubscription();
    }
}
