/*
 * Base activity for trade details screens. On create it reads the execution id, trade time,
 * liquidation flag, symbol, info and an optional JSON trade from the intent extras. It reuses the
 * current TradeDetailsSubscription or creates one, and hands it the parsed AggTrade. Details come
 * either from a Trade or from an AggTrade with optional TradeDetails, and both paths are flattened
 * into the abstract showTradeRow that subclasses render. A liquidation explanation dialog (id 178)
 * is backed by the subscription's CQE request and is refreshed on resume from the subscription's
 * CQE status.
 */
package atws.activity.trades;

import account.Account;
import account.AllocationDataHolder;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ColumnAdapter;

import contract.clarification.ClarificationCache;

import app.logging.StringUtils;

import control.Record;

import app.http2.CqeManager;
import app.http2.CqeResult;

import crypto.ContractClarificationOrigin;

import app.dialog3.MessageDialog2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import orders.OrderStatusRecord;

import org.json.JSONException;
import org.json.JSONObject;

import resources.StringResources;

import atws.activity.trades.ContractClarificationTable.ClarificationRow;

import app.attrs.SubscriptionMgr;

import app.trades.Trade;

import app.market.ValueFormatter;

import utils.CommonUtils2;
import utils.DateUtils2;

import ws.services.AggTradeDataService.AggTrade;
import ws.services.AggTradeDataService.TradeDetails;

public abstract class TradeDetailsActivity2 extends BaseActivity {

    /**
     * This is restored from getCurrentSubscription or created in onCreateContent. Several methods
     * below dereference it without a null check, so they rely on onCreateContent having run.
     */
    public TradeDetailsSubscription tradeSubscription;
    /**
     * Only onCreateDialog for dialog 178 sets this. It is null until that dialog is first built,
     * which is why its users check it.
     */
    public MessageDialog2 progressDialog;

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        // If the explanation dialog is still open on resume, it is brought up to date: a finished
        // request shows its result, a failed one stops the loading indicator, and a pending one is
        // left as it is.
        if (progressDialog != null && progressDialog.isShowing()) {
            TradeDetailsSubscription.CqeStatus cqeStatus = tradeSubscription.getCqeStatus();
            if (cqeStatus == TradeDetailsSubscription.CqeStatus.DONE) {
                progressDialog.updateStatus(tradeSubscription.getCqeResult());
            } else if (cqeStatus == TradeDetailsSubscription.CqeStatus.FAILED) {
                progressDialog.hideLoading();
            }
        }

    }

    /**
     * This is the callback target of a clarification row. The row is dropped from the adapter's
     * items only when asked, but the adapter is notified in every case so the list redraws.
     */
    public static void removeRow(ColumnAdapter adapter, ClarificationRow row, boolean removeFromAdapter) {
        if (removeFromAdapter) {
            adapter.getItems().remove(row);
        }
        adapter.notifyDataSetChanged();
    }

    public void addTradeRow(String contractKey, ColumnAdapter adapter, List ret) {
        // A row is added to ret only for a non-empty contract key that the clarification cache
        // allows requesting with the POSITION origin. The row's callback later removes it from the
        // given adapter.
        if (StringUtils.isNotEmpty(contractKey) && ClarificationCache.getInstance().canRequest(contractKey,
                ContractClarificationOrigin.POSITION)) {
            final ClarificationRow row = new ClarificationRow(contractKey);
            row.setClarification(removeFromAdapter -> removeRow(adapter, row, removeFromAdapter));
            ret.add(row);
        }
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    public abstract int getContentLayout();

    /** Whether the screen is going away: finishing or already destroyed. */
    public boolean isFinishing2() {
        return isFinishing() || isDestroyed();
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return SubscriptionMgr.tradeDetailsSubscription;
    }

    /**
     * This is called only when no current subscription exists. It receives the execution id and
     * time taken from the intent extras, either of which may be null.
     */
    public abstract TradeDetailsSubscription createTradeDetailsSubscription(String executionId, String tradeTime);

    @Override
    public TradeDetailsSubscription getSubscription4() {
        return tradeSubscription;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onCreateContent(Bundle bundle) {
        // An existing subscription is reused, so a new one is created only when none is current.
        final TradeDetailsSubscription subscription = (TradeDetailsSubscription) getCurrentSubscription();
        liquidation = getIntent().getBooleanExtra("atws.trade.liquidation", false);
        String executionId = getIntent().getStringExtra("atws.trade.execId");
        String dateTime = getIntent().getStringExtra("atws.trade.time");
        tradeSubscription = subscription != null ? subscription :
                    createTradeDetailsSubscription(executionId, dateTime);
        setContentView(getContentLayout());
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.getNavigationView().setOnClickListener(this::onNavigationClick);
        }

        Bundle extras = getIntent().getExtras();
        // If there are no extras or no JSON extra, no AggTrade is built. Unparsable JSON is logged
        // and also leaves aggTrade null.
        String unlimitedJson = extras != null ? extras.getString("atws.trade.unlimited.json") : "";
        if (StringUtils.isNotEmpty(unlimitedJson)) {
            try {
                // The code-to-description map is read unchecked and may be null. It is handed to
                // AggTrade as it is.
                HashMap<String, String> mapCodeDescription = (HashMap<String, String>) getIntent().
                        getSerializableExtra("atws.trade.unlimited.code_desc");
                aggTrade = new AggTrade(new JSONObject(unlimitedJson), mapCodeDescription);
            } catch (JSONException e) {
                CommonUtils2.logError("TradeDetails: No valid unlimited trade object");
            }
        }

        String symbolFromExtras = extras != null ? extras.getString("atws.trade.symbol") : "";
        // A non-empty extra wins. Otherwise the parsed trade's symbol is used, and with no parsed
        // trade the empty or null extra value is kept.
        symbol = StringUtils.isEmpty(symbolFromExtras)
                ? aggTrade != null ? aggTrade.getSymbol() : symbolFromExtras
                : symbolFromExtras;

        String infoFromExtras = extras != null ? extras.getString("atws.trade.info") : "";
        // The fallback order is the same as for symbol, except that the parsed trade's description
        // is preferred. For example, with no info extra and a trade whose description is empty,
        // its symbol is used.
        info = StringUtils.isEmpty(infoFromExtras)
                ? aggTrade != null ? StringUtils.isNotEmpty(aggTrade.getDescription()) ? aggTrade.getDescription() : aggTrade.getSymbol() : infoFromExtras
                : infoFromExtras;

        // The subscription gets the parsed trade, or null when none was supplied or parsing
        // failed.
        getSubscription4().setAggTradeData(aggTrade);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hideLoading();
        }
    }

    /**
     * This does nothing until dialog 178 has been created.
     */
    public void showProgressDialog(CqeResult cqeResult) {
        if (progressDialog != null) {
            progressDialog.updateStatus(cqeResult);
        }
    }

    public void requestLiquidationExplanation() {
        // The status is reset before the dialog is shown, so onResumeSetup does not treat an
        // earlier request as done or failed.
        tradeSubscription.resetCqeStatus();
        // 178 is the id of the liquidation explanation dialog
        TradeDetailsActivity2.this.showDialog(178);
        // When the CQE service should not be asked, only the loading indicator is hidden. The
        // dialog keeps the text it already has, which is initially the default explanation.
        if (CqeManager.getCqeManager().shouldRequestService("explain_liquidation_trades")) {
            tradeSubscription.requestCqe(TradeDetailsActivity2.this);
        } else {
            if (progressDialog != null) {
                progressDialog.hideLoading();
            }
        }
    }

    public void showTradeDetails(Trade trade) {
        // A null trade, or a screen that is finishing or destroyed, is ignored, so no dialog is
        // opened on an activity that is going away.
        if (trade != null && !isFinishing2()) {
            showTradeDetailsDialog(trade, liquidation);
        }
    }

    public void showTradeData(AggTrade aggTrade, TradeDetails tradeDetails) {
        if (aggTrade != null && !isFinishing2()) {
            showTradeDataDialog(aggTrade, tradeDetails);
        }
    }

    /**
     * The Trade fills showTradeRow by position. The caller's flag lands in the isLiquidationTrade
     * slot, the trade currency lands in tag, and codes and the five order fields (type, tif, size,
     * limit price, cash size) are null. Many neighbouring parameters are Strings, so a reordering
     * would still compile.
     */
    public void showTradeDetailsDialog(Trade trade, boolean showNonGuaranteedLabel) {
        showTradeRow(trade.getLiquidityFlag(), trade.getSideLabel(), trade.getRoundedNetAmountPlaceholder(),
                trade.getQtySigned(), trade.getTradeCurrency(),
                trade.getBookId(), trade.getSecondaryCode(), trade.getAccountName(), trade.getFxRate(),
                trade.getOrderReference(), trade.getCcpOrderId(), trade.getIbOrderId(), trade.getAccountId(),
                ValueFormatter.formatTime(trade, Calendar.getInstance()), ValueFormatter.formatCommission(trade),
                ValueFormatter.formatCostBasis(trade), ValueFormatter.formatPnl(trade),
                trade.isNonGuaranteed(), trade.isPendingFund(), trade.isZeroCommission(),
                trade.getOrderId(), trade.getContractClarificationType(), trade.getOrderDescription(),
                trade.canClosePosition(), trade.getTradePrice(),
                trade.getExecutionId(), trade.hasExitStrategy(), trade.isAllowDuplicateOpposite(),
                trade.isAllowTaxOptimizer(), trade.getContractDescription(), trade.getCurrency(),
                showNonGuaranteedLabel, null, trade.getSubmitter(),
                null, null, null, null, null, trade.getFeeLabel(),
                ValueFormatter.format(trade.getFeeReportedAmount()), ValueFormatter.format(trade.getTotalToPay()),
                ValueFormatter.format(trade.getTransactionFees()));
    }

    public void showTradeDataDialog(AggTrade aggTrade, TradeDetails tradeDetails) {
        // aggTrade is required, while tradeDetails is optional. Every detail-only argument falls
        // back to "", false or null when tradeDetails is null.
        String accountName = aggTrade.getAccountId();
        Account account = AllocationDataHolder.findAccount(accountName);
        // The account id is replaced by the account's display name when a matching account with a
        // non-empty name exists. Otherwise the raw id is shown.
        accountName = account != null && StringUtils.isNotEmpty(account.getDisplayName()) ? account.getDisplayName() : accountName;

        // Without details, zero commission is inferred from an aggregated commission equal to 0.
        // The order description is then built from the side label, raw size, symbol and contract
        // description, joined by single spaces. The formatted position fills the tradePrice slot,
        // the external position holder fills contractKey, and the conid fills contractDescription.
        showTradeRow(aggTrade.getEffectiveSide().getCode(), aggTrade.getEffectiveSide().getLabel(),
                ValueFormatter.format(aggTrade.getSize()), null, aggTrade.getCurrency(),
                aggTrade.getExchange(), aggTrade.getExchangeTradeId(),
                accountName, "", aggTrade.getExchangeOrderId(),
                tradeDetails != null ? tradeDetails.getExchangeOrderId() : "",
                tradeDetails != null ? tradeDetails.getCcpOrderId() : "",
                aggTrade.getAccountId(), DateUtils2.DATE_TIME_FORMAT.format(aggTrade.getTradeTime()),
                ValueFormatter.format(aggTrade.getCommission()), ValueFormatter.format(aggTrade.getNetAmount()),
                ValueFormatter.format(aggTrade.getRealizedPnl()), tradeDetails != null && tradeDetails.isRecurringInvestment(), aggTrade.isPendingFund(),
                tradeDetails != null ? tradeDetails.isZeroCommission() : aggTrade.getCommission() == 0, aggTrade.getOrderId(),
                aggTrade.getContractClarificationType(),
                tradeDetails != null && StringUtils.isNotEmpty(tradeDetails.getFullDescription())
                        ? tradeDetails.getFullDescription()
                        : aggTrade.getEffectiveSide().getLabel() + " " + aggTrade.getSize() + " " + aggTrade.getSymbol() + " " + aggTrade.getContractDescription(),
                tradeDetails != null && tradeDetails.canClosePosition(),
                tradeDetails != null ? ValueFormatter.format(Double.valueOf(tradeDetails.getPosition())) : "",
                aggTrade.getExternalPositionHolder(),
                tradeDetails != null && tradeDetails.hasExitStrategy(),
                tradeDetails != null && tradeDetails.isAllowDuplicateOpposite(),
                tradeDetails != null && tradeDetails.isAllowTaxOptimizer(),
                aggTrade.getConid(),
                "",
                tradeDetails != null && tradeDetails.isLiquidationTrade(),
                aggTrade.getCodes(),
                tradeDetails != null ? tradeDetails.getSubmitter() : "",
                tradeDetails != null ? tradeDetails.getOrderType() : null,
                tradeDetails != null ? tradeDetails.getTif() : null,
                tradeDetails != null ? tradeDetails.getOrderSize() : null,
                tradeDetails != null ? tradeDetails.getLimitPrice() : null,
                tradeDetails != null ? tradeDetails.getOrderCashSize() : null,
                tradeDetails != null ? tradeDetails.getFeeLabel() : null,
                tradeDetails != null ? ValueFormatter.format(Double.valueOf(tradeDetails.getFeeReportedAmount())) : null,
                tradeDetails != null ? ValueFormatter.format(Double.valueOf(tradeDetails.getTotalToPay())) : null,
                tradeDetails != null ? ValueFormatter.format(Double.valueOf(tradeDetails.getTransactionFees())) : null
        );
    }

    /**
     * Subclasses receive one trade flattened into 43 positional values and render them. The Trade
     * path and the AggTrade path fill these values differently, so any String may be null or empty
     * depending on which path was used.
     */
    public abstract void showTradeRow(Character side, String sideLabel,
                                         String netAmount, String qtySigned, String currency,
                                         String exchange, String secondaryCode,
                                         String settlementCurrency, String fxRate,
                                         String exchangeOrderId, String ccpOrderId, String ibOrderId,
                                         String accountId, String orderTime, String commission,
                                         String costBasis, String pnl, boolean isNoch,
                                         boolean isPendingFund, boolean zeroCommission,
                                         Long conId, String contractClarificationType,
                                         String orderDescription, boolean canClosePosition,
                                         String tradePrice, String contractKey,
                                         boolean hasExitStrategy, boolean allowDuplicateOpposite,
                                         boolean allowTaxOptimizer,
                                         String contractDescription, String tag,
                                         boolean isLiquidationTrade, ArrayList codes,
                                         String submitter, String orderType,
                                         String tif, String orderSize,
                                         String limitPrice, String orderCashSize,
                                         String feeLabel, String feeReportedAmount,
                                         String totalToPay, String transactionFees);

    public abstract void onOrderStatus(OrderStatusRecord orderStatusRecord, boolean svcDateReceived);

    public abstract void onRecordChanged(Record record);

    @Override
    public Dialog onCreateDialog(final int dialogId, Bundle args) {
        // Only the liquidation dialog is built here, and its first content is the subscription's
        // current CQE result. Closing it removes the dialog, so the next showDialog(178) calls
        // this method again and builds a fresh one.
        if (dialogId == 178) {
            progressDialog = MessageDialog2.createSimple(this,
                    StringResources.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION), tradeSubscription.getCqeResult(),
                    () -> dismissTradeDialog(dialogId));
            progressDialog.setTitle(R.string.TRADE_LIQUIDATION_MESSAGE);
            return progressDialog;
        }
        return super.onCreateDialog(dialogId, args);
    }

    public final void dismissTradeDialog(int dialogId) {
        removeDialog(dialogId);
    }

    /**
     * symbol and info are filled in onCreateContent. Either may be null or empty when neither the
     * extras nor a parsed trade supply a value.
     */
    public String symbol;
    public String info;
    /**
     * This comes from the liquidation extra and is false when the extra is missing. It becomes the
     * label flag that showTradeDetails passes on.
     */
    public boolean liquidation;
    /**
     * This is parsed from the JSON extra and is null when that extra is absent or invalid.
     */
    public AggTrade aggTrade;
}
