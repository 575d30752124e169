/*
 * Shows one trade's details: a list of label/value rows under a header, a price panel for the
 * trade's instrument, and a group of action buttons. onCreateContent builds the adapter, header
 * views and price panel, so it must run before showTradeRow, which writes into them. Each
 * showTradeRow call clears and rebuilds the rows and buttons from the trade fields, gives the
 * conid's record to the subscription, and routes it through onRecordChanged to showRecord on the
 * UI thread. showRecord sets currentRecord, which most click handlers check before acting. Whether
 * the order-action buttons are expanded is kept in persistent user settings, not per trade.
 */
package atws.activity.trades;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.helper.widget.Flow;

import atws.activity.contractdetails.ContractDetailsActUtils;
import atws.activity.contractdetails.PricePanelViewModel;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.trades.unlimited.TradeCodesFormatter;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.YesNoBand;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnAdapter;
import atws.shared.util.BaseUIUtil;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;

import control.Control;
import control.Record;
import control.TradeAction;

import java.util.ArrayList;
import java.util.List;

import orders.OrderData;
import orders.OrderStatusRecord;

import resources.StringResources;

import app.contract.selection.ContractSelectedParcelable;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.OrderUiUtils;

public class TradeDetailsActivity extends TradeDetailsActivity2 implements ConfigMenuSupport {

    /**
     * The list counts header views as positions, so the header count is subtracted to get the
     * adapter row. With one header, position 3 is adapter row 2; a negative row is a header click
     * and is ignored. Only a highlighted row asks for the liquidation explanation.
     */
    private void onActionRowClick(ListView listView, AdapterView<?> o, View view, int i, long l) {
        final int row = i - listView.getHeaderViewsCount();
        if (row < 0) {
            return;
        }
        // The cast requires every adapter item to be a ClarificationBaseRow; showTradeRow fills
        // the list through TradeRowConfig.create.
        final ContractClarificationTable.ClarificationBaseRow contractClarificationRow = (ContractClarificationTable.ClarificationBaseRow) adapter.getItem(row);
        if (contractClarificationRow.isHighlighted()) {
            requestLiquidationExplanation();
        }
    }

    /**
     * These view fields are null until onCreateContent assigns them.
     */
    public View liquidationContainer;
    public TradeDetailsAdapter adapter;
    public ViewGroup orderDetailsPanel;
    public TextView orderDetailsDescription;
    public ChevronView orderDetailsChevron;
    public ViewGroup orderActionButtons;
    public ViewGroup onlyActionButtons;
    public Flow orderActionsFlow;
    public Flow onlyActionsFlow;
    /**
     * The button fields below point at the buttons made by the most recent showTradeRow call. A
     * button that call did not create keeps its earlier reference. onOrderStatus and showRecord
     * update enablement through these fields.
     */
    public View duplicateOrderButton;
    public View oppositeOrderButton;
    public View closePositionButton;
    public View exitStrategyButton;
    public View createAlertButton;
    public View bottomPanel;
    public View manageRecurringButton;
    public TradeDetailsPricePanel pricePanel;

    /**
     * The button is inflated without attaching, then added to the container by hand. It gets a
     * generated id because a ConstraintLayout Flow tracks views by id, and every copy of the
     * inflated layout would otherwise share the same id. The button is returned so the caller can
     * wire its click and enablement.
     */
    public final View addActionButton(ViewGroup container, Flow flow, @DrawableRes int drawable, @StringRes int stringRes) {
        final View button = getLayoutInflater().inflate(R.layout.trade_details_order_action_button, container, false);
        button.setId(View.generateViewId());
        container.addView(button);
        flow.addView(button);
        ((ImageView) button.findViewById(R.id.trade_action_icon)).setImageResource(drawable);
        ((TextView) button.findViewById(R.id.trade_action_text)).setText(stringRes);
        return button;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        adapter = new TradeDetailsAdapter(this);
        ListView listView = findViewById(R.id.trade_list);
        listView.setAdapter(adapter);
        // Row clicks are wired only when liquidation is allowed. This is the same condition under
        // which showTradeRow marks a trade as a liquidation.
        if (Control.getInstance().getAuthStore().isLiquidationAllowed()) {
            listView.setOnItemClickListener((o, view, i, l) -> onActionRowClick(listView, o, view, i, l));
        }

        // Inflating with the list as parent but not attaching gives list layout params. The header
        // is added with no data and as not selectable.
        View headerView = getLayoutInflater().inflate(R.layout.trade_detail_header, listView, false);
        listView.addHeaderView(headerView, null, false);
        listView.setNestedScrollingEnabled(true);

        liquidationContainer = headerView.findViewById(R.id.liquidation_container);
        orderDetailsPanel = headerView.findViewById(R.id.trade_order_details_panel);
        orderDetailsDescription = orderDetailsPanel.findViewById(R.id.trade_order_details_description);
        orderDetailsChevron = orderDetailsPanel.findViewById(R.id.trade_order_details_chevron);
        orderActionButtons = headerView.findViewById(R.id.trade_order_action_buttons);
        // Both button groups contain a view with the same flow id. Looking it up inside each group
        // gives each group its own Flow.
        orderActionsFlow = orderActionButtons.findViewById((R.id.trade_actions_flow));
        onlyActionButtons = headerView.findViewById(R.id.trade_only_action_buttons);
        onlyActionsFlow = onlyActionButtons.findViewById((R.id.trade_actions_flow));
        bottomPanel = findViewById(R.id.bottomPanel);
        manageRecurringButton = findViewById(R.id.manage_recurring_investment);
        // The price panel is created last, from the superclass's info text used as its subtitle.
        pricePanel = new TradeDetailsPricePanel(this, findViewById(R.id.pricePanel), info);
    }

    /**
     * currentRecord is the record last passed to showRecord and is read by the click handlers.
     * clickListenerSet makes the bond-report listener install once. That listener keeps the record
     * from the first showRecord call.
     */
    public Record currentRecord;
    public boolean clickListenerSet = false;

    /**
     * Price panel that, for forecast-enabled records, shows a yes/no event block in place of the
     * standard price fields.
     */
    public class TradeDetailsPricePanel extends PricePanelViewModel {

        public final View eventDataView;
        public final TextView companyNameView;
        public final TextView strikeMonthView;
        public final TextView yesBidPriceView;
        public final TextView noBidPriceView;
        public final YesNoBand yesNoBand;

        /**
         * requireViewById throws if a view is missing, so the panel layout must contain every id
         * used here. A click anywhere on the panel opens the instrument details. The event-info
         * view and the last-exchange area start hidden.
         */
        public TradeDetailsPricePanel(Activity activity, View panelView, String subtitle) {
            super(activity, panelView, null, false);
            resetSnapshotState();
            getDescriptionView().setText(subtitle);
            panelView.requireViewById(R.id.full_cd_icon).setVisibility(View.VISIBLE);
            panelView.setOnClickListener(this::onLastExchangeClick);

            eventDataView = panelView.requireViewById(R.id.event_data_cd);
            companyNameView = eventDataView.requireViewById(R.id.event_company_name);
            strikeMonthView = eventDataView.requireViewById(R.id.event_strike_month);
            yesBidPriceView = eventDataView.requireViewById(R.id.event_yes_bid_price);
            noBidPriceView = eventDataView.requireViewById(R.id.event_no_bid_price);

            yesNoBand = eventDataView.requireViewById(R.id.yes_no_band);

            eventDataView.requireViewById(R.id.event_info).setVisibility(View.GONE);

            setLastExchangeVisible(false);
        }

        /**
         * Non-forecast records hide the event block and use the base fields. Forecast records bind
         * the event data and then refresh the bid/ask panel and views with the flag set to true.
         */
        @Override
        public void updateFields(Record forRecord, int showMode) {
            if (!OrderUtils.isForecastEnabled(forRecord)) {
                eventDataView.setVisibility(View.GONE);
                super.updateFields(forRecord, showMode);
            } else {
                eventDataView.setVisibility(View.VISIBLE);
                bindEventData(forRecord);
                updateBidAskPanel(forRecord, true);
                updateBidAskViews(forRecord, true);
            }
        }

        /**
         * The company name falls back to the symbol. Subcategory and category each fall back to
         * the record's fallback values. Both non-empty, such as "Rates" and "Economics", gives
         * "Rates • Economics". Only one of them gives that one alone. Both empty leaves the
         * previous text in place. The yes and no prices are formatted against the strike, with the
         * last argument true only for the no side.
         */
        public final void bindEventData(Record record) {

            final ContractDetails details = record.getContractDetails();

            companyNameView.setText(details.getCompanyName() != null ? details.getCompanyName() : record.getSymbol());
            String subcategory = details.getSubCategory() != null ? details.getSubCategory() : record.getFallbackSubCategory();
            String category = details.getCategory() != null ? details.getCategory() : record.getFallbackCategory();
            if (StringUtils.isNotEmpty(subcategory) || StringUtils.isNotEmpty(category)) {
                String categoryInfo = StringUtils.isNotEmpty(subcategory) ? subcategory + (StringUtils.isNotEmpty(category) ? " \u2022 " : "") : "";
                strikeMonthView.setText((categoryInfo + (StringUtils.isNotEmpty(category) ? category : "")));
            }

            String strike = record.getStrike();
            String yesPrice = record.getYesPrice();
            String yesPercent = record.getYesPercent();
            String noPrice = record.getNoPrice();
            String noPercent = record.getNoPercent();

            yesBidPriceView.setText(ContractDetailsActUtils.formatPercentSpan(strike, yesPrice, yesPercent, false));
            noBidPriceView.setText(ContractDetailsActUtils.formatPercentSpan(strike, noPrice, noPercent, true));
            ContractDetailsActUtils.setYesNoPercentage(yesNoBand, yesPercent, noPercent);
        }

        /**
         * Writes to the external-position holder view and parses color tags. The constructor's
         * subtitle goes to the description view instead.
         */
        public void setSubtitle(String _subtitle) {
            BaseUIUtil.setTextWithColorTag(getExtPosHolderView(), _subtitle);
        }

        /**
         * Left empty, so the description text set in the constructor is not replaced through this
         * method.
         */
        @Override
        public void updateDescription() {
            // Do nothing
        }

        /**
         * Wired to the whole panel in the constructor, not only to a last-exchange view.
         */
        public final void onLastExchangeClick(View v) {
            getSubscription4().openInstrumentDetails();
        }
    }

    /**
     * Enablement is checked again here because each record update can change it. Close position is
     * disabled only when trading is not allowed and the record is closed. If trading is allowed it
     * stays enabled; if trading is disallowed but the record is open it also stays enabled.
     */
    public final void showRecord(Record r) {
        currentRecord = r;
        if (!clickListenerSet) {
            pricePanel.setBondReportListener(v -> onRecordInfoClick(r, v));
            clickListenerSet = true;
        }
        int mdShowMode = BaseUIUtil.getMktDataShowModeForRecord(r, r.getMarketDataKey(), false);
        pricePanel.updateRecordWithState(r, mdShowMode);
        BaseUIUtil.setEnabledWithAlpha(createAlertButton, canCreateAlert());
        BaseUIUtil.setEnabledWithAlpha(closePositionButton, !(!FeaturesHelper.getInstance().isTradingAllowed() && r.isClosed()));
    }

    public final void onRecordInfoClick(Record r, View v) {
        BaseUIUtil.openLinkOrDocument(this, r.getInfoUrl());
    }

    /**
     * Reads the subscription's record, not currentRecord. The record must exist and be tradable,
     * and the subscription must have a trade instrument.
     */
    public final boolean canCreateAlert() {
        TradeDetailsSubscription subscr = getSubscription4();
        Record r = subscr.getRecord();
        return subscr.hasTradeInstrument() && r != null && r.isTradable();
    }

    /**
     * Flips the persisted flag and shows or hides the order buttons to match. If the stored value
     * is expanded (true), it becomes false: the buttons are GONE and the chevron points DOWN. With
     * no settings nothing changes, while showTradeRow treats missing settings as expanded.
     */
    public final void toggleDetailsPanel(View v) {
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            final boolean isDetailsExpanded = settings.isDetailsExpanded();
            settings.setDetailsExpanded(!isDetailsExpanded);
            if (!isDetailsExpanded) {
                orderActionButtons.setVisibility(View.VISIBLE);
                orderDetailsChevron.setDirection(Chevron.Direction.UP);
            } else {
                orderActionButtons.setVisibility(View.GONE);
                orderDetailsChevron.setDirection(Chevron.Direction.DOWN);
            }
        }
    }

    public final void onClosePositionClick(String closePositionSymbol, View view) {
        if (currentRecord != null) {
            new OrderActionsHelper(this, ContractSelectedParcelable.fromRecord(currentRecord))
                    .createClosePositionOrder2(closePositionSymbol);
        }
    }

    /**
     * invested receives showTradeRow's isOrder flag.
     */
    public final void onExitStrategyClick(Character _action, Long orderId, boolean invested, View view) {
        showExitStrategy(_action, orderId, invested);
    }

    /**
     * Duplicate and opposite differ only in the final flag, which is true for the opposite order.
     * Neither handler checks currentRecord for null.
     */
    public final void onDuplicateOrderClick(OrderDataParcelable orderDataParcelable, String _conid, View view) {
        OrderActionsHelper.placeOrderCopyForRecord(this, currentRecord, orderDataParcelable, _conid, false);
    }

    public final void onOppositeOrderClick(OrderDataParcelable orderDataParcelable, String _conid, View view) {
        OrderActionsHelper.placeOrderCopyForRecord(this, currentRecord, orderDataParcelable, _conid, true);
    }

    /**
     * runOnUiThread runs the update at once when already on the UI thread and posts it otherwise.
     * This lets both subscription callbacks and showTradeRow call this method.
     */
    @Override
    public void onRecordChanged(Record r) {
        runOnUiThread(() -> showRecord(r));
    }

    /**
     * The account looked up may be null and is passed on as found. "trade_details" tags where the
     * alert request came from.
     */
    public final void onCreateAlertClick(String _accountId, View view) {
        if (currentRecord == null) {
            return;
        }
        final OrderActionsHelper orderActionsHelper = new OrderActionsHelper(this, ContractSelectedParcelable.fromRecord(currentRecord));
        final Account account = AllocationDataHolder.findByAccountId(_accountId);
        startActivity(OrderActionsHelper.createAlertIntent(this, orderActionsHelper.getContractDetails(), orderActionsHelper.getContractDetails().getCompanyName(),
                account, "trade_details"));
    }

    /**
     * parseConId's Integer.MAX_VALUE result is treated as no conid and sent as null, and an empty
     * tax-lot conid is also sent as null. The intent is marked transparent and opened through the
     * navigation host. symbol comes from the superclass.
     */
    public final void onChangeTaxLotsClick(String _conid, String taxLotConid, String tradeId, String accountId, View view) {
        int conidInt = ComboContract.parseConId(_conid);
        Intent _intent = TaxOptimizerWebAppActivity.createIntent(this, conidInt == Integer.MAX_VALUE ? null : conidInt, symbol, StringUtils.isNotEmpty(taxLotConid) ? taxLotConid : null,
                tradeId, accountId);
        _intent.putExtra("atws.activity.transparent", true);
        getNavigationHost().navigate(_intent);
    }

    public final void onManageRecurringClick(View v) {
        getSubscription4().openRecurringInvestment();
    }

    /**
     * For an investment (order) trade, the tool opens only while the subscription's order status
     * exists and is open, and it gets the order id. Otherwise it opens with no order id. Nothing
     * happens before a record is shown.
     */
    public final void showExitStrategy(Character _action, Long orderId, boolean isInvestmentTrade) {
        if (currentRecord != null) {
            final OrderActionsHelper orderActionsHelper = new OrderActionsHelper(this, ContractSelectedParcelable.fromRecord(currentRecord));
            if (isInvestmentTrade) {
                TradeDetailsSubscription _subscription4 = getSubscription4();
                OrderStatusRecord _orderStatusRec = _subscription4.getOrderSubscription();
                if (_orderStatusRec != null && _orderStatusRec.isOpen()) {
                    OrderActionsHelper.showExitStrategyTool(this, orderActionsHelper.getContractDetails(), _action, orderId);
                }
            } else {
                OrderActionsHelper.showExitStrategyTool(this, orderActionsHelper.getContractDetails(), _action, null);
            }
        }
    }

    /**
     * Starts with an empty clarification table. showTradeRow replaces the rows through getItems().
     */
    public static class TradeDetailsAdapter extends ColumnAdapter {
        public TradeDetailsAdapter(Activity activity) {
            super(activity, R.layout.trade_detail_row_layout, 0, new ContractClarificationTable(new String[0]));
        }
    }

    @Override
    public boolean shouldShowMenu() {
        return isDeviceAllowed();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_privacy_back_3dot;
    }

    @Override
    public int getContentLayout() {
        return R.layout.trade_detail;
    }

    /**
     * The subscription gets this activity's callbacks, so record and order-status updates arrive
     * in onRecordChanged and onOrderStatus.
     */
    @Override
    public TradeDetailsSubscription createTradeDetailsSubscription(String _conid, String _orderId) {
        return new TradeDetailsSubscription(_conid, _orderId, getSubscriptionCallbacks());
    }

    /**
     * An open order that is not event trading and not read-only enables exit strategy and
     * duplicate. The opposite order also needs the order to be unlocked. A closed order disables
     * all three. These calls act on the button fields from the last showTradeRow.
     */
    @Override
    public void onOrderStatus(OrderStatusRecord orderStatus, boolean readOnly) {
        boolean isOpen = orderStatus.isOpen();
        boolean isEventTrading = isOpen && orderStatus.isEventTrading();
        boolean showDuplicateOrderButton = !readOnly && isOpen && !isEventTrading;

        BaseUIUtil.setEnabledWithAlpha(exitStrategyButton, showDuplicateOrderButton);

        BaseUIUtil.setEnabledWithAlpha(duplicateOrderButton, showDuplicateOrderButton);
        BaseUIUtil.setEnabledWithAlpha(oppositeOrderButton, showDuplicateOrderButton && !orderStatus.isLocked());
    }

    @Override
    public void showTradeRow(Character _action, String merchantName, String size, String sizeNote, String currency, String price, String exchange, String accountId,
                                    String name, String tradeId, String ordExecId, String ordRef, String allocationAccount, String timeStr, String ownCommission, String netAmount,
                                    String realizedPnl, boolean isManageRecurring, boolean isPending, boolean showRegulatoryFeeLabels, Long orderId, String actionText,
                                    String orderDetails, boolean canCreatePositionAlert, String closePositionSymbol, String subTitle, boolean showEditOrderButtons,
                                    boolean showDuplicateOrderButton, boolean isTaxEligible, String _conid, String taxLotConid, boolean isLiquidation,
                                    ArrayList tradeCodes, String submitter, String ordId, String orderType, String tif, String priceStr, String quantity, String ioi,
                                    String positionEffect, String odd, String giveUpNfa) {
        // The record for this conid may be null. It is handed to the subscription at the end.
        final Record _r4 = Control.getInstance().getRecordByConid(_conid);
        // The adapter's own list is changed in place, so notifyDataSetChanged near the end is
        // needed to show the new rows.
        final List rows = adapter.getItems();
        rows.clear();
        pricePanel.setSubtitle(subTitle);

        // Only liquidation trades on sessions that allow liquidation are marked and highlighted.
        final boolean isTransparent;
        if (Control.getInstance().getAuthStore().isLiquidationAllowed()) {
            isTransparent = isLiquidation;
        } else {
            isTransparent = false;
        }
        // With no action code there is no action row, and the size-note branch below cannot apply.
        final TradeAction tradeAction = _action != null ? TradeAction.fromCode(_action) : null;
        if (tradeAction != null) {
            // merchantName wins over the action label. A liquidation appends the abbreviation in
            // parentheses, and a pending trade is wrapped in the SIDE_PENDING format. If both
            // apply, liquidation takes precedence.
            String _sideLabel = StringUtils.isNotEmpty(merchantName) ? merchantName : tradeAction.getLabel();
            if (isTransparent) {
                _sideLabel = _sideLabel + " (" + StringResources.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")";
            } else if (isPending) {
                _sideLabel = StringResources.getFormattedString(R.string.SIDE_PENDING, _sideLabel);
            }
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.ACTION), _sideLabel, PrivacyDisplayMode.NORMAL, false).setSelected(isTransparent);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        // sizeNote replaces size only for investment-type actions. Otherwise size is shown if
        // present, and with neither value there is no size row.
        if (StringUtils.isNotEmpty(sizeNote) && (tradeAction != null) && tradeAction.isInvestmentType()) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.SIZE), sizeNote, PrivacyDisplayMode.NORMAL, false);
            rows.add(TradeRowConfig.create(rowBuilder));
        } else if (!StringUtils.isEmpty(size)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.SIZE), size, PrivacyDisplayMode.NORMAL, false);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (StringUtils.isNotEmpty(price)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.PRICE), OrderUiUtils.formatPriceText(currency, price), PrivacyDisplayMode.NORMAL, true);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (CommonUtils2.hasItems(tradeCodes)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.TRADE_CODES), TradeCodesFormatter.format(this, tradeCodes), PrivacyDisplayMode.NORMAL, false);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (StringUtils.isNotEmpty(exchange)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.EXCHANGE), exchange, PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(timeStr)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.TIME), timeStr, PrivacyDisplayMode.NORMAL, false)));
        }
        // The account row uses MASK privacy, while net amount and realized P&L below use HIDE.
        if (StringUtils.isNotEmpty(accountId)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.ACCOUNT), accountId, PrivacyDisplayMode.MASK, true)));
        }
        if (StringUtils.isNotEmpty(name)) {
            rows.add(TradeRowConfig.create(new TradeRowConfig.RowBuilder(StringResources.getString(R.string.NAME), name, PrivacyDisplayMode.NORMAL, false)));
        }
        if (StringUtils.isNotEmpty(ownCommission)) {
            // The same value is labelled as a regulatory fee or as commission, depending on the
            // flag.
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(showRegulatoryFeeLabels ? R.string.REGULATORY_FEE : R.string.COMMISSION), OrderUiUtils.formatPriceText(currency, ownCommission), PrivacyDisplayMode.NORMAL, false);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (StringUtils.isNotEmpty(submitter)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.SUBMITTER), submitter, PrivacyDisplayMode.NORMAL, false);
            rows.add(TradeRowConfig.create(rowBuilder));
        }

        if (StringUtils.isNotEmpty(netAmount)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.NET_AMOUNT), OrderUiUtils.formatPriceText(currency, netAmount), PrivacyDisplayMode.HIDE, true);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (StringUtils.isNotEmpty(realizedPnl)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.REALIZED_PNL), OrderUiUtils.formatPriceText(currency, realizedPnl), PrivacyDisplayMode.HIDE, true);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (StringUtils.isNotEmpty(tradeId)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.EXCH_EXEC_ID), tradeId, PrivacyDisplayMode.NORMAL, true);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (StringUtils.isNotEmpty(ordExecId)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.EXCH_ORDER_ID), ordExecId, PrivacyDisplayMode.NORMAL, true);
            rows.add(TradeRowConfig.create(rowBuilder));
        }
        if (StringUtils.isNotEmpty(ordRef)) {
            TradeRowConfig.RowBuilder rowBuilder = new TradeRowConfig.RowBuilder(StringResources.getString(R.string.ORDER_ID), ordRef, PrivacyDisplayMode.NORMAL, true);
            rows.add(TradeRowConfig.create(rowBuilder));
        }

        // The liquidation container is only ever shown here, never hidden, so it stays visible for
        // later calls on this screen.
        if (isTransparent) {
            liquidationContainer.setVisibility(View.VISIBLE);
        }

        // The crypto trade row is decided from the record of this trade's conid, not from the
        // record shown by an earlier call.
        if (_r4 != null && SecurityType.isCrypto(_r4.getSecType())) {
            addTradeRow(actionText, adapter, rows);
        }
        // If the allocation account is found, its enabled flag decides. Otherwise it is enabled
        // only when accountId equals allocationAccount. For example, an empty allocationAccount
        // leaves the match check, which is false unless accountId is also empty.
        final boolean accountIdMatches = (accountId != null && accountId.equals(allocationAccount));

        boolean enableTaxlots = accountIdMatches;
        if (StringUtils.isNotEmpty(allocationAccount)) {
            final Account acct = AllocationDataHolder.findByAccountId(allocationAccount);
            if (acct != null) {
                enableTaxlots = acct.isEnabled();
            }
        }

        // An order trade uses the collapsible order-button group under the details panel. Any
        // other trade uses the always-visible group.
        boolean isOrder = orderId != null;
        ViewGroup actionButtons = onlyActionButtons;
        Flow actionsFlow = onlyActionsFlow;
        if (isOrder) {
            actionButtons = orderActionButtons;
            actionsFlow = orderActionsFlow;
            orderDetailsDescription.setText(orderDetails);
            orderDetailsPanel.setOnClickListener(this::toggleDetailsPanel);
        }
        PersistentSettings settingsMap = UserPersistentStorage.getSettings();
        // Missing settings count as expanded.
        boolean detailsExpanded = settingsMap == null  || settingsMap.isDetailsExpanded();
        BaseUIUtil.setVisibleOrGone(onlyActionButtons, !isOrder);
        BaseUIUtil.setVisibleOrGone(orderActionButtons, isOrder && detailsExpanded);
        orderDetailsChevron.setDirection(detailsExpanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
        BaseUIUtil.setVisibleOrGone(orderDetailsPanel, isOrder);
        // Keeps the group's first child and removes the buttons added by the previous call. A
        // group with only that child removes zero views.
        actionButtons.removeViews(1, actionButtons.getChildCount() - 1);

        // Without this button, closePositionButton keeps its earlier reference.
        if (canCreatePositionAlert && OrderUtils.isForecastEligible(_r4)) {
            closePositionButton = addActionButton(actionButtons, actionsFlow, R.drawable.close_white, R.string.CLOSE_POSITION);
            closePositionButton.setOnClickListener(v -> onClosePositionClick(closePositionSymbol, v));
        }
        // Order edit buttons are only offered for an order id the subscription does not mark as raw order status
        final boolean hideOrderButtons = ordId == null || getSubscription4().isPending();

        // A position counts as available when there is an order id, or when the subscription's
        // order status is open.
        final OrderStatusRecord _orderStatusRec = getSubscription4().getOrderSubscription();
        final boolean isPositionAvailable = (ordId != null || (_orderStatusRec != null && _orderStatusRec.isOpen()));

        final boolean isRecordClosed = _r4.isClosed();
        // Exit strategy is enabled on an open record when the trade is not an order, or when it is
        // an order with an available position.
        if (showEditOrderButtons && !hideOrderButtons) {
            exitStrategyButton = addActionButton(actionButtons, actionsFlow, 2131232277, R.string.EXIT_STRATEGY);
            exitStrategyButton.setOnClickListener(v -> onExitStrategyClick(_action, orderId, isOrder, v));
            BaseUIUtil.setEnabledWithAlpha(exitStrategyButton, !isRecordClosed && (!isOrder || isPositionAvailable));
        }

        if (showDuplicateOrderButton && isOrder && !hideOrderButtons) {
            duplicateOrderButton = addActionButton(actionButtons, actionsFlow, 2131231165, R.string.DUPLICATE_ORDER);
            oppositeOrderButton = addActionButton(actionButtons, actionsFlow, 2131232278, R.string.OPPOSITE_ORDER);
            OrderDataParcelable orderDataParcelable;
            if (ordId == null) {
                orderDataParcelable = OrderDataParcelable.fromOrderData(new OrderData.RulesOrderData(_orderStatusRec, null));
            } else {
                // Long.valueOf and Double.parseDouble throw on non-numeric text. Quantity "0.5"
                // marks the order fractional, while an empty or "0" quantity does not.
                orderDataParcelable = new OrderDataParcelable()
                        .setAccountId(accountId)
                        .setAction(tradeAction != null ? tradeAction.getName() : null)
                        .setSize(size)
                        .setPrice(priceStr)
                        .setOrderId(Long.valueOf(ordId))
                        .setOrderType(orderType)
                        .setTimeInForce(tif)
                        .setOrderRef(ordRef)
                        .setParentOrderId(orderId)
                        .setFractional(StringUtils.isNotEmpty(quantity) && Double.parseDouble(quantity) > 0.0);
            }
            // Both buttons share one parcel; the opposite flag in the handler sets the direction.
            duplicateOrderButton.setOnClickListener(v -> onDuplicateOrderClick(orderDataParcelable, _conid, v));
            oppositeOrderButton.setOnClickListener(v -> onOppositeOrderClick(orderDataParcelable, _conid, v));
            // Both buttons need an open record, an available position and a non-empty time in
            // force. The opposite button also needs a parcel that is not read-only.
            BaseUIUtil.setEnabledWithAlpha(duplicateOrderButton, !isRecordClosed && isPositionAvailable && StringUtils.isNotEmpty(tif));
            BaseUIUtil.setEnabledWithAlpha(oppositeOrderButton, !isRecordClosed && isPositionAvailable && !orderDataParcelable.isReadOnly() && StringUtils.isNotEmpty(tif));
        }

        // The create-alert button is always added. canCreateAlert here still sees the
        // subscription's previous record, and showRecord checks it again after setRecord below.
        createAlertButton = addActionButton(actionButtons, actionsFlow, 2131231135, R.string.CREATE_ALERT);
        createAlertButton.setOnClickListener(v -> onCreateAlertClick(accountId, v));
        BaseUIUtil.setEnabledWithAlpha(createAlertButton, canCreateAlert());

        // Tax lots
        if (Control.getInstance().getAuthStore().isTaxLotAllowed() && isTaxEligible && enableTaxlots && StringUtils.isNotEmpty(tradeId)) {
            // Reached only when the tax-lot feature is allowed, the trade is tax-eligible, the
            // account check passed and there is a trade id. The click sends allocationAccount as
            // the account.
            final View changeTaxlotsButton = addActionButton(actionButtons, actionsFlow, 2131232366, R.string.CHANGE_TAX_LOTS);
            changeTaxlotsButton.setVisibility(View.VISIBLE);
            changeTaxlotsButton.setOnClickListener(v -> onChangeTaxLotsClick(_conid, taxLotConid, tradeId, allocationAccount, v));
        } else if (CommonUtils2.isLogEnabled()) {
            CommonUtils2.logWarning("Taxlot button was hidden due: " + (!Control.getInstance().getAuthStore().isTaxLotAllowed() ? " no allowed feature received" : "") +
                    (!isTaxEligible ? " no Tax eligible flag received" : "") +
                    (!enableTaxlots ? " trade was made not for accountStr" : "") +
                    (StringUtils.isEmpty(tradeId) ? " no trade id found" : ""));
        }

        adapter.notifyDataSetChanged();
        // setRecord comes first, so onRecordChanged shows the subscription's updated record in the
        // price panel and re-evaluates enablement.
        getSubscription4().setRecord(_r4);
        onRecordChanged(getSubscription4().getRecord());

        // The bottom panel is only ever shown here, never hidden by this method.
        if (isManageRecurring) {
            bottomPanel.setVisibility(View.VISIBLE);
            manageRecurringButton.setOnClickListener(this::onManageRecurringClick);
        }
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        // The exit-strategy result is handled before the superclass handles the activity result.
        OrderActionsHelper.onExitStrategyResult(this, requestCode, resultCode, data);
        super.onActivityResultGuarded2(requestCode, resultCode, data);
    }

    @Override
    public String getSubscriptionName() {
        return "TradeDetailsActivity";
    }
}
