package atws.shared.activity.orders;

import android.content.Intent;
import android.view.View;

import atws.shared.web.DownloadManagerMediator;

import control.Control;
import control.EventContract;
import control.Record;

import order.state.OrderPreviewSession;
import order.state.OrderStatusFlags;

import java.util.Collection;

import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderTypeSpec;
import orders.PositionDataHolder;

import control.RecordListener;

import account.Account;
import account.AccountAnnotateData;

import app.http2.CqeResult;

import atws.activity.orders.ecselector.EventContractSelector;

/**
 * Order entry screen contract, combining the screen host and activity callbacks.
 */
public interface OrderEntryView extends OrderScreenHost, OrderActivityCallbacks {

    void reset();

    /** The screen's view with this id; both OrderScreenHost and OrderCallbacks name it. */
    @Override
    View findViewById(int id);

    boolean isSending();

    boolean isLocked();

    void setLoading4(boolean busy);

    boolean isSubmitEnabled();

    /**
     * Returns null unless an implementation supplies rules, so callers must handle null.
     */
    default Collection getRules() {
        return null;
    }

    boolean hasChanges();

    DownloadManagerMediator getWebContext();

    RecordListener getPriceProvider();

    void setRulesType(OrderRulesType type);

    void clearErrors();

    void showError(String s, AccountAnnotateData accountAnnotateData);

    void hideKeyboard();

    void startIntent(Intent newsIntent);

    void dismissProgress();

    void onSubmitted();

    boolean isTransmitting();

    boolean isAuto();

    void clearFields();

    void setLoading(boolean loading);

    /**
     * The lifecycle and record hooks default to no-ops, so implementations override only the ones
     * they use.
     */
    default void onStart() {
    }

    void close();

    void refreshView();

    PositionDataHolder getOrderRules();

    OrderStatusFlags getConfig();

    void setReadOnly(boolean viewMode);

    void updateUi();

    void setAccount(Account account);

    boolean isAccountSelected();

    void notifyChanged();

    default void onPause() {
    }

    void onCancel();

    /**
     * Takes the buying power display that should receive updates from this screen.
     */
    void setListener(BuyingPowerDisplay allocationSummaryView);

    RecordListener getPriceSource();

    char getActionCode();

    /**
     * Returns null when the screen has no title of its own.
     */
    default String getTitle() {
        return null;
    }

    void validate();

    void setFilter(OrderPreviewSession.ImpactPreviewResponse filter);

    default void onRecordUpdated(Record record, String tag) {
    }

    Account getAccount();

    boolean isEditing();

    void clearSelection();

    void setPending(boolean pending);

    void submit();

    String getSymbol();

    OrderTypeSpec getOrderType();

    boolean isDetailsShown();

    OrderRulesResponse getResponse();

    void dismissDialogs();

    void setQuote(CqeResult quote);

    boolean isVisible();

    void refreshLayout();

    boolean isPreviewing();

    void setValueField(Double value);

    Boolean getConfirmation();

    boolean isOffline();

    void setOrderModel(PositionDataHolder contract);

    void updateAll();

    Record getRecord();

    /** The record the entry works on: the order's record when it edits an order, else its own. */
    default Record resolveRecord() {
        Record orderRecord = getOrderRecord();
        return orderRecord != null ? orderRecord : getRecord();
    }

    void setEditable(boolean toggled);

    @Override
    void updateAccount(Account allocationData);

    void reload();

    default void onShow() {
    }

    RecordListener getQuoteSource();

    void clearState();

    String getText();

    void prepare();

    /**
     * Returns null for screens without an event contract selector.
     */
    default EventContractSelector getEcSelector() {
        return null;
    }

    String getLabel();

    /** The contract of the entry with its event-contract details: its record. */
    default EventContract getContractDetails() {
        return getRecord();
    }

    /** A preview can be asked for unless the screen shows a ticket that can't be edited. */
    default boolean isPreviewSupported() {
        return !hasOrderTicket();
    }

    /** Orders go to the simulated (paper) account. */
    default boolean isSimulated() {
        return Control.isPaperMode();
    }

    /** The opener handed the ticket a price; the delegate reports its owner's isPriceValid through isOffline. */
    default Boolean isPriceSet() {
        return isOffline();
    }

    /** The record traded is a combo of several legs. */
    default boolean isMultiLeg() {
        Record record = getRecord();
        return record != null && record.isCombo();
    }

    /** The user changed a price the screen has set. */
    default boolean isCustomPrice() {
        return Boolean.TRUE.equals(isPriceSet()) && hasChanges();
    }

    /** The account selector may keep the user's default account when the rules choose another. */
    default boolean allowDefaultAccount() {
        return false;
    }

    /** The account selector may keep the current account when the rules choose another. */
    default boolean allowCurrentAccount() {
        return false;
    }

    /**
     * The id of the app's current account, which the screen's account row starts from (asked
     * while the row is built, before the screen has its own); null without one.
     */
    default String getDefaultAccountName() {
        Account account = Control.instance().account();
        return account != null ? account.getAccountId() : null;
    }

    /** An order being modified is not part of the staged OCA group, so its preview leaves the group out. */
    default boolean isOcaExcluded() {
        return isEditing();
    }

    /** The cost report of the order rules comes with a new preview, so the preview is asked for again. */
    default void openCostReport() {
        refreshPreview();
    }

    /** Option and combo orders tell whether their amount is a debit or a credit. */
    default boolean showDebitCreditTip() {
        Record record = getRecord();
        return record != null && app.contracts.SecurityType.isOptionOrBag(record.secTypeObj());
    }
}
