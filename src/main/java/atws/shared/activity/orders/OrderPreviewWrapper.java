/*
 * Fills an already inflated order preview layout with the results of a preview request. The
 * constructor looks up the views once and can wire an exchange selector and an order conditions
 * controller. updateOrderPreviewData runs for each new preview. It picks between the cost-details
 * list and the plain amount rows, and between a server-supplied cash table and the fixed margin
 * grid, then fills allocations, notices, conditions and the one-cancels-another group. A cost
 * report click either opens the entry view's report or sends a request answered by
 * CostReportCallback, which reaches the root, host and log through the static accessors.
 */
package atws.shared.activity.orders;

import app.oca.OcaGroupManager;
import app.oca.OcaOrder;
import app.oca.OneCancelsAnotherPreview;
import app.oca.OneCancelsAnotherOrderDescription;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.StringUtils;
import app.activity.base.OrderDisplayUtils;
import app.contracts.ContractDetails;
import app.contracts.ComboContract;

import atws.activity.orders.AttachedOrderType;
import atws.activity.orders.ecselector.EventContractSelector;
import atws.shared.control.AEventSide;
import atws.shared.orders.preview.ExchangeSelector;
import atws.shared.ui.StagedOcaOrderListFooterViewHolder;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import com.google.gson.GsonBuilder;

import control.AllowedFeatures;
import control.AppType;
import control.Record;
import control.TradeAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import order.state.CashAccountData;
import order.state.OrderData;
import order.state.OrderPreviewSession.ImpactPreviewResponse;
import order.state.OrderPreviewState;

import orders.OrderRulesResponse;

import org.json.JSONObject;

import utils.NumberUtils;

/**
 *  Order preview data wrapper/controller
 *  It injects order preview data into the order preview view
 */
public class OrderPreviewWrapper {
    /**
     * The latest amount text from the preview, read by updateAmountView. Only the path without
     * cost details writes it, so it must be set before updateAmountView runs.
     */
    public String amountValue;
    /**
     * The auto-conversion notice. It stays null until its ViewStub is first inflated and is reused
     * afterwards, so the stub is inflated at most once.
     */
    public View expandedView;
    public final utils.PrefixedLogger2 log = new utils.PrefixedLogger2("OrderPreviewWrapper");
    public final OrderEntryView host;
    public final Record record;
    public final View root;
    public final TextView headerText;
    public final LinearLayout previewTable;
    public final LinearLayout previewTableRows;
    public final View marginTable;
    public final RecyclerView costDetailsList;
    public final View costReportContainer;
    public final TextView costReportButton;
    public final View previewDetails;
    public final TextView amountLabel;
    public final TextView amountView;
    public final TextView commissionLabel;
    public final TextView commissionView;
    public final TextView totalView;
    public final TextView ocaNoteView;
    public final TextView footnoteView;
    public final TextView marginLabel;
    public final TextView equityPost;
    public final TextView initialMarginPost;
    public final TextView maintenanceMarginPost;
    public final TextView excessLiquidityPost;
    public final TextView actionView;
    public final TextView equityChange;
    public final TextView initialMarginChange;
    public final TextView maintenanceMarginChange;
    public final TextView excessLiquidityChange;
    public final TextView equityCurrent;
    public final TextView initialMarginCurrent;
    public final TextView maintenanceMarginCurrent;
    public final TextView excessLiquidityCurrent;
    public final View incompleteNotice;
    public final View allocationsContainer;
    public final ViewGroup allocationAccounts;
    public final ViewGroup allocationQuantities;
    public final ViewGroup allocationAmounts;
    public final View commissionNoticeRow;
    public final TextView commissionNoticeText;
    /**
     * Null when the layout has no exchange selector; each use of it is guarded by a null check.
     */
    public ExchangeSelector previewHelper;
    public final OrderPreviewDetails extraSection;
    public final TextView warningHtmlView;
    /**
     * Obtained by casting the entry view's web context. The cost report callback sends its
     * download through it.
     */
    public final OrderEntryDownloadManagerMediator downloadMediator;
    /**
     * Null unless the conditions feature is allowed and the layout contains the conditions view.
     */
    public final OrderConditionsController conditionsController;
    public final View ocaOrdersView;
    public final LinearLayout attachedOrdersList;
    public final StagedOcaOrderListFooterViewHolder attachedOrdersBinder;

    /**
     * Looks up every child view a single time. The layout must contain the preview table with its
     * rows, the commission notice row and the conditions section with its OCA list, because those
     * lookups are dereferenced with no null check.
     */
    public OrderPreviewWrapper(View inflated, Record inputRecord, OrderEntryView entryHost) {
        host = entryHost;
        this.record = inputRecord;
        root = inflated;
        headerText = (TextView) inflated.findViewById(ViewIds.preview_header_text);
        previewTable = (LinearLayout) inflated.findViewById(ViewIds.preview_table);
        previewTableRows = (LinearLayout) previewTable.findViewById(ViewIds.table_rows);
        marginTable = inflated.findViewById(ViewIds.margin_table);
        costDetailsList = (RecyclerView) inflated.findViewById(ViewIds.cost_details_list);
        costReportContainer = inflated.findViewById(ViewIds.cost_report_container);
        costReportButton = (TextView) inflated.findViewById(ViewIds.cost_report_button);
        // The label is the localized link text, then a space and an arrow whose direction follows
        // the layout direction.
        costReportButton.setText(new StringBuilder().append(StringResources.getString(StringIds.cost_report_link))
                .append(BaseUIUtil.isRightToLeft() ? " \u2196" : " \u2197").toString());
        previewDetails = inflated.findViewById(ViewIds.preview_details);
        amountLabel = (TextView) inflated.findViewById(ViewIds.amount_label);
        amountView = (TextView) inflated.findViewById(ViewIds.amount_value);
        commissionLabel = (TextView) inflated.findViewById(ViewIds.commission_label);
        commissionView = (TextView) inflated.findViewById(ViewIds.commission_value);
        totalView = (TextView) inflated.findViewById(ViewIds.total_value);
        ocaNoteView = (TextView) inflated.findViewById(ViewIds.oca_note);
        footnoteView = (TextView) inflated.findViewById(ViewIds.footnote);
        marginLabel = (TextView) inflated.findViewById(ViewIds.margin_label);
        equityPost = (TextView) inflated.findViewById(ViewIds.equity_post);
        initialMarginPost = (TextView) inflated.findViewById(ViewIds.initial_margin_post);
        maintenanceMarginPost = (TextView) inflated.findViewById(ViewIds.maintenance_margin_post);
        excessLiquidityPost = (TextView) inflated.findViewById(ViewIds.excess_liquidity_post);
        actionView = (TextView) inflated.findViewById(ViewIds.action_text);
        equityChange = (TextView) inflated.findViewById(ViewIds.equity_change);
        initialMarginChange = (TextView) inflated.findViewById(ViewIds.initial_margin_change);
        maintenanceMarginChange = (TextView) inflated.findViewById(ViewIds.maintenance_margin_change);
        excessLiquidityChange = (TextView) inflated.findViewById(ViewIds.excess_liquidity_change);
        equityCurrent = (TextView) inflated.findViewById(ViewIds.equity_current);
        initialMarginCurrent = (TextView) inflated.findViewById(ViewIds.initial_margin_current);
        maintenanceMarginCurrent = (TextView) inflated.findViewById(ViewIds.maintenance_margin_current);
        excessLiquidityCurrent = (TextView) inflated.findViewById(ViewIds.excess_liquidity_current);
        incompleteNotice = inflated.findViewById(ViewIds.incomplete_notice);
        allocationsContainer = inflated.findViewById(ViewIds.allocations_container);
        allocationAccounts = (ViewGroup) inflated.findViewById(ViewIds.allocation_accounts);
        allocationQuantities = (ViewGroup) inflated.findViewById(ViewIds.allocation_quantities);
        allocationAmounts = (ViewGroup) inflated.findViewById(ViewIds.allocation_amounts);
        commissionNoticeRow = inflated.findViewById(ViewIds.commission_notice);
        commissionNoticeText = (TextView) commissionNoticeRow.findViewById(ViewIds.commission_notice_text);
        // Only layouts that carry the selector get a helper. Its callback sends a chosen combo
        // contract to the entry view's event contract selector, or asks the entry view to rerun
        // the preview.
        if (inflated.findViewById(ViewIds.exchange_selector) != null) {
            (previewHelper = new ExchangeSelector(inflated)).setCallback(new ExchangeSelector.SelectionCallback() {
                @Override
                public void onExchangeSelected(ComboContract option, boolean z) {
                    EventContractSelector selector = entryHost.getEcSelector();
                    // If the entry view has no event contract selector, this throws instead of
                    // dropping the choice without notice.
                    Objects.requireNonNull(selector);
                    selector.setSelection(false, option.getSpec(), z);
                }

                @Override
                public void onRequestPreview() {
                    OrderPreviewWrapper.getRootView(OrderPreviewWrapper.this).refreshPreview();
                }
            });
            previewHelper.showSideText(inputRecord);
        }
        extraSection = new OrderPreviewDetails(inflated);
        // Allocations and the crypto warning start hidden. updateOrderPreviewData shows them only
        // when the preview carries data for them.
        allocationsContainer.setVisibility(View.GONE);
        warningHtmlView = (TextView) inflated.findViewById(ViewIds.warning_html);
        BaseUIUtil.setVisibleOrGone(warningHtmlView, false);
        // The entry view's web context must be an OrderEntryDownloadManagerMediator, or this cast
        // throws ClassCastException.
        downloadMediator = (OrderEntryDownloadManagerMediator) entryHost.getWebContext();
        View conditionsSection = inflated.findViewById(ViewIds.order_conditions_section);
        View conditionsView = conditionsSection.findViewById(ViewIds.order_conditions);
        // When the feature is allowed, the entry view must also be a FragmentProvider whose
        // fragment is attached to an activity. The view model is scoped to that activity, and the
        // controller is tied to the fragment's view lifecycle.
        if (AllowedFeatures.ORDER_PREVIEW_CONDITIONS.isAllowed(true) && conditionsView != null) {
            Fragment fragment = ((FragmentProvider) entryHost).getFragment();
            LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
            FragmentActivity activity = fragment.getActivity();
            Objects.requireNonNull(activity);
            BaseCurrencyViewModel viewModel = BaseCurrencyViewModel.getOrderConditionsModel(activity);
            conditionsController = new OrderConditionsController(conditionsView, entryHost, null,
                    OrderConditionsController.DisplayMode.ORDER_PREVIEW, viewModel, viewLifecycleOwner);
        } else {
            conditionsController = null;
        }
        ocaOrdersView = conditionsSection.findViewById(ViewIds.oca_orders);
        attachedOrdersList = (LinearLayout) ocaOrdersView.findViewById(ViewIds.oca_orders_list);
        attachedOrdersBinder = new StagedOcaOrderListFooterViewHolder(ocaOrdersView);
    }

    /**
     * Returns the inflated root view, not the entry view. CostReportCallback posts its UI work
     * through it.
     */
    public static View getHost(OrderPreviewWrapper wrapperInstance) {
        return wrapperInstance.root;
    }

    public static utils.PrefixedLogger2 getLog(OrderPreviewWrapper wrapperInstance) {
        return wrapperInstance.log;
    }

    /**
     * Returns the OrderEntryView that hosts this preview.
     */
    public static OrderEntryView getRootView(OrderPreviewWrapper wrapperInstance) {
        return wrapperInstance.host;
    }

    /**
     * Opens the FAQ entry for the automatic currency conversion disclosure. The link inside the
     * auto-conversion notice calls it.
     */
    public static void showAutoCurrConvDisclosure() {
        LinksUtils2.openFaqByTag("disclosure_auto_curr_conv", StringIds.auto_currency_conversion_disclosure);
    }

    /**
     * Fills the commission notice inside one OCA order item. The row is made visible only when
     * text is present; with null or empty text its visibility stays as the layout set it. The text
     * goes through appendSuffixIfNeeded with the suffixed flag and then into the commission notice
     * format.
     */
    public static void bindCommissionRow(View cr, String commissionText, boolean suffixed) {
        View row = cr.findViewById(ViewIds.attached_commission_notice);
        TextView val = (TextView) row.findViewById(ViewIds.commission_notice_text);
        if (StringUtils.isNotEmpty(commissionText)) {
            row.setVisibility(View.VISIBLE);
            String commission = BaseUIUtil.appendSuffixIfNeeded(commissionText, suffixed);
            val.setText(StringResources.getFormattedString(StringIds.commission_notice_format, commission));
        }
    }

    /**
     * Inflates one item for an order of the OCA group. The parent description becomes the title,
     * highlighted by the order's trade side, and the child descriptions fill the profit taker and
     * stop loss lines. The item is appended to attachedOrdersList, so callers clear that list
     * first.
     */
    public final void addAttachedOrderGroup(final LayoutInflater inf, final OcaOrder ocaOrder, final OneCancelsAnotherOrderDescription parent, List<OneCancelsAnotherOrderDescription> children) {
        View view = inf.inflate(LayoutIds.oca_order_item, attachedOrdersList, false);
        final TradeAction tradeAction = TradeAction.fromCode(ocaOrder.getOrder().getSideCode());
        TextView titleView = (TextView) view.findViewById(ViewIds.title_text);
        titleView.setText(utils.OrderUiUtils.highlightMatches(titleView.getContext(), parent.getDesc(), tradeAction));
        for (OneCancelsAnotherOrderDescription child : children) {
            // Children whose bracket type maps to no AttachedOrderType are skipped, and types
            // other than profit taker and stop loss are ignored.
            AttachedOrderType type = AttachedOrderType.getById(child.getBracketType());
            if (type == null) {
                continue;
            }
            final String description = child.getDesc();
            switch (type) {
                case PROFIT_TAKER:
                    // A profit taker is shown against the order's first buy child and a stop loss
                    // against its first sell child. If several children share a type, each later
                    // one overwrites the same text view.
                    OrderDisplayUtils.setAttachedOrderText((TextView) view.findViewById(ViewIds.profit_taker_text), description, ocaOrder.getOrder().findFirstBuyChild(), AttachedOrderType.PROFIT_TAKER);
                    continue;
                case STOP_LOSS:
                    OrderDisplayUtils.setAttachedOrderText((TextView) view.findViewById(ViewIds.stop_loss_text), description, ocaOrder.getOrder().findFirstSellChild(), AttachedOrderType.STOP_LOSS);
                    continue;
                default:
                    continue;
            }
        }
        // Each item shows the commission notice from its own primary quote record, not the
        // wrapper's record.
        bindCommissionRow(view, ocaOrder.getPrimaryQuote().getRecord().getCommissionNotice(), ocaOrder.getPrimaryQuote().getRecord().isCommissionSuffixed());
        attachedOrdersList.addView(view);
    }

    /**
     * Rebuilds the server-supplied cash table from scratch. Each account section becomes one
     * inflated section view with its label and one value cell per value. Sections styled header
     * show only the label as a header and hide their value cells and divider.
     */
    public final void bindPreviewTable(CashAccountData table) {
        ViewGroup rowsContainer = this.previewTableRows;
        if (rowsContainer != null) {
            // Clearing first stops repeated previews from stacking old sections.
            rowsContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this.previewTableRows.getContext());
            for (CashAccountData.CashAccount section : (List<CashAccountData.CashAccount>) table.getAccounts()) {
                View view = inflater.inflate(LayoutIds.preview_table_section, this.previewTableRows, false);
                this.previewTableRows.addView(view);
                ((TextView) view.findViewById(ViewIds.title_text)).setText(section.getLabel());
                ViewGroup valuesGroup = (LinearLayout) view.findViewById(ViewIds.table_rows);
                List values = section.getValues();
                // For three values and margin m, the first two cells get m on both sides and the
                // last gets m on the left only.
                for (int index = 0; index < values.size(); index++) {
                    String value = (String) values.get(index);
                    TextView valueView = (TextView) inflater.inflate(LayoutIds.preview_table_value, valuesGroup, false);
                    valueView.setText(value);
                    int margin = StringResources.getDimensionPixelSize(DimenRes.table_value_margin);
                    // the last value gets no right margin
                    ((ViewGroup.MarginLayoutParams) valueView.getLayoutParams())
                            .setMargins(margin, 0, index == values.size() - 1 ? 0 : margin, 0);
                    valuesGroup.addView(valueView);
                }
                boolean header = StringUtils.isEqual(section.getStyle(), "header");
                TextView headerView = (TextView) view.findViewById(ViewIds.section_header);
                headerView.setText(section.getLabel());
                BaseUIUtil.setVisibleOrGone(valuesGroup, !header);
                BaseUIUtil.setVisibleOrGone(headerView, header);
                BaseUIUtil.setVisibleOrGone(view.findViewById(ViewIds.row_divider), !header);
            }
        }
    }

    /**
     * Releases the conditions controller and detaches the exchange selector's callback, which
     * refers back to this wrapper and the entry view. Both parts are optional, so each is
     * null-checked.
     */
    public void destroy() {
        OrderConditionsController controller = conditionsController;
        if (controller != null) {
            controller.destroy();
        }
        ExchangeSelector selector = previewHelper;
        if (selector != null) {
            selector.clearCallback();
        }
    }

    /**
     * True only when the entry view does not exclude OCA and the shared OCA group manager holds
     * orders besides the primary one. In that case the single commission notice is hidden, because
     * each OCA item shows its own.
     */
    public final boolean hasOcaOrders() {
        return !host.isOcaExcluded() && !OcaGroupManager.getInstance().getOtherOrders().isEmpty();
    }

    /**
     * The clicked view is not used; the entry view opens the report itself.
     */
    public final void openOrderRulesCostReport(View view) {
        host.openCostReport();
    }

    /**
     * Sends the preview's cost report request for this record's contract and exchange as a GET. A
     * new CostReportCallback bound to this wrapper handles the reply.
     */
    public final void requestCostReport(JSONObject request, View view) {
        OrderUtils.requestCostReport(record.getConidExchange(), request, ICostReportCallback.CostReportType.GET, new CostReportCallback(this));
    }

    /**
     * Shows the auto-conversion notice only when conversionInfo reports auto conversion; a null
     * conversionInfo or a null flag counts as false. The stub is inflated the first time the
     * notice is needed. The linked text variant, with its click listener, is used only when a
     * disclosure link exists.
     */
    public final void updateAutoConversionNotice(BuyingPowerDisplay conversionInfo) {
        boolean show = utils.CoreUtils.booleanValue(conversionInfo != null ? conversionInfo.isAutoConversion() : Boolean.FALSE, false);
        if (show && expandedView == null) {
            ViewStub stub = (ViewStub) root.findViewById(ViewIds.auto_conversion_stub);
            stub.setLayoutResource(LayoutIds.auto_conversion_notice);
            stub.inflate();
            LinkTextView noticeText = (LinkTextView) (expandedView = root.findViewById(ViewIds.auto_conversion_notice)).findViewById(ViewIds.auto_conversion_text);
            if (BuyingPowerDisplay.hasDisclosureLink(conversionInfo)) {
                noticeText.setText(BaseUIUtil.toHtmlSpanned(StringResources.getString(StringIds.auto_conversion_notice_with_link)), TextView.BufferType.SPANNABLE);
                noticeText.setLinkClickListener(() -> showAutoCurrConvDisclosure(), true);
            } else {
                noticeText.setText(BaseUIUtil.toHtmlSpanned(StringResources.getString(StringIds.auto_conversion_notice)));
            }
        }
        // The notice's top margin is set to zero whenever the top notice is visible at the same
        // time.
        if (show && root.findViewById(ViewIds.preview_top_notice).getVisibility() == View.VISIBLE) {
            ((LinearLayout.LayoutParams) expandedView.getLayoutParams()).topMargin = 0;
        }
        BaseUIUtil.setVisibleOrGone(expandedView, show);
    }

    /**
     * Rebuilds the amount text and adds a colored credit or debit label when the entry view asks
     * for that tip. The tip is derived from the order's action code and the first space-separated
     * token of amountValue, parsed as a number. If no tip is wanted, or the amount is null or has
     * no tokens, the amount is shown on its own.
     */
    public void updateAmountView() {
        BaseUIUtil.DebitCreditTip tip = BaseUIUtil.DebitCreditTip.NONE;
        if (host.showDebitCreditTip()) {
            String amount = amountValue;
            if (amount != null) {
                utils.StringList parts = utils.StringTokenUtils.split(amount, " ");
                if (!parts.isEmpty()) {
                    String number = parts.getItem(0);
                    tip = BaseUIUtil.getDebitCreditTip(host.getActionCode(), NumberUtils.parseNumber(number));
                }
            }
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(amountValue);
        if (tip == BaseUIUtil.DebitCreditTip.CREDIT) {
            builder.append(" ");
            builder.append(StringResources.getString(StringIds.credit));
            // The span starts one past the amount and the space, so only the label is colored. For
            // amountValue "100 USD" (length 7), the space sits at index 7 and the span runs from 8
            // to the end.
            builder.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(amountView.getContext(), ColorIds.credit_text)), amountValue.length() + 1,
                    builder.length(), 0);
        } else if (tip == BaseUIUtil.DebitCreditTip.DEBIT) {
            builder.append(" ");
            builder.append(StringResources.getString(StringIds.debit));
            builder.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(amountView.getContext(), ColorIds.debit_text)), amountValue.length() + 1,
                    builder.length(), 0);
        }
        amountView.setText(builder);
    }

    /**
     * Rebuilds the OCA section from the preview's OCA JSON, parsed with Gson. The section is
     * hidden when there is no data, no primary order, no other orders or no descriptions. Orders
     * are lined up with the primary first and the others in the manager's order, so the n-th group
     * in the descriptions belongs to the n-th order.
     */
    public final void updateOcaOrders(ImpactPreviewResponse data) {
        LayoutInflater inflater = LayoutInflater.from(ocaOrdersView.getContext());
        OcaOrder primaryOrder = OcaGroupManager.getInstance().getPrimaryOrder();
        List otherOrders = OcaGroupManager.getInstance().getOtherOrders();
        if (data != null && primaryOrder != null && !otherOrders.isEmpty()) {
            OneCancelsAnotherPreview response = new GsonBuilder().create().fromJson(data.getOcaOrdersJson(), OneCancelsAnotherPreview.class);
            OneCancelsAnotherOrderDescription parent = null;
            List descriptions;
            if (response != null) {
                descriptions = response.getDescriptions();
            } else {
                descriptions = null;
            }
            if (descriptions != null && !descriptions.isEmpty()) {
                attachedOrdersList.removeAllViews();
                showOcaSection(true);
                List orders = new ArrayList<>();
                orders.add(primaryOrder);
                orders.addAll(otherOrders);
                List children = new ArrayList<>();
                Iterator iterator = descriptions.iterator();
                int index = -1;
                // a description without a bracket type starts the next order's group, the following ones are its attached orders
                while (iterator.hasNext()) {
                    OneCancelsAnotherOrderDescription description = (OneCancelsAnotherOrderDescription) iterator.next();
                    if (description.getBracketType() == null) {
                        if (index != -1) {
                            addAttachedOrderGroup(inflater, (OcaOrder) orders.get(index), parent, children);
                        }
                        // children is reused between groups. Clearing after each add works because
                        // addAttachedOrderGroup reads the list before it returns.
                        children.clear();
                        index++;
                        parent = description;
                    } else {
                        children.add(description);
                    }
                    // The last description always closes the open group, whether it is a parent or
                    // a child.
                    if (!iterator.hasNext() && parent != null) {
                        addAttachedOrderGroup(inflater, (OcaOrder) orders.get(index), parent, children);
                    }
                }
                // The footer is bound once per rebuild, using the group type from the OCA manager.
                attachedOrdersBinder.bind(new StagedOcaOrderListFooterViewHolder.StagedOcaOrderListFooterViewHolderBindParams(OcaGroupManager.getInstance().getGroupType()));
            } else {
                showOcaSection(false);
            }
        } else {
            showOcaSection(false);
        }
    }

    /**
     * Shows or hides the OCA list and note together, and switches the amount and margin labels to
     * their OCA wording when shown.
     */
    public final void showOcaSection(boolean show) {
        BaseUIUtil.setVisibleOrGone(ocaOrdersView, show);
        BaseUIUtil.setVisibleOrGone(ocaNoteView, show);
        amountLabel.setText(show ? StringIds.oca_amount_label : StringIds.amount_label);
        marginLabel.setText(show ? StringIds.oca_margin_label : StringIds.margin_label);
    }

    /**
     * Entry point for each preview result. A null input is treated as no data, and missing values
     * become empty text, so stale values from an earlier preview are cleared. The commission
     * notice checks hasOcaOrders, and the OCA section is rebuilt last from the same resolved data.
     */
    public void updateOrderPreviewData(OrderPreviewState previewResponse, BuyingPowerDisplay conversionInfo, OrderRulesResponse rulesResponse) {
        ImpactPreviewResponse data = previewResponse != null ? previewResponse.resolveOrder() : null;
        OrderData costDetails = data != null ? data.getOrderData() : null;
        boolean hasCostDetails = costDetails != null;
        CashAccountData table = data != null ? data.getCashAccountData() : null;
        boolean hasTable = table != null;
        JSONObject costReportRequest = data != null ? data.getEuCostReport() : null;
        boolean hasCostReportRequest = costReportRequest != null;
        // Cost details, when present, replace the plain amount rows; a cash table, when present,
        // replaces the fixed margin grid.
        BaseUIUtil.setVisibleOrGone(previewDetails, !hasCostDetails);
        BaseUIUtil.setVisibleOrGone(this.costDetailsList, hasCostDetails);
        BaseUIUtil.setVisibleOrGone(previewTable, hasTable);
        BaseUIUtil.setVisibleOrGone(marginTable, !hasTable);
        ExchangeSelector selector = previewHelper;
        if (selector != null) {
            // The selector is refreshed with the whole response and side text. It also selects the
            // exchange of the contract the response resolves, when there is one.
            selector.showResult(previewResponse);
            Record record = this.record;
            if (record != null) {
                previewHelper.showSideText(record);
            }
            ComboContract selectedContract = previewResponse != null ? previewResponse.resolveConidEx() : null;
            if (selectedContract != null) {
                previewHelper.selectExchange(selectedContract);
            }
            previewHelper.setSide(AEventSide.side(this.record.getSideCode()));
        }
        // The incomplete notice shows only for a response that reports itself as not complete.
        // With no response it stays hidden.
        BaseUIUtil.setVisibleOrGone(incompleteNotice, previewResponse != null && !previewResponse.isComplete());
        updateActionView(previewResponse);
        // When both kinds of cost report exist, the order rules report wins because its branch is
        // tested first. The container is shown if either exists.
        boolean hasOrderRulesCostReport = rulesResponse != null && rulesResponse.getRuleData() != null && rulesResponse.getRuleData().isCostReport();
        BaseUIUtil.setVisibleOrGone(costReportContainer, hasCostReportRequest || hasOrderRulesCostReport);
        if (hasOrderRulesCostReport) {
            costReportButton.setOnClickListener(view -> openOrderRulesCostReport(view));
        } else if (hasCostReportRequest) {
            // The listener captures this preview's request, so a click sends the request that was
            // current when the listener was set.
            costReportButton.setOnClickListener(view -> requestCostReport(costReportRequest, view));
        }
        if (hasCostDetails) {
            String title = costDetails.getHeader();
            if (title != null) {
                headerText.setText(title);
            } else {
                headerText.setText(StringIds.order_preview);
            }
            RecyclerView list = this.costDetailsList;
            // Every update sets a new adapter, so the list always shows the latest details.
            list.setAdapter(new CostDetailsAdapter(list.getContext(), costDetails));
            // This adds a divider decoration to the list once, on the first update that has cost details.
            if (this.costDetailsList.getItemDecorationCount() == 0) {
                this.costDetailsList.addItemDecoration(new DividerItemDecoration(this.costDetailsList.getContext(), DividerItemDecoration.VERTICAL));
            }
            // The crypto clarification is rendered as HTML in the footnote; without it the
            // footnote is hidden.
            if (costDetails.getCryptoClarification() != null) {
                footnoteView.setVisibility(View.VISIBLE);
                footnoteView.setText(Html.fromHtml(costDetails.getCryptoClarification()));
            } else {
                footnoteView.setVisibility(View.GONE);
            }
        } else {
            headerText.setText(StringIds.order_preview);
            // Without data the amount becomes an empty string. updateAmountView then has a
            // non-null value to read.
            amountValue = data != null ? data.getAmount() : "";
            updateAmountView();
            String commission = data != null ? data.getCommission() : "";
            ContractDetails details = this.record.getContractDetails();
            // Active contracts label the commission as commission and fees.
            commissionLabel.setText(details != null && details.isActive() ? StringIds.commission_and_fees : StringIds.commission);
            commissionView.setText(commission);
            String total = data != null ? data.getMarginValue() : "";
            totalView.setText(total);
            footnoteView.setVisibility(View.GONE);
        }
        if (hasTable) {
            bindPreviewTable(table);
        } else {
            // Each margin list is read as the current, change and post-trade values at indices 0,
            // 1 and 2. A missing index shows as empty text, so a two-element list leaves the post
            // column blank.
            List equity = data != null ? data.getEquityList() : null;
            String equityCurrentText = equity != null && equity.size() > 0 ? (String) equity.get(0) : "";
            String equityChangeText = equity != null && equity.size() > 1 ? (String) equity.get(1) : "";
            String equityPostText = equity != null && equity.size() > 2 ? (String) equity.get(2) : "";
            equityCurrent.setText(equityCurrentText);
            equityChange.setText(equityChangeText);
            equityPost.setText(equityPostText);
            List initialMargin = data != null ? data.getMargin() : null;
            String initialMarginCurrentText = initialMargin != null && initialMargin.size() > 0 ? (String) initialMargin.get(0) : "";
            String initialMarginChangeText = initialMargin != null && initialMargin.size() > 1 ? (String) initialMargin.get(1) : "";
            String initialMarginPostText = initialMargin != null && initialMargin.size() > 2 ? (String) initialMargin.get(2) : "";
            initialMarginCurrent.setText(initialMarginCurrentText);
            initialMarginChange.setText(initialMarginChangeText);
            initialMarginPost.setText(initialMarginPostText);
            List maintenanceMargin = data != null ? data.getMaintenance() : null;
            String maintenanceMarginCurrentText = maintenanceMargin != null && maintenanceMargin.size() > 0 ? (String) maintenanceMargin.get(0) : "";
            String maintenanceMarginChangeText = maintenanceMargin != null && maintenanceMargin.size() > 1 ? (String) maintenanceMargin.get(1) : "";
            String maintenanceMarginPostText = maintenanceMargin != null && maintenanceMargin.size() > 2 ? (String) maintenanceMargin.get(2) : "";
            maintenanceMarginCurrent.setText(maintenanceMarginCurrentText);
            maintenanceMarginChange.setText(maintenanceMarginChangeText);
            maintenanceMarginPost.setText(maintenanceMarginPostText);
            List excessLiquidity = data != null ? data.getPosition() : null;
            String excessLiquidityCurrentText = excessLiquidity != null && excessLiquidity.size() > 0 ? (String) excessLiquidity.get(0) : "";
            String excessLiquidityChangeText = excessLiquidity != null && excessLiquidity.size() > 1 ? (String) excessLiquidity.get(1) : "";
            String excessLiquidityPostText = excessLiquidity != null && excessLiquidity.size() > 2 ? (String) excessLiquidity.get(2) : "";
            excessLiquidityCurrent.setText(excessLiquidityCurrentText);
            excessLiquidityChange.setText(excessLiquidityChangeText);
            excessLiquidityPost.setText(excessLiquidityPostText);
        }
        // Accounts, quantities and amounts fill three parallel columns, and each column is cleared
        // first. The lists are walked separately, so the rows line up only when the preview
        // returns them in the same order and length.
        List accounts = data != null ? data.getAllocationAccounts() : null;
        if (utils.BaseUtils.isNullOrEmpty(accounts)) {
            allocationsContainer.setVisibility(View.GONE);
        } else {
            allocationsContainer.setVisibility(View.VISIBLE);
            allocationAccounts.removeAllViews();
            allocationQuantities.removeAllViews();
            allocationAmounts.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(allocationsContainer.getContext());
            for (String accountId : (List<String>) accounts) {
                View view = inflater.inflate(LayoutIds.allocation_account_item, null);
                TextView itemText = (TextView) view.findViewById(ViewIds.item_text);
                allocationAccounts.addView(view);
                // A known account shows its display name and, on privacy-aware text views, is
                // bound to the account. An unknown ID is shown raw and an error is logged.
                Account account = AllocationDataHolder.findAllocation(accountId);
                if (account != null) {
                    itemText.setText(account.getDisplayName());
                    if (itemText instanceof PrivacyModeTextView) {
                        PrivacyModeTextView.bindAccount((PrivacyModeTextView) itemText, account);
                    }
                    continue;
                }
                log.error("OrderPreviewExpandHeader.updateOderPreviewData: failed to find allocation by ID=" + accountId);
                itemText.setText(accountId);
            }
            for (String quantity : data.getAllocationQuantities()) {
                View view = inflater.inflate(LayoutIds.allocation_value_item, null);
                TextView itemText = (TextView) view.findViewById(ViewIds.item_text);
                allocationQuantities.addView(view);
                itemText.setText(quantity);
            }
            for (String amount : data.getAllocationAmounts()) {
                View view = inflater.inflate(LayoutIds.allocation_value_item, null);
                TextView itemText = (TextView) view.findViewById(ViewIds.item_text);
                allocationAmounts.addView(view);
                itemText.setText(amount);
            }
        }
        // The crypto note is rendered as HTML and shown only when it is non-empty.
        String warningHtml = data != null ? data.getCryptoNote() : null;
        BaseUIUtil.showOrHide(StringUtils.isNotEmpty(warningHtml), warningHtmlView);
        if (StringUtils.isNotEmpty(warningHtml)) {
            warningHtmlView.setText(Html.fromHtml(warningHtml), TextView.BufferType.SPANNABLE);
        }
        // The details section receives the data even when it is null.
        extraSection.bind(data);
        String commissionNotice = this.record.getCommissionNotice();
        // The single commission notice appears only for non-empty text when there are no other OCA
        // orders.
        if (StringUtils.isNotEmpty(commissionNotice) && !hasOcaOrders()) {
            commissionNoticeRow.setVisibility(View.VISIBLE);
            commissionNoticeText.setText(StringResources.getFormattedString(StringIds.commission_notice_format, BaseUIUtil.appendSuffixIfNeeded(commissionNotice, this.record.isCommissionSuffixed())));
        } else {
            commissionNoticeRow.setVisibility(View.GONE);
        }
        updateAutoConversionNotice(conversionInfo);
        OrderConditionsController controller = conditionsController;
        if (controller != null) {
            // Order rules are passed in before the condition value from the preview. The condition
            // value is null when there is no data.
            controller.setOrderRules2(rulesResponse);
            conditionsController.setConditionValue(data != null ? data.getConditions() : null);
        }
        updateOcaOrders(data);
    }

    /**
     * Labels the action as modify or submit depending on whether the entry view is editing an
     * order, and shows it only once a preview response exists. Layouts without the action view
     * skip this step.
     */
    public final void updateActionView(OrderPreviewState previewResponse) {
        TextView view = actionView;
        if (view == null) {
            return;
        }
        view.setText(host.isEditing() ? StringIds.modify_order : StringIds.submit_order);
        BaseUIUtil.setVisibleOrGone(actionView, previewResponse != null);
    }

    /**
     * Adapter for the cost-details rows. There is a single row type, and its layout depends on
     * whether the app type is impact. Each row shows a caption, a value and an optional info icon.
     */
    public static class CostDetailsAdapter extends RecyclerView.Adapter<CostDetailsAdapter.RowViewHolder> {
        public final boolean impact = AppType.impact();
        public final LayoutInflater inflater;
        public final OrderData costDetails;

        public CostDetailsAdapter(Context context, OrderData details) {
            inflater = LayoutInflater.from(context);
            costDetails = details;
        }

        /**
         * Opens a dialog with the info title and the tooltip as its message.
         */
        public static void showTooltip(RowViewHolder holder, String tooltip, View view) {
            BaseUIUtil.createMessageDialog(holder.infoIcon.getContext(), tooltip, StringIds.info, 0, null, null).show();
        }

        /**
         * Shows the info icon and its dialog listener only for a non-empty tooltip. A recycled
         * holder needs the else branch to hide an icon that an earlier row made visible.
         */
        public final void bindTooltip(RowViewHolder holder, String tooltip) {
            if (StringUtils.isNotEmpty(tooltip)) {
                ImageView icon = holder.infoIcon;
                if (icon != null) {
                    BaseUIUtil.setVisibleOrGone(icon, true);
                    holder.infoIcon.setOnClickListener(view -> showTooltip(holder, tooltip, view));
                }
            } else {
                BaseUIUtil.setVisibleOrGone(holder.infoIcon, false);
            }
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return new RowViewHolder(inflater, group, impact);
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the details' rows on each call.
            return costDetails.getRows().size();
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int position) {
            OrderData.OrderDataRow row = (OrderData.OrderDataRow) costDetails.getRows().get(position);
            holder.label.setText(row.getCaption());
            holder.value.setText(row.getValue());
            bindTooltip(holder, row.getIconTooltip());
        }

        /**
         * Field initializers run after the super constructor, so itemView is already inflated when
         * these lookups run.
         */
        public static class RowViewHolder extends RecyclerView.ViewHolder {
            public final TextView label = (TextView) itemView.findViewById(ViewIds.row_label);
            public final TextView value = (TextView) itemView.findViewById(ViewIds.row_value);
            public final ImageView infoIcon = (ImageView) itemView.findViewById(ViewIds.info_icon);

            /**
             * The impact flag chooses between the two row layouts. The row is inflated without
             * being attached, as RecyclerView requires.
             */
            public RowViewHolder(LayoutInflater inflater, ViewGroup group, boolean impact) {
                super(inflater.inflate(impact ? LayoutIds.cost_detail_row_impact : LayoutIds.cost_detail_row, group, false));
            }
        }
    }
}
