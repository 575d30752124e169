/*
 * Trade detail screen with a header panel (symbol, company logo, summary text) above a list of
 * label/value rows built from trade fields. The parent drives it: showTradeRow rebuilds the rows
 * and passes the record to onRecordChanged, which rebinds the header on the UI thread and requests
 * the company logo. The logo arrives either from the size request callback or, after a download,
 * through fileDownloadListener, which reloads it. showTradeDetailsDialog and showTradeDataDialog
 * refresh the description lines after the parent has handled them. headerHelper is created in
 * onCreateContent and disposed in onPause, and the logo listener is removed in onBeforeDestroy.
 */
package atws.impact.transactionhistory;

import resources.StringResources;

import app.logging.StringUtils;

import app.contractdetails.topPanel.TopPanelHolder;

import app.contracts.SecurityType;

import app.trades.Trade;

import impact.trades.ImpactTradeDetailsSubscription;

import impacttrades.ErrorDetailSupport;

import tradeutil.TradeLabels;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.trades.TradeDetailsActivity2;
import atws.activity.trades.TradeRowConfig;
import atws.activity.trades.ContractClarificationTable;
import atws.activity.trades.unlimited.TradeCodesFormatter;
import atws.app.R;
import atws.shared.logos.CompanyLogoManager;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderDisplayUtil;

import control.AppType;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import orders.OrderStatusRecord;

import ixrivik.BaseRemoteFileDownloader;

import utils.CommonUtils2;
import utils.OrderUiUtils;

import ws.services.AggTradeDataService;

public class ImpactTradeDetailsActivity extends TradeDetailsActivity2 {
    // widgets
    public TextView descriptionView;
    public TextView description2View;
    /**
     * Adapter whose item list showTradeRow clears and refills on every call.
     */
    public TradeRowAdapter rowAdapter;
    public View bottomPanel;
    public View manageRecurringView;
    public View liquidationView;

    /**
     * Created in onCreateContent. onBackPressed, onPause and onRecordUpdated use it without a null
     * check, so they rely on onCreateContent having run first.
     */
    public TradeDetailsHeader headerHelper;
    /**
     * Limits requestLogo to one call per activity instance once a record with a company name is
     * seen. The size-based load still runs on every record update.
     */
    public boolean logoRequested = false;
    /**
     * Read from the intent extra, falling back to the aggregate trade's type when the result is
     * UNKNOWN. It decides the summary format and whether the crypto trade-mode row is added.
     */
    public SecurityType secType;

    /**
     * The download callback may not run on the UI thread, so the reload is posted. The file name
     * and URL are ignored, and the logo is reloaded for the subscription's current record.
     */
    private void onFileDownloaded(String filename, String url) {
        runOnUiThread(() -> reloadCompanyLogo());
    }

    private void onLiquidationClick(View v) {
        requestLiquidationExplanation();
    }

    private void onRecordUpdated(Record record) {
        headerHelper.bind(record, symbol);
        requestCompanyLogo();
    }

    /**
     * Registers the download listener, makes a one-time logo request when the record has a company
     * name, and then always asks for the sized logo of the current record.
     */
    private void requestCompanyLogo() {
        ImpactTradeDetailsSubscription subscription = (ImpactTradeDetailsSubscription) getSubscription4();
        Record record = subscription.getRecord();

        CompanyLogoManager.getInstance().addListener(fileDownloadListener);

        if (record != null && StringUtils.isNotEmpty(record.getCompanyName()) && !logoRequested) {
            CompanyLogoManager.getInstance().requestLogo(record, CompanyLogoManager.CompanyLogoType.MARK_SMALL);
            logoRequested = true;
        }

        loadCompanyLogo(record);
    }

    private void loadCompanyLogo(Record record) {
        // The bitmap comes back through setLogoBitmap, which ignores null, so a missing logo
        // leaves the header's current image in place.
        CompanyLogoManager.getInstance().requestLogoForSize(
                record, CompanyLogoManager.CompanyLogoType.MARK_SMALL, headerHelper.hashCode(), bitmap -> this.setLogoBitmap(bitmap));
    }

    private void reloadCompanyLogo() {
        ImpactTradeDetailsSubscription subscription = (ImpactTradeDetailsSubscription) getSubscription4();
        loadCompanyLogo(subscription.getRecord());
    }

    public final void setLogoBitmap(Bitmap b) {
        if (b != null) {
            headerHelper.setCompanyLogo(b);
        }
    }

    /**
     * Kept in a field so that onBeforeDestroy removes the same instance that was registered; a new
     * method reference would be a different object.
     */
    public final BaseRemoteFileDownloader.DownloadListener2 fileDownloadListener = this::onFileDownloaded;

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        disableHeader();
        super.onCreateContent(savedInstanceState);

        rowAdapter = new TradeRowAdapter(this);
        ListView listView = findViewById(R.id.trade_list);
        listView.setAdapter(rowAdapter);

        // Inflated against the list without attaching it, so its layout params suit the list. It
        // is then added as a list header so it scrolls with the rows.
        View headerView = getLayoutInflater().inflate(R.layout.impact_trade_detail_header, listView, false);
        listView.addHeaderView(headerView);
        listView.setNestedScrollingEnabled(true);

        descriptionView = headerView.findViewById(R.id.description);
        description2View = headerView.findViewById(R.id.description_2);

        bottomPanel = findViewById(R.id.bottomPanel);
        manageRecurringView = findViewById(R.id.manage_recurring_investment);

        Bundle extras = getIntent().getExtras();
        // With no extras at all, the type starts as UNKNOWN. An aggregate trade, when present,
        // then replaces UNKNOWN with its own type.
        secType = extras != null ? SecurityType.fromCode(extras.getString("atws.activity.secType")) : SecurityType.UNKNOWN;
        if (secType == SecurityType.UNKNOWN && aggTrade != null) {
            secType = aggTrade.getSecType();
        }

        liquidationView = headerView.findViewById(R.id.liquidation_container);
        liquidationView.setOnClickListener(this::onLiquidationClick);

        // The same root view is passed for both the portrait and landscape panels.
        headerHelper = new TradeDetailsHeader(this, (ViewGroup) getRootView2(), (ViewGroup) getRootView2(), secType);

        // For an aggregate trade, the first line shows info and the second line is hidden until a
        // summary update rebinds them.
        if (aggTrade != null) {
            if (descriptionView != null) {
                descriptionView.setText(info);
            }
            if (description2View != null) {
                description2View.setVisibility(View.GONE);
            }
        }
    }

    public final void onManageRecurringClick(View v) {
        ImpactTradeDetailsSubscription subscription = (ImpactTradeDetailsSubscription) getSubscription4();
        subscription.openRecurringInvestment();
    }

    @Override
    public void onBeforeDestroy() {
        CompanyLogoManager.getInstance().removeListener(fileDownloadListener);
        super.onBeforeDestroy();
    }

    /**
     * Stocks and funds get both description lines from ErrorDetailSupport. Every other type gets
     * one line made of the trade label, a space and info, and the second line is hidden. Example:
     * label "Bought" with info "10 @ 5" gives "Bought 10 @ 5".
     */
    public final void updateSummary(Trade trade, boolean isLiquidation) {
        if (SecurityType.isStock(secType) || SecurityType.isFund(secType)) {
            ErrorDetailSupport.bindOrderDetails(trade, descriptionView, description2View);
        } else {
            if (descriptionView != null) {
                descriptionView.setText(TextUtils.concat(TradeLabels.tradeLabel(trade, isLiquidation), " ", info));
            }
            if (description2View != null) {
                description2View.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same split as updateSummary, but the label comes from the aggregate trade.
     */
    public final void updateAggSummary(AggTradeDataService.AggTrade aggTrade, boolean isLiquidation) {
        if (SecurityType.isStock(secType) || SecurityType.isFund(secType)) {
            ErrorDetailSupport.bindAggTrade(aggTrade, descriptionView, description2View);
        } else {
            if (descriptionView != null) {
                descriptionView.setText(TextUtils.concat(TradeLabels.aggTradeLabel(aggTrade, isLiquidation), " ", info));
            }
            if (description2View != null) {
                description2View.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showTradeDetailsDialog(Trade trade, boolean isLiquidationTrade) {
        super.showTradeDetailsDialog(trade, isLiquidationTrade);
        updateSummary(trade, isLiquidationTrade);
    }

    @Override
    public void showTradeDataDialog(AggTradeDataService.AggTrade aggTrade, AggTradeDataService.TradeDetails tradeDetails) {
        super.showTradeDataDialog(aggTrade, tradeDetails);
        // A null tradeDetails is treated as a non-liquidation trade.
        updateAggSummary(aggTrade, tradeDetails != null && tradeDetails.isLiquidationTrade());
    }

    @Override
    public void onRecordChanged(Record record) {
        // May be called from a non-UI thread, and is also called directly by showTradeRow.
        runOnUiThread(() -> onRecordUpdated(record));
    }

    /**
     * Order status updates are ignored on this screen.
     */
    @Override
    public void onOrderStatus(OrderStatusRecord orderStatusRecord, boolean disablePreviewRows) {
    }

    @Override
    public int getContentLayout() {
        return R.layout.impact_trade_detail;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    @Override
    public List getPrivacyToggleViews() {
        return headerHelper != null ? headerHelper.getPrivacyToggles() : Collections.emptyList();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the header reports an active task.
        if (!headerHelper.hasActiveTask()) {
            super.onBackPressed();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // 203: explanation of HSBC transaction fees
        if (id == 203) {
            Dialog d = BaseUIUtil.createTitledDialog(
                    this,
                    StringResources.getString(R.string.TRANSACTION_FEES_HSBC_TOOLTIP_TEXT),
                    R.string.DONE,
                    0, null, null,
                    StringResources.getString(R.string.TRANSACTION_FEES));
            // Cancelable, so back dismisses the dialog as well as the Done button.
            d.setCancelable(true);
            return d;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        headerHelper.dispose();
    }

    @Override
    public void showTradeRow(Character symbolSuffix, String conidex, String exMarketVal, String exSymbol, String currency, String avgPx,
                                     String exchange, String acctName, String name, String execId, String exchOrderId, String orderId,
                                     String endPosition, String time, String commission, String netAmount, String realPnL,
                                     boolean isInvestment, boolean hideOrderInfoVal, boolean isCommNotice, Long timestamp,
                                     String tradeMode, String companyName, boolean isHostAmount, String hostCurrency, String extPosHolderText,
                                     boolean isGroup, boolean isSecondLevel, boolean isIOS, String conid, String info, boolean isLiquidationTrade,
                                     ArrayList tradeCodes, String tax, String taxPercent, String secTypeCode, String dslCurrency, String dslValue,
                                     String regulatoryFeeName, String vatName, String vatAmount, String totalToPay, String transactionFees) {

        // The record is looked up by conid and set on the subscription before onRecordChanged, so
        // the header and logo bind to this trade's contract.
        ImpactTradeDetailsSubscription subscription = (ImpactTradeDetailsSubscription) getSubscription4();
        subscription.setRecord(Control.getInstance().getRecordByConid(conid));
        onRecordChanged(subscription.getRecord());

        // The adapter's own list is changed in place, and notifyDataSetChanged runs only after
        // every row is added. Rows appear in the order of the checks below, and each is added only
        // when its value is non-empty.
        List rows = rowAdapter.getItems();
        rows.clear();

        // True only when the auth store allows liquidation info and this trade is a liquidation;
        // only then is the liquidation panel made visible.
        boolean isLiquidationAccount = Control.getInstance().getAuthStore().isLiquidationInfoAllowed() && isLiquidationTrade;

        if (StringUtils.isNotEmpty(acctName)) {
            // Account text uses MASK, while net amount, fees, tax, total to pay and realized PnL
            // use HIDE. The privacy toggle therefore treats them differently from the NORMAL rows.
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.ACCOUNT), acctName, PrivacyDisplayMode.MASK, true)));
        }

        if (StringUtils.isNotEmpty(avgPx)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.AVG_PX_LABEL_LONG), OrderUiUtils.formatPriceText(currency, avgPx), PrivacyDisplayMode.NORMAL, true)));
        }

        if (CommonUtils2.isNonEmptyCollection(tradeCodes)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.TRADE_CODES), TradeCodesFormatter.format(this, tradeCodes), PrivacyDisplayMode.NORMAL, false)));
        }

        if (StringUtils.isNotEmpty(exchange)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.EXCHANGE), exchange, PrivacyDisplayMode.NORMAL, false)));
        }

        if (StringUtils.isNotEmpty(time)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.TIME), time, PrivacyDisplayMode.NORMAL, false)));
        }

        if (StringUtils.isNotEmpty(name)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.NAME), name, PrivacyDisplayMode.NORMAL, false)));
        }

        if (StringUtils.isNotEmpty(netAmount)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.NET_AMOUNT), OrderUiUtils.formatPriceText(currency, netAmount), PrivacyDisplayMode.HIDE, true)));
        }

        boolean isHSBC = AppType.hsbc();
        // Commission is skipped when isHSBC is true. isCommNotice relabels the same value as a
        // regulatory fee.
        if (StringUtils.isNotEmpty(commission) && !isHSBC) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(isCommNotice ? R.string.REGULATORY_FEE : R.string.COMMISSION), OrderUiUtils.formatPriceText(currency, commission), PrivacyDisplayMode.NORMAL, true)));
        }

        // When isHSBC is true, the row gets a count of 203, the same id that onCreateDialog
        // answers with the fee explanation dialog.
        if (StringUtils.isNotEmpty(transactionFees)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.TRANSACTION_FEES), OrderUiUtils.formatPriceText(currency, transactionFees), PrivacyDisplayMode.HIDE, true)
                    .setCount(isHSBC ? Integer.valueOf(203) : null)));
        }

        if (StringUtils.isNotEmpty(vatAmount)) {
            // When no tax name is given, the generic value-added tax label is used.
            String taxName = StringUtils.isNotEmpty(vatName) ? vatName : StringResources.getString(R.string.VALUE_ADDED_TAX);
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(taxName, OrderUiUtils.formatPriceText(currency, vatAmount), PrivacyDisplayMode.HIDE, true)));
        }

        if (StringUtils.isNotEmpty(totalToPay)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.TOTAL_TO_PAY), OrderUiUtils.formatPriceText(currency, totalToPay), PrivacyDisplayMode.HIDE, true)));
        }

        if (StringUtils.isNotEmpty(realPnL)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.REALIZED_PNL), OrderUiUtils.formatPriceText(currency, realPnL), PrivacyDisplayMode.HIDE, true)));
        }

        if (StringUtils.isNotEmpty(orderId)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.ORDER_ID), orderId, PrivacyDisplayMode.NORMAL, true)));
        }

        if (StringUtils.isNotEmpty(execId)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.EXCH_EXEC_ID), execId, PrivacyDisplayMode.NORMAL, true)));
        }

        if (StringUtils.isNotEmpty(exchOrderId)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.EXCH_ORDER_ID), exchOrderId, PrivacyDisplayMode.NORMAL, true)));
        }

        if (isLiquidationAccount) {
            liquidationView.setVisibility(View.VISIBLE);
        }

        // Only crypto trades get the extra trade-mode row, appended after all the others.
        if (SecurityType.isCrypto(secType)) {
            addTradeRow(tradeMode, rowAdapter, rows);
        }

        headerHelper.showSummary(symbol, secType, info, exchange, extPosHolderText);
        rowAdapter.notifyDataSetChanged();

        // The recurring-investment panel is only made visible here. Its click opens the
        // subscription's recurring investment.
        if (isInvestment) {
            bottomPanel.setVisibility(View.VISIBLE);
            manageRecurringView.setOnClickListener(this::onManageRecurringClick);
        }
    }

    @Override
    public ImpactTradeDetailsSubscription createTradeDetailsSubscription(String conid, String orderId) {
        return new ImpactTradeDetailsSubscription(conid, orderId, getSubscriptionCallbacks());
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactTradeDetailsActivity";
    }

    public static class TradeDetailsHeader extends TopPanelHolder {

        public TradeDetailsHeader(FragmentActivity activity, ViewGroup portraitTopPanel, ViewGroup landscapeTopPanel, SecurityType secType) {
            super(activity, activity.getSupportFragmentManager(), portraitTopPanel, landscapeTopPanel, secType);
        }

        /**
         * Funds show symbol, name and exchange through setSymbolAndName. Other types build a
         * symbol label: it is combined with an exchange label when the order-eligibility check
         * passes, wrapped for bidirectional text when an activity exists, and written to whichever
         * symbol views exist.
         */
        public void showSummary(String symbol, SecurityType secType, String info, String exchange, String extPosHolderText) {
            CharSequence symbolLabel = symbol;
            if (SecurityType.isFund(secType)) {
                setSymbolAndName(symbol, info, exchange);
            } else {
                // Without an activity, the plain symbol is used and is not wrapped.
                if (activity != null) {
                    if (OrderDisplayUtil.isOrderEligible(
                            Boolean.TRUE, exchange, secType.getCode(), null, extPosHolderText, null, secType.isBagKind())) {
                        Activity activity = this.activity;
                        symbolLabel = OrderDisplayUtil.formatWithRelativeSize(activity, symbol,
                                BaseUIUtil.buildLabel(activity, secType, exchange, exchange, null));
                    }
                    symbolLabel = BaseUIUtil.wrapWithBidi(symbolLabel);
                }
                if (symbolExchange != null) {
                    symbolExchange.setText(symbolLabel);
                }
                if (symbolExchangeAlt != null) {
                    symbolExchangeAlt.setText(symbolLabel);
                }
            }
            // External position text is written only when both holder views exist.
            if (extPosHolder != null && extPosHolderAlt != null) {
                BaseUIUtil.setTextWithColorTag(extPosHolder, extPosHolderText);
                BaseUIUtil.setTextWithColorTag(extPosHolderAlt, extPosHolderText);
            }
        }

        /**
         * Left empty, so record updates never change the holder; showSummary sets it instead.
         */
        @Override
        public void updateExtPosHolder(Record record) {
        }
    }

    public static class TradeRowAdapter extends ColumnAdapter {

        public TradeRowAdapter(Activity activity) {
            // Starts with an empty column table. Rows come from getItems in showTradeRow.
            super(activity, R.layout.impact_trade_detail_row_layout, 0, new ContractClarificationTable(new String[0]));
        }
    }
}
