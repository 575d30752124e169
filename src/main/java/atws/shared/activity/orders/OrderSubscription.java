/*
 * Base for an order screen's subscription: it submits orders, holds the dialog states that show
 * the server's answers (warnings, messages, errors, CQE previews, progress), and fetches an EU
 * cost report through an order preview. Subclasses supply the submit step, the order request and
 * the account, record and order; the getters here return null until overridden. Server answers
 * come in through updateRules, showMessage and preview or previewMessages, which fill one dialog
 * state and call postCheckStates so the bound screen can show it. Warning and message states are
 * filled on the worker thread, while CQE callbacks switch to the UI thread before touching a
 * dialog. Request ids sent from message dialogs go into pendingIds and are cancelled together on
 * unsubscribe.
 */
package atws.shared.activity.orders;

import app.cqe.CqeRequestCallback;

import app.http2.CqeManager;
import app.http2.CqeResult;

import app.logging.StringUtils;

import app.dialog3.ButtonMessageDialog;
import app.dialog3.MessageBuilder;
import app.dialog3.MessageDialog2;

import localization.ResourceStrings;

import app.resources.LayoutIds;
import app.resources.StringIds;

import app.xml.tags.AlertFieldIds;

import order.state.OrderPreviewCallback;
import order.state.OrderPreviewPresenter;
import order.state.OrderPreviewSession;
import order.state.OrderPreviewState;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;

import atws.activity.orders.ecselector.EventContractSelector;

import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.LogoutManager;
import atws.shared.app.WorkerSubsystem;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Control;
import control.OcraKeyStore;
import control.Record;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Consumer;

import messages.InvalidDataException;

import orders.OrderData;
import orders.OrderData2;
import orders.OrderFailResponse;
import orders.OrderItem;
import orders.OrderRulesType;
import orders.OrderSubmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.StringCallback;
import utils.StringConcat;
import utils.StringVector;

/**
 * Order subscription.
 */
public abstract class OrderSubscription extends ActivityChartHelper {

    /**
     * Ids of requests sent for this subscription. It is a concurrent skip-list set, so adding and
     * iterating from different threads needs no locking. It is raw-typed, so readers cast its
     * elements to String.
     */
    public final Set pendingIds = new ConcurrentSkipListSet<String>();
    /**
     * Only set and read through setRunning and isRunning; nothing in this class acts on it.
     */
    public boolean running;
    public final WarningDialogState warningState = new WarningDialogState();
    public final StateBoundSubscription.MessageDialogState errorState = new StateBoundSubscription.MessageDialogState();
    public final CqeDialogState cqeDialog = new CqeDialogState();
    /**
     * Receives the CQE answer instead of cqeDialog when requestPreview runs with a cost report and
     * previewableToCqe set.
     */
    public final OrderResponseDispatcher cqeCallback = new OrderResponseDispatcher(this);
    public final OrderMessageState messageState = new OrderMessageState();
    /**
     * Progress shown while the server answers a submit. refreshIfStateChanged does not resubmit
     * while it is current, and isWaiting counts it as waiting.
     */
    public final StateBoundSubscription.ProgressDialogState waitState = new StateBoundSubscription.ProgressDialogState(false);
    /**
     * The handler passed to message dialogs built by MessageDialogFactory; getOrderPanel returns
     * this same instance.
     */
    public final OrderSubmitHandler ruleSet = new OrderSubmitHandler(this);
    /**
     * Progress for the cost-report preview. The preview callback drops its answer once this is no
     * longer the current state, so clearing it here effectively abandons a running preview.
     */
    public final StateBoundSubscription.ProgressDialogState refreshState = new StateBoundSubscription.ProgressDialogState(true, new Runnable() {
        @Override
        public void run() {
            refreshState.clearCurrent();
            postCheckStates();
        }
    });
    /**
     * Last cost report taken from a preview answer or from the simulation; getCostReport returns
     * it. It may be null, and it keeps its old value when the simulated JSON fails to parse.
     */
    public JSONObject euCostReport;

    /**
     * Constructor.
     */
    public OrderSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Remembers a non-empty request id; pending ids are cancelled on unsubscribe.
     */
    public void addPendingId(String id) {
        // Null or empty ids are skipped, so onUnsubscribe never calls cancelRequest with them.
        if (StringUtils.isNotEmpty(id)) {
            pendingIds.add(id);
        }
    }

    /**
     * Submits again on the worker thread unless the wait state is active.
     */
    public void refreshIfStateChanged() {
        // The wait-state check runs when the worker executes the runnable, not when it is posted,
        // so a wait started in between still blocks the resubmit.
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (getTable() != waitState) {
                    onSubmit();
                }
            }
        });
    }

    public abstract void onSubmit();

    /**
     * Clears the wait state and submits again.
     */
    public void restart() {
        // The wait state is cleared first, so the new submit does not begin with the old progress
        // still current.
        clearStateSync(waitState);
        onSubmit();
    }

    /**
     * Default hooks; subclasses may override them to block submits or to ask for confirmation.
     */
    public boolean isAllowed() {
        return true;
    }

    public boolean needsConfirmation() {
        return false;
    }

    /**
     * Returns true if the CQE service of the response can be requested.
     *
     * @param account      Account
     * @param record       Record
     * @param orderMessage order message
     */
    public boolean isPreviewable(Account account, Record record, OrderFailResponse orderMessage) {
        // All five conditions must hold: a non-null response, account and record, a non-empty
        // order id, and CqeManager agreeing to request that id. With a null record the result is
        // false, and requestPreview falls back to plain text.
        return orderMessage != null && account != null && record != null && StringUtils.isNotEmpty(orderMessage.getOrderId()) &&
                CqeManager.getCqeManager().shouldRequestService(orderMessage.getOrderId());
    }

    /**
     * Builds the CQE request parameters. account_id is put even when null, order_id only when msg
     * is non-null, sec_type and exchange only when non-empty, and conid always as text. rec must
     * be non-null. Example: msg null, secType "STK", empty exchange, conid 42 gives account_id,
     * sec_type=STK and conid=42.
     */
    public final Map buildRequestParams(String msg, String accountId, Record rec) {
        Map params = new HashMap();
        params.put("account_id", accountId);
        if (msg != null) {
            params.put("order_id", msg);
        }

        String secType = rec.getSecType();
        if (StringUtils.isNotEmpty(secType)) {
            params.put("sec_type", secType);
        }

        String exchange = rec.getExchange();
        if (StringUtils.isNotEmpty(exchange)) {
            params.put("exchange", exchange);
        }

        params.put("conid", String.valueOf(rec.getConidExch().getConid()));
        return params;
    }

    /**
     * The screen this subscription is bound to: its fragment, else its activity.
     */
    public Object getActivityHost() {
        return getOwner();
    }

    /**
     * Requests the CQE message for the service of the given response.
     *
     * @param msg failure response holding the service id
     */
    public void requestCqe(OrderFailResponse msg, Account account, Record record, StringCallback callback) {
        // A missing activity or an empty service id logs an error and returns without calling the
        // callback.
        Activity activity = getActivity();
        if (activity == null) {
            logger().err(".requestCqeMessage request failed due activity is null");
            return;
        }
        String serviceId = msg.getOrderId();
        if (StringUtils.isEmpty(serviceId)) {
            logger().err(".requestCqeMessage request failed due serviceId is null");
            return;
        }

        // The response's warning text becomes the order_id parameter. account must be non-null,
        // and the response's payload is passed along with the request.
        CqeManager.getCqeManager().request(activity, serviceId, buildRequestParams(msg.getWarning(), account.getAccountId(), record), null, msg.getPayload(), callback);
    }

    /**
     * Sends an order preview that asks for the EU cost report, then downloads the report's PDF.
     * The steps are: skip existing done orders, build the request with createOrderRequest, start
     * refreshState, and send the session. The answer sets euCostReport, then either shows a toast
     * or hands the report to OrderUtils.requestCostReportLinks.
     */
    public void requestOrderPreviewWithEuCostReport(OrderData order) {
        OrderItem orderItem = null;
        // null when there is no order or the order carries no status.
        Object status = order != null && order.hasOrderStatus() ? order.getOrderStatus() : null;
        // Skips only when the order has an id and its status is missing or done. For example, a
        // non-empty id with a done status returns, while an empty id always proceeds.
        if (order != null && StringUtils.isNotEmpty(order.getOrderId())
                && (status == null || OrderStatus.orderDone(status.toString()))) {
            CommonUtils2.logWithFlag(String.format("OrderSubscriptionLogic ignored to request Cost Report Order preview since order status is '%s'", status), true);
            return;
        }
        // A failed or null request logs and returns before refreshState starts, so no progress is
        // left showing.
        try {
            orderItem = createOrderRequest();
        } catch (InvalidDataException e) {
            CommonUtils2.logErrorWithCause(String.format("requestOrderPreviewWithIbkrEuCostReport: OrderPreview request failed due '%s'", e.getMessage()), e);
            return;
        }

        if (orderItem == null) {
            CommonUtils2.logError("requestOrderPreviewWithIbkrEuCostReport: Could not create order request.");
            return;
        }
        // Started before sending, so the answer's check against the current state sees
        // refreshState.
        refreshState.start();
        OrderPreviewSession orderPreviewSession = new OrderPreviewSession();
        // The order's fields are written into the session first; the EU_COST_REPORT flag set to
        // true is added after them.
        orderItem.serializeTo(orderPreviewSession);
        orderPreviewSession.addField(AlertFieldIds.EU_COST_REPORT.withValue(true));
        Control.getInstance().sendMessage(orderPreviewSession, new OrderPreviewPresenter(new OrderPreviewCallback() {
            @Override
            public void showPreview(OrderPreviewState previewState) {
                OrderPreviewSession.ImpactPreviewResponse previewMessage = previewState.resolveOrder();
                // The answer is dropped when refreshState is no longer current, for instance after
                // its runnable cleared it.
                if (getTable() != refreshState) {
                    CommonUtils2.logError("requestOrderPreviewWithIbkrEuCostReport: hourglass canceled, skip order preview response");
                    return;
                }
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logWithFlag("requestOrderPreviewWithIbkrEuCostReport OrderPreview data:" + previewMessage, true);
                }

                // The simulation assigns a fixed report; otherwise euCostReport is taken from this
                // response, which may be null.
                if (previewState.needsOrderSelection() || AllowedFeatures.euCostReportSimulation.isEnabled()) {
                    if (AllowedFeatures.euCostReportSimulation.isEnabled()) {
                        // Simulated cost report used while the simulation feature is on
                        try {
                            // A fixed simulated report replaces the server's report. A parse
                            // failure only logs and leaves euCostReport unchanged.
                            euCostReport = new JSONObject("{\"lang\":\"en\",\"template\":\"EU_COST_OPENING\",\"xmlData\":\"<EUCostReport>\\n  <clientName>ABC Enterprices</clientName>\\n  <accountNumber>U987655</accountNumber>\\n  <accountCurrency>EUR</accountCurrency>\\n  <contractIsin>JE00B1VS3333</contractIsin>\\n  <contractName>PHAG</contractName>\\n  <tradingCurrency>EUR</tradingCurrency>\\n  <direction>LONG</direction>\\n  <orderValueInTrdCcy>32,258</orderValueInTrdCcy>\\n  <investmentInBaseCcy>10,000</investmentInBaseCcy>\\n  <holdingPeriod>5</holdingPeriod>\\n  <totalInvestmentServicesCost value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  <totalFinancialInstrumentCost value=\\\"2.2\\\" percent=\\\"0.02%\\\"/>\\n  <totalThirdPartyPaymentsReceived value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <totalAggregatedCost value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  <ccInvestmentServices>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"38.72\\\" percent=\\\"0.39%\\\"/>\\n  </ccInvestmentServices>\\n  <ccCommissions>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <total value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  </ccCommissions>\\n  <ccExchangeFees>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccExchangeFees>\\n  <ccStampTaxes>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccStampTaxes>\\n  <ccFinancingCosts>\\n  <onGoing value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  <total value=\\\"6.46\\\" percent=\\\"0.06%\\\"/>\\n  </ccFinancingCosts>\\n  <ccBorrowFees>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccBorrowFees>\\n  <ccInvstSrvcOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInvstSrvcOther>\\n  <ccFinInstrumentCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccFinInstrumentCost>\\n  <ccSpreadCost>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccSpreadCost>\\n  <ccMgmtFees>\\n  <onGoing value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  <total value=\\\"2.20\\\" percent=\\\"0.02%\\\"/>\\n  </ccMgmtFees>\\n  <ccFinInstrOther>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccFinInstrOther>\\n  <ccAncillaryServices>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncillaryServices>\\n  <ccAncServOther>\\n  <onGoing value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccAncServOther>\\n  <ccTpartyPayements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccTpartyPayements>\\n  <ccInducements>\\n  <transactional value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  </ccInducements>\\n  <ccGrandTotal>\\n  <oneOff value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <onGoing value=\\\"8.66\\\" percent=\\\"0.09%\\\"/>\\n  <transactional value=\\\"32.26\\\" percent=\\\"0.32%\\\"/>\\n  <incidental value=\\\"-\\\" percent=\\\"0.00%\\\"/>\\n  <total value=\\\"40.91\\\" percent=\\\"0.41%\\\"/>\\n  </ccGrandTotal>\\n  </EUCostReport>\"}");
                        } catch (JSONException e) {
                            CommonUtils2.logError("AllowedFeatures.s_ibkrUuCostReportSimulation simulation fail");
                        }
                    } else {
                        euCostReport = previewMessage.getEuCostReport();
                    }
                } else {
                    euCostReport = previewMessage.getEuCostReport();
                }

                // Without a report, the progress is cleared and a toast is shown. With a report,
                // refreshState stays current and is handed to the downloader.
                if (euCostReport == null) {
                    CommonUtils2.logError("requestOrderPreviewWithIbkrEuCostReport: cannot request pdf because message.euCostReport() is missing");
                    clearStateSync(refreshState);
                    showToastOnUiThread(ResourceStrings.getString(StringIds.cost_report_missing));
                } else {
                    OrderUtils.requestCostReportLinks(euCostReport, new CostReportDownloader(OrderSubscription.this, refreshState) {
                        @Override
                        public File getReportFile() {
                            // The file goes in the public Downloads directory, named with an
                            // optional symbol prefix, "cost_impact_" and the time in whole
                            // seconds. For example, symbol XYZ at 12345678 ms gives
                            // XYZ_cost_impact_12345.pdf.
                            Record rec = OrderSubscription.this.getRecord();
                            String prefix = null;
                            if (rec != null && StringUtils.isNotEmpty(rec.getSymbol())) {
                                prefix = rec.getSymbol() + "_";
                            }
                            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                    (prefix == null ? "" : prefix) + "cost_impact_" + (System.currentTimeMillis() / 1000) + ".pdf");
                        }
                    });
                }
            }

            @Override
            public void onSubmit(String msg, OrderFailResponse orderMessage) {
                // A failed preview only logs the message; no state is changed here.
                CommonUtils2.logError(String.format("IBKR Cost Report OrderPreview request failed due '%s'", msg));
            }

            @Override
            public void onFailure(String msg) {
                // A timeout is routed through onSubmit with a null response, so it is logged
                // twice.
                onSubmit(msg, null);
                CommonUtils2.logError(String.format("IBKR Cost Report OrderPreview request timed out. '%s'", msg));
            }
        }));
    }

    /**
     * false by default. requestPreview uses it, together with previewableToCqe, to pick the
     * cqeCallback path.
     */
    public boolean hasCostReport() {
        return false;
    }

    public JSONObject getCostReport() {
        return euCostReport;
    }

    public String getSubtitle() {
        return null;
    }

    public EventContractSelector getEcSelector() {
        return null;
    }

    /**
     * Returns the handler made at construction, whereas createSubmitHandler builds a new one on
     * each call.
     */
    public OrderSubmitHandler getOrderPanel() {
        return ruleSet;
    }

    /** A new handler of the answers to an order this subscription submits. */
    public OrderSubmitHandler createSubmitHandler() {
        return new OrderSubmitHandler(this);
    }

    /** The subscription's order states were reset; screens that keep more state reset it too. */
    public void onStateReset() {
        logger().log(".onStateReset", true);
    }

    /** The wait for the server's answer is over: its progress goes. */
    public void dismissProgress() {
        clearStateSync(waitState);
    }

    /** The account the orders of this subscription are for, once one was given. */
    public Account subscribedAccount;

    public void subscribeToAccount(Account account) {
        subscribedAccount = account;
    }

    public Account getAccount() {
        return null;
    }

    public Record getRecord() {
        return null;
    }

    public OrderData getOrder() {
        return null;
    }

    /** The order sent and not answered yet; a failed submit clears it. */
    public OrderData pendingOrder;

    public void setPendingOrder(OrderData order) {
        // Assigned before onOrderUpdated runs, so overrides already see the new order.
        pendingOrder = order;
        onOrderUpdated();
    }

    /** The order of the screen changed; screens that show it override this. */
    public void onOrderUpdated() {
    }

    /** The order rules changed; screens that show them override this. */
    public void onOrderRulesUpdated() {
    }

    /**
     * Called by WarningDialogState once no warnings remain, the status is failed and there is no
     * service id.
     */
    public abstract void onFailure();

    /**
     * Shows the message, or requests the CQE preview when the response allows it.
     *
     * @param msg  message to be shown
     * @param fail failure response
     */
    public void preview(String msg, OrderFailResponse fail) {
        // Passes false for previewableToCqe, so the cqeCallback path is not taken.
        requestPreview(msg, fail, false);
    }

    /**
     * There are three outcomes. A previewable response with a cost report and the flag set goes to
     * cqeCallback. Any other previewable response shows cqeDialog at once and fills it when the
     * CQE answer arrives. A non-previewable response shows msg in the error dialog, except when
     * the flag and hasCostReport are both true; then nothing is shown.
     */
    public void requestPreview(String msg, OrderFailResponse fail, boolean previewableToCqe) {
        Account account = getAccount();
        Record rec = getRecord();
        if (isPreviewable(account, rec, fail)) {
            StringCallback cb;
            if (hasCostReport() && previewableToCqe) {
                // The dispatcher gets the message and response before the request is sent, so they
                // are in place when the answer arrives.
                cqeCallback.prepare(msg, fail);
                cb = new StringCallback() {
                    @Override
                    public void onError2(String error) {
                        // An error reaches the dispatcher as onStarted, without the error text.
                        cqeCallback.onStarted();
                    }

                    @Override
                    public void onResult(Object response) {
                        // The result is cast to CqeResult, so the request must deliver that type.
                        applyResponse((CqeResult) response);
                    }

                    public void applyResponse(CqeResult cqeResult) {
                        cqeCallback.onResponse(cqeResult);
                    }
                };
            } else {
                // The dialog is shown before the request, so it is up while loading; updatePreview
                // and markCancelled act on it later.
                cqeDialog.showPreview(msg, fail);
                cb = new StringCallback() {
                    @Override
                    public void onError2(final String error) {
                        // Both the error and the result are posted to the UI thread before the
                        // dialog is touched.
                        BaseTwsPlatform.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleError(error);
                            }
                        });
                    }

                    @Override
                    public void onResult(Object response) {
                        handleResult((CqeResult) response);
                    }

                    public void handleResult(final CqeResult preview) {
                        BaseTwsPlatform.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyPreview(preview);
                            }
                        });
                    }

                    public final void applyPreview(CqeResult preview) {
                        cqeDialog.updatePreview(preview);
                    }

                    public final void handleError(String err) {
                        CommonUtils2.logError("CQE request fail: " + err);
                        // Hides the loading indicator and records the cancel, so a dialog rebuilt
                        // later also hides it.
                        cqeDialog.markCancelled();
                    }
                };
            }
            requestCqe(fail, account, rec, cb);
        } else if (!previewableToCqe || !hasCostReport()) {
            setPriceText(msg);
        }
    }

    public void setPriceText(String msg) {
        errorState.show3(msg);
    }

    /** Asks again for the preview of the order, with its cost report. */
    public void refreshOrderDisplay() {
        // getOrder is null by default, and a null order passes the skip check. The default
        // createOrderRequest then returns null, so the call only logs.
        requestOrderPreviewWithEuCostReport(getOrder());
    }

    public void previewList(final List messages, OrderFailResponse fail) {
        previewMessages(messages, fail, false);
    }

    /**
     * Joins the messages with "\n" and no trailing newline. ["A","B"] gives "A\nB", and an empty
     * list gives "". Each element is cast to String.
     */
    public void previewMessages(final List messages, OrderFailResponse fail, boolean previewableToCqe) {
        StringBuilder sb = new StringBuilder();
        for (String s : (List<String>) messages) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(s);
        }
        requestPreview(sb.toString(), fail, previewableToCqe);
    }

    public Dialog getPriceDialog() {
        return messageState.getDialog();
    }

    public void showErrorWithDialog(String message) {
        errorState.showWithAction(message, finishAction);
    }

    public void showErrorWithCancel(String message) {
        // On confirmation the error dialog is cleared first, then the user is logged out with
        // OcraKeyStore.LOGOUT.
        errorState.showWithAction(message, new Runnable() {
            @Override
            public void run() {
                clearStateSync(errorState);
                LogoutManager.logout(OcraKeyStore.LOGOUT);
            }
        });
    }

    public abstract void onPreviewSuccess(Long orderId, Long parentId, String serviceId);

    public abstract void onPreview(Long orderId, Long parentId, boolean resetPanel);

    @Override
    public Subscription createSubscription() {
        return null;
    }

    public void reset() {
        // Starts the wait progress; MessageDialogFactory calls this before sending the chosen
        // option.
        waitState.start();
    }

    public boolean isWaiting() {
        // Only the wait, message and warning states count as waiting. The error, CQE and refresh
        // states do not.
        StateBoundSubscription.ActivityState state = getTable();
        return state == waitState || state == messageState || state == warningState;
    }

    /** The order is on its way: the subscription waits for the server's answer. */
    public boolean isLoading() {
        return isWaiting();
    }

    public void showMessage(OrderData2 message) {
        messageState.displayMessage(message);
    }

    /** A plain message (no server message behind it) in the error dialog; null takes it away. */
    public void showMessage(String message) {
        // null takes the error dialog away; any other text, including an empty one, is shown.
        if (message == null) {
            clearStateSync(errorState);
        } else {
            errorState.show(message);
        }
    }

    public void setRunning(boolean b) {
        this.running = b;
    }

    public boolean isRunning() {
        return running;
    }

    public void onRulesUpdate(OrderRulesType ruleType, JSONObject rules) {
        onOrderRulesUpdated();
    }

    /**
     * Unless the status is failed, onPreview runs at once with resetPanel true. The warnings are
     * posted either way and are applied later on the worker thread.
     */
    public void updateRules(Map rules, Long orderId, Long parentId, String serviceId, String orderStatus) {
        if (!OrderStatus.isFailed(orderStatus)) {
            onPreview(orderId, parentId, true);
        }
        warningState.postRequest(rules, orderId, parentId, serviceId, orderStatus);
    }

    public Dialog getErrorDialog() {
        return warningState.getDialog();
    }

    public abstract Record createRecord();

    /**
     * Creates the order request.
     */
    public OrderItem createOrderRequest() throws InvalidDataException {
        return null;
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        final Control c = Control.getInstance();
        // Each pending id is cancelled, then the set is cleared, so a second unsubscribe sends no
        // repeat cancels.
        pendingIds.forEach((Consumer<String>) c::cancelRequest);
        pendingIds.clear();
    }

    /**
     * Shows the warnings of a submit answer one dialog at a time. Each button choice removes that
     * warning, and the next one is then shown. When none remain, proceedIfNoWarnings reports
     * failure or success using the saved status and ids.
     */
    public class WarningDialogState extends StateBoundSubscription.ResumableDialogState {

        /**
         * Set by proceedIfNoWarnings while warnings remain; each attach clears it.
         */
        public boolean hasPendingWarnings;
        public final Map warnings = new HashMap();
        /**
         * The CQE callback for each coded warning, keyed by warning id. A rebuilt dialog reuses
         * it, so the CQE request is sent once per warning.
         */
        public final Map warningDialogs = new HashMap();

        /**
         * The answer's values saved by setWarnings for proceedIfNoWarnings.
         */
        public String status;
        public Long primaryId;
        public Long secondaryId;
        public String serviceId;

        @Override
        public boolean isPending() {
            return hasPendingWarnings;
        }

        @Override
        public void attach(Activity a) {
            hasPendingWarnings = false;
            super.attach(a);
        }

        @Override
        public Dialog createDialog(final Activity activity) {
            // Without warnings no dialog is made.
            if (warnings.isEmpty()) {
                return null;
            }

            // This is the first key of a HashMap, so the order among several warnings is not
            // fixed.
            String warningId = (String) warnings.keySet().iterator().next();
            final OrderSubmitMessage.Warning warning = (OrderSubmitMessage.Warning) warnings.get(warningId);

            final String warnTxt = warning.getText();
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logInfo(StringConcat.concat4("  Warning[", warningId, "]: ", warnTxt));
            }

            // null for a warning without a code. Otherwise it is a new callback the first time and
            // the stored one when the dialog is rebuilt.
            final CqeRequestCallback rr = warning.hasCode() ?
                    !warningDialogs.containsKey(warningId) ? new CqeRequestCallback(this::onCqeResponseChanged)
                            : (CqeRequestCallback) warningDialogs.get(warningId)
                    : null;

            if (warning.hasCode() && !warningDialogs.containsKey(warningId)) {
                warningDialogs.put(warningId, rr);
                CqeManager.getCqeManager().request(activity, warning.getCode(), null, null, warning.getJson(), rr);
            }

            ButtonMessageDialog md = new ButtonMessageDialog(activity, MessageBuilder.create()
                    .setPriority(16)
                    .setMessageId(warningId)
                    .setCancelable(true)
                    .setDismissible(getSavedFlag())
                    .setDuration(LayoutIds.dialog_warning)
                    .setOptions(Collections.emptyList())
                    .setTimeoutMillis(0L)
                    .setShowOnce(warning.hasCode()));
            md.setMessageSpanned(BaseUIUtil.htmlToSpanned(warnTxt));
            md.setTitle(ResourceStrings.getString(StringIds.warning));
            // Any selection removes the warning; the chosen option is not checked.
            md.populateButtons(ButtonMessageDialog.selectionKeys, null, null, selection -> onWarningSelected(warningId, selection));
            if (warning.hasCode()) {
                // The request may still be running. The dialog shows whatever the callback holds
                // now, and onCqeResponseChanged updates it later.
                if (rr.hasError()) {
                    md.showCqeError();
                } else {
                    md.showCqeResponse(rr.getResponse());
                }
            }
            return md;
        }

        @Override
        public int getDialogId() {
            return 16;
        }

        /**
         * Updates the shown warning dialog with the state of its CQE request.
         */
        public void onCqeResponseChanged() {
            // Looks up the callback by the shown dialog's message id, so an answer for one warning
            // refreshes the shown warning with its own callback's state. Without a dialog nothing
            // happens.
            Dialog dialog = getDialog();
            if (dialog != null) {
                ButtonMessageDialog md = (ButtonMessageDialog) dialog;
                CqeRequestCallback requestCallback = (CqeRequestCallback) warningDialogs.get(md.getMessageId());
                if (requestCallback != null) {
                    if (requestCallback.hasError()) {
                        md.showCqeError();
                    } else {
                        md.showCqeResponse(requestCallback.getResponse());
                    }
                }
            }
        }

        public final void onWarningSelected(String warningId, String selection) {
            // Clearing the saved flag means the next warning dialog is built with dismissible
            // false.
            warnings.remove(warningId);
            warningDialogs.remove(warningId);
            setSavedFlag(false);
            proceedIfNoWarnings();
        }

        /**
         * Replaces the whole state with a copy of the given map and drops the old CQE callbacks,
         * then calls setup and postCheckStates so the first warning can be shown.
         */
        public final void setWarnings(final String status, final Long primaryId, final Long secondaryId, final String serviceId, final Map warnings) {
            this.status = status;
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;
            this.serviceId = serviceId;
            this.warnings.clear();
            this.warnings.putAll(warnings);
            warningDialogs.clear();
            setSavedFlag(false);
            setup();
            postCheckStates();
        }

        public final void proceedIfNoWarnings() {
            if (warnings.isEmpty()) {
                // A failed status with an empty service id calls onFailure. A failed status with a
                // service id still reaches onPreviewSuccess.
                if (OrderStatus.isFailed(status) && StringUtils.isEmpty(serviceId)) {
                    onFailure();
                    return;
                }
                onPreviewSuccess(primaryId, secondaryId, serviceId);
            } else {
                // Warnings remain, so they are marked pending and the states are checked again.
                this.hasPendingWarnings = true;
                postCheckStates();
            }
        }

        /**
         * setWarnings runs later on the worker thread, not on the caller's thread.
         */
        public final void postRequest(final Map warnings, final Long orderId, final Long parentId, final String serviceId, final String orderStatus) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    setWarnings(orderStatus, orderId, parentId, serviceId, warnings);
                }
            };
            WorkerSubsystem.getInstance().post(action);
        }
    }

    /**
     * Holds the dialog for one server message. displayMessage builds its factory on the worker
     * thread, and createDialog rebuilds the dialog from it.
     */
    public class OrderMessageState extends StateBoundSubscription.ResumableDialogState {

        /**
         * null until displayMessage has run; createDialog needs it set.
         */
        public MessageDialogFactory messageFactory;
        public boolean showing;

        @Override
        public boolean isPending() {
            return showing;
        }

        @Override
        public void attach(Activity activity) {
            showing = false;
            super.attach(activity);
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return messageFactory.buildDialog(OrderSubscription.this, activity, ruleSet, getSavedFlag());
        }

        @Override
        public int getDialogId() {
            return 13;
        }

        public final void displayMessage(final OrderData2 message) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    if (CommonUtils2.isDebugEnabled()) {
                        CommonUtils2.logInfo(StringConcat.concat4("  msgId=", message.getValues1(), ", text: ", message.getValues2()));
                    }

                    StringVector options = message.getJoinedExtras();
                    if (CommonUtils2.isDebugEnabled()) {
                        CommonUtils2.logInfo(StringConcat.concat2("   options: ", options));
                    }
                    // showing is set before postCheckStates, so isPending already reports the
                    // message when the states are checked.
                    setSavedFlag(false);
                    messageFactory = new MessageDialogFactory(message);
                    setup();
                    showing = true;
                    postCheckStates();
                }
            };
            WorkerSubsystem.getInstance().post(action);
        }
    }

    /**
     * Error-style dialog for a failure response, later filled with the CQE preview or marked
     * cancelled.
     */
    public class CqeDialogState extends StateBoundSubscription.MessageDialogState {

        public OrderFailResponse orderRequest;
        public CqeResult preview;
        public boolean cancelRequested;

        @Override
        public Dialog createDialog(Activity activity, String msg, Runnable action) {
            // The cancel flag is applied again when the dialog is rebuilt.
            MessageDialog2 dlg = MessageDialog2.createForOrder(activity, msg, preview, action, orderRequest);
            if (cancelRequested) {
                dlg.hideLoading();
            }
            return dlg;
        }

        @Override
        public void showWithAction(String message, Runnable action) {
            // A new message drops the old preview and cancel flag, so they do not carry over into
            // it.
            preview = null;
            cancelRequested = false;
            super.showWithAction(message, action);
        }

        public void markCancelled() {
            cancelRequested = true;
            Dialog dlg = getDialog();
            if (dlg != null) {
                ((MessageDialog2) dlg).hideLoading();
            }
        }

        public void showPreview(String message, OrderFailResponse fail) {
            // The response is stored before the dialog is shown, so createDialog can pass it on.
            this.orderRequest = fail;
            this.show3(message);
        }

        public void updatePreview(CqeResult preview) {
            // The preview is stored before the shown dialog is updated, so a dialog built later
            // shows it too.
            this.preview = preview;
            final Dialog dlg = getDialog();
            if (dlg != null) {
                ((MessageDialog2) dlg).updateStatus(preview);
            }
        }
    }

    /**
     * Builds the dialog for a server message and sends the chosen option back.
     */
    public static class MessageDialogFactory extends OrderMessageDialogBuilder {

        /**
         * Taken from message.getQuantity() and sent back with the chosen option.
         */
        public final Long orderId;
        public OrderSubmitHandler rules;
        public OrderSubscription owner;

        public MessageDialogFactory(OrderData2 message) {
            super(message.getJoinedExtras().toStringArray(), null, message.getValues1(), message.getValues2(),
                    message.getOptionalValues(), message.getOrderId(), message.hasLabel(), message.isFlagged(),
                    message.getValues3(), message.getPrice(), true, message.getReference(), message.getContact(),
                    message.getExtraValuesText());
            orderId = message.getQuantity();
        }

        /**
         * Does nothing until buildDialog has set an owner. Otherwise it starts the wait progress,
         * sends the title, id, option and confirmable flag through rules, and records the returned
         * id for cancelling.
         */
        private void sendSelection(ButtonMessageDialog dlg, String option) {
            if (owner != null) {
                owner.reset();
                OrderData2 message = new OrderData2(getTitle(), orderId, option, isConfirmable(dlg));
                String id = Control.getInstance().sendOrderMessage(message, rules);
                owner.addPendingId(id);
            }
        }

        @Override
        public ButtonMessageDialog.SelectionListener createButtonListener(final ButtonMessageDialog dlg) {
            return new ButtonMessageDialog.SelectionListener() {
                @Override
                public void onSelected(String option) {
                    sendSelection(dlg, option);
                }
            };
        }

        public Dialog buildDialog(OrderSubscription owner, Activity activity, OrderSubmitHandler rules, boolean savedFlag) {
            // owner and rules are set before the dialog is built, since sendSelection reads them.
            this.owner = owner;
            this.rules = rules;
            return super.createDialog(activity, 13, savedFlag);
        }
    }
}
