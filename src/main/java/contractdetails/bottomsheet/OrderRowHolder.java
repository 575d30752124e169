/*
 * Renders a list row for either an order or a recurring investment. The constructor finds the
 * row's views once and picks between legacy and alternate status icons. The alternate ones are
 * used only for new rows in the global-trader app, and only those rows also show logos and get a
 * logo loader. bindPosition handles a recurring investment completely and returns early. For an
 * order it loads logos, formats the order time, adjusts child rows, sets compact backgrounds,
 * status icons and action text, an optional swap sub-row, the type text and a warning note. The
 * static status helpers map an order status string to background, text color and icon.
 */
package contractdetails.bottomsheet;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.control.AEventSide;
import atws.shared.orders.OrderStatus;
import atws.shared.logos.LogoPlaceholder;
import atws.shared.recurringinvestment.RecurringInvestment;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderDisplayUtil;
import atws.shared.util.ThemeUtils;

import app.activity.base.OrderDisplayUtils;
import app.base3.BaseOrderRow;
import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.contractdetails.jaltavio.DelegatingSubscription;
import app.logging.StringUtils;
import app.model.ColumnItem;

import control.Record;
import control.TradeAction;

import jaltavio.JaltaVioFragmentBase;
import jaltavio.RecurringInvestmentRow;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import orders.OrderRecord;
import orders.OrderTypeToken;

import utils.CommonUtils2;
import utils.DateUtils2;
import utils.RecurringInvText;

/**
 * Row holder which renders order and recurring investment rows.
 */
public class OrderRowHolder extends ColumnRenderer {

    public final TextView descriptionText;
    /**
     * Container of the swap sub-row. It is shown only when the bound order's action is a swap.
     */
    public final View childContainer;
    public final TextView childText;
    public final TextView typeText;
    public final TextView childTypeText;
    public final TextView noteText;
    public final TextView dateText;
    public final TextView timeText;
    public final TextView flagText;
    public final ImageView logoImage;
    public final ImageView childLogoImage;
    public final ImageView sideIcon;
    public final ImageView childSideIcon;
    public final View rowView;
    /**
     * Gives the row count and the following row, which the compact background choice needs.
     */
    public final JaltaVioFragmentBase adapter;

    /**
     * Parses the 12-character order time: two digits each for year, month, day, hour, minute and
     * second, read as GMT.
     */
    public static final SimpleDateFormat ORDER_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
        {
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    };
    /**
     * Month abbreviation and day of month, in the default locale as it was when the class loaded.
     */
    public static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM dd", Locale.getDefault());
    /**
     * Short time style. It formats in the default time zone, so a GMT order time is shown as local
     * time.
     */
    public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
    public final View separatorView;
    public final LogoUpdater logoUpdater;
    /**
     * Theme-specific logo id. It is passed as the last argument of every updateLogo call.
     */
    public final String logoId;
    public final boolean compact;
    /**
     * Null unless the alternate layout is used. bindPosition skips logo loading when it is null.
     */
    public final LogoPlaceholder logoLoader;

    // view ids in screen reader order
    public static final List LOGO_VIEW_IDS;

    static {
        LOGO_VIEW_IDS = Collections.unmodifiableList(Arrays.asList(
                ViewIds.order_description,
                ViewIds.order_type,
                ViewIds.order_note,
                ViewIds.order_info_icon,
                ViewIds.order_status_icon,
                ViewIds.order_date,
                ViewIds.order_time
        ));
    }

    public OrderRowHolder(View rowView, boolean compact, JaltaVioFragmentBase adapter, LogoUpdater logoUpdater, boolean oldRow) {
        super(rowView);
        logoId = ThemeUtils.getThemeType(rowView.getContext()).getIdForLogo();
        this.logoUpdater = logoUpdater;
        this.rowView = rowView;
        descriptionText = BaseUIUtil.findTextViewById(rowView, ViewIds.order_description);
        typeText = BaseUIUtil.findTextViewById(rowView, ViewIds.order_type);
        noteText = BaseUIUtil.findTextViewById(rowView, ViewIds.order_note);
        dateText = BaseUIUtil.findTextViewById(rowView, ViewIds.order_date);
        timeText = BaseUIUtil.findTextViewById(rowView, ViewIds.order_time);
        flagText = BaseUIUtil.findTextViewById(rowView, ViewIds.order_flag);
        this.separatorView = rowView.findViewById(ViewIds.order_separator);

        // True only for a new row in the global-trader app. It selects the alternate side icons,
        // shows the logo images and creates the logo loader.
        boolean attachListener = !oldRow && JaltaVioFragmentBase.isGlobalTraderApp;

        logoImage = (ImageView) rowView.findViewById(ViewIds.order_logo);

        // requireViewById throws when the id is missing, so the layout must contain both the
        // legacy and the alternate icon.
        ImageView sideIconLegacy = (ImageView) rowView.requireViewById(ViewIds.order_status_icon);
        ImageView sideIconAlt = (ImageView) rowView.requireViewById(ViewIds.order_status_icon_alt);
        BaseUIUtil.setVisibleOrGone(sideIconLegacy, !attachListener);
        BaseUIUtil.setVisibleOrGone(sideIconAlt, attachListener);
        BaseUIUtil.setVisibleOrGone(logoImage, attachListener);
        sideIcon = attachListener ? sideIconAlt : sideIconLegacy;
        logoLoader = attachListener ? new LogoPlaceholder(rowView.getContext(), false) : null;

        // Compact rows never show the top separator.
        if (compact) {
            separatorView.setVisibility(View.GONE);
        }
        this.compact = compact;
        this.adapter = adapter;
        AccessibilityHelper.setScreenReaderOrder(rowView, LOGO_VIEW_IDS);

        childContainer = rowView.findViewById(ViewIds.swap_row);
        childText = BaseUIUtil.findTextViewById(childContainer, ViewIds.swap_row_description);
        childTypeText = BaseUIUtil.findTextViewById(childContainer, ViewIds.swap_row_type);
        childLogoImage = (ImageView) rowView.findViewById(ViewIds.swap_row_logo);

        ImageView childSideIconLegacy = (ImageView) childContainer.requireViewById(ViewIds.swap_row_status_icon);
        ImageView childSideIconAlt = (ImageView) rowView.requireViewById(ViewIds.swap_row_status_icon_alt);
        BaseUIUtil.setVisibleOrGone(childSideIconLegacy, !attachListener);
        BaseUIUtil.setVisibleOrGone(childSideIconAlt, attachListener);
        BaseUIUtil.setVisibleOrGone(childLogoImage, attachListener);
        childSideIcon = attachListener ? childSideIconAlt : childSideIconLegacy;
    }

    /**
     * An empty status maps to the submitted background. So does any status other than
     * pre-submitted, submitted, filled or cancelled.
     */
    private static int statusColorRes(final String status) {
        if (StringUtils.isNotEmpty(status)) {
            OrderStatus orderStatus = OrderStatus.getById(status);
            switch (orderStatus) {
                case PRE_SUBMITTED:
                case SUBMITTED:
                    return ResourceIds.status_submitted_bg;
                case FILLED:
                    return ResourceIds.status_filled_bg;
                case CANCELLED:
                    return ResourceIds.status_cancelled_bg;
                default:
                    return ResourceIds.status_submitted_bg;
            }
        }
        return ResourceIds.status_submitted_bg;
    }

    /**
     * Same mapping as statusColorRes, resolved as theme colors. Unlisted or empty statuses get the
     * submitted color.
     */
    public static int statusTextColor(Context context, final String status) {
        if (StringUtils.isNotEmpty(status)) {
            OrderStatus orderStatus = OrderStatus.getById(status);
            switch (orderStatus) {
                case PRE_SUBMITTED:
                case SUBMITTED:
                    return BaseUIUtil.getThemeColor(context, ColorIds.status_submitted_color);
                case FILLED:
                    return BaseUIUtil.getThemeColor(context, ColorIds.status_filled_color);
                case CANCELLED:
                    return BaseUIUtil.getThemeColor(context, ColorIds.status_cancelled_color);
                default:
                    return BaseUIUtil.getThemeColor(context, ColorIds.status_submitted_color);
            }
        }
        return BaseUIUtil.getThemeColor(context, ColorIds.status_submitted_color);
    }

    /**
     * The text view shows statusDisplaySrc when it is non-empty, and the raw status otherwise.
     * Color and background always follow the raw status. Either view may be null, and only the
     * views that are given are updated.
     */
    public static void bindStatus(TextView statusTextView, ImageView statusIconView, String status, String statusDisplaySrc) {
        if (statusTextView != null) {
            statusTextView.setText(!StringUtils.isNotEmpty(statusDisplaySrc) ? status : statusDisplaySrc);
            int statusColorRes = statusColorRes(status);
            // A zero resource id clears the background instead of setting an invalid resource.
            if (statusColorRes != 0) {
                statusTextView.setBackgroundResource(statusColorRes);
            } else {
                statusTextView.setBackgroundDrawable(null);
            }
            statusTextView.setTextColor(statusTextColor(statusTextView.getContext(), status));
        }

        final boolean hasIcon = statusIconView != null;
        if (hasIcon) {
            OrderStatus status7 = OrderStatus.getById(status);
            statusIconView.setImageResource(status7.getHsbcIconResId());
            // The content description names the status for screen readers, because the icon
            // carries no text.
            statusIconView.setContentDescription(StringResources.formatString(StringIds.order_status_description, status7.getDisplayName()));
        }
        BaseUIUtil.setVisibleOrGone(statusIconView, hasIcon);
    }

    @Override
    public void bindPosition(int position, ColumnItem item) {
        // Placeholders and items that are not order rows leave the view as it was last bound.
        if (item.isPlaceholder() || !(item instanceof BaseOrderRow)) {
            return;
        }

        BaseOrderRow itemRow = (BaseOrderRow) item;
        // A recurring investment is fully rendered in this branch and returns, so none of the
        // order steps below run for it.
        if (item instanceof RecurringInvestmentRow) {
            RecurringInvestmentRow recRow = (RecurringInvestmentRow) item;

            if (separatorView != null) {
                separatorView.setVisibility(View.GONE);
            }

            // In compact mode, position 0 gets the top background. The last row, or a row followed
            // by a DelegatingSubscription, gets the bottom one, and any other row gets the middle
            // one. For example, with 4 rows, row 1 is bottom if row 2 is a DelegatingSubscription.
            if (compact) {
                int bgRes;
                if (position == 0) {
                    bgRes = ResourceIds.row_bg_top;
                } else {
                    int size = adapter.getRowCount();
                    if (position == size - 1) {
                        bgRes = ResourceIds.row_bg_bottom;
                    } else if (position + 1 < size && adapter.getRows().get(position + 1) instanceof DelegatingSubscription) {
                        bgRes = ResourceIds.row_bg_bottom;
                    } else {
                        bgRes = ResourceIds.row_bg_middle;
                    }
                }
                rowView.setBackgroundResource(bgRes);
            }

            RecurringInvestment inv = recRow.getInvestment();
            Record record = recRow.getRecord();

            dateText.setText(StringIds.recurring_investment);
            // The time slot shows the next run date only while the investment is active. Otherwise
            // it is cleared.
            timeText.setText(inv.isActive()
                    ? DateUtils2.shortDateFormat.format(inv.getNextDate())
                    : "");

            RecurringInvText.setToggleIcon(sideIcon, inv.isActive());

            // Allows two lines for the title. The order path sets single-line mode again, because
            // the same holder can later bind an order.
            descriptionText.setSingleLine(false);
            descriptionText.setMaxLines(2);
            CharSequence desc = record.getDescription();
            // When the record has an amount description, it is reformatted with the amount
            // resource for this record and wrapped for bidirectional text.
            if (OrderDisplayUtil.hasAmountDescription(record)) {
                int amountResId = BaseUIUtil.getAmountResId(getContext3(), record);
                desc = BaseUIUtil.wrapWithBidi(OrderDisplayUtil.formatAmountDescription(
                        descriptionText.getContext(),
                        desc,
                        amountResId));
            }

            // An empty description leaves the title text unchanged.
            if (StringUtils.isNotEmpty(desc)) {
                descriptionText.setText(RecurringInvText.buildRecInvTitle(inv, desc));
            }

            typeText.setText(RecurringInvText.frequencyDisplayName(inv.getFrequency()));
            return;
        }

        // Resets the line mode that the recurring branch changed.
        descriptionText.setSingleLine(true);

        OrderRecord order = itemRow.getOrder();
        // Logos load only with an updater, a loader and an order that has a contract. The image
        // view's hash code tags the load, and the updater is keyed by the order id.
        if (logoUpdater != null && logoLoader != null && order != null) {
            ComboContract comboContract = order.getContract();
            if (comboContract != null) {
                int conid = comboContract.getConid();
                final SecurityType secType = SecurityType.byKey(order.getSecType());
                String gwOrderId = order.getOrderId().toString();
                logoLoader.loadInto(logoImage, conid, secType, String.valueOf(logoImage.hashCode()));
                logoUpdater.updateLogo(gwOrderId, conid, secType, logoId);
            }
        }

        String orderTime = order != null ? order.getOrderTime() : null;
        String datePart = "";
        String timePart = "";
        // Only a 12-character time is parsed. Other lengths and parse failures log a warning and
        // leave the date and time blank.
        if (StringUtils.isNotEmpty(orderTime)) {
            int len = orderTime.length();
            if (len == 12) {
                try {
                    Date date = ORDER_TIME_FORMAT.parse(orderTime);
                    datePart = DAY_FORMAT.format(date);
                    timePart = TIME_FORMAT.format(date);
                } catch (ParseException e) {
                    CommonUtils2.warn("unable to parse order time '" + orderTime + "'");
                }
            } else {
                CommonUtils2.warn("unsupported order time len=" + len);
            }
        }

        // A non-zero sequence marks a child order. It gets no date, time, separator or flag, and a
        // smaller text size.
        if (itemRow.getSequence() != 0) {
            dateText.setText(""); // date is displayed for original order only
            timeText.setText(""); // time is displayed for original order only
            descriptionText.setTextSize(StringResources.getDimension(DimenRes.order_child_text_size) / BaseUIUtil.getScaleFactor());
            separatorView.setVisibility(View.GONE);
            flagText.setVisibility(View.GONE);
        } else {
            dateText.setText(datePart); // date is displayed for original order only
            timeText.setText(timePart); // time is displayed for original order only
            descriptionText.setTextSize(StringResources.getDimension(DimenRes.order_text_size) / BaseUIUtil.getScaleFactor());
            // The separator shows only for non-compact rows below the first.
            BaseUIUtil.setVisibleOrGoneAll(!compact && position != 0, separatorView);
            BaseUIUtil.setTextWithColorTag(flagText, order.getFlagText());
        }

        if (compact) {
            int bgRes;
            // A single row gets its own background. Otherwise rows get top, bottom or middle, so 3
            // rows give top, middle, bottom.
            int size = adapter.getRowCount();
            if (size == 1) {
                bgRes = ResourceIds.row_bg_single;
            } else if (position == 0) {
                bgRes = ResourceIds.row_bg_top;
            } else if (position == size - 1) {
                bgRes = ResourceIds.row_bg_bottom;
            } else {
                bgRes = ResourceIds.row_bg_middle;
            }
            rowView.setBackgroundResource(bgRes);
        }

        // status icons
        String status = order.getStatus();
        // The main and swap icons get the same status, and no text view is bound.
        bindStatus(null, sideIcon, status, order.getStatusDisplay());
        bindStatus(null, childSideIcon, status, order.getStatusDisplay());

        // action, size and price description; a swap shows the sell side here
        TradeAction action = TradeAction.byCode(itemRow.getActionCode());
        // A swap is described by its sell side here. Its buy side goes in the sub-row.
        String actionLocName = action == TradeAction.SWAP ? TradeAction.SELL.getDisplayName() : action.getDisplayName();

        CharSequence actionStr;
        // Ready-made action text from the order is used first. Otherwise the text is built as
        // "<action> <size and price> <extra>", with the price value turned into a Double, or null
        // when there is none.
        actionStr = order.getActionText();
        if (StringUtils.isEmpty(actionStr)) {
            Number amount = order.getPriceValue();
            Double lmtPrice = amount != null ? Double.valueOf(amount.doubleValue()) : null;
            actionStr = TextUtils.concat(actionLocName, " ", OrderDisplayUtils.formatSizeAndPrice(
                    order.getQuantity(),
                    order.getLimitPrice(),
                    order.getAuxPrice(),
                    lmtPrice), " ", OrderDisplayUtils.getExtraText(itemRow));
        }
        descriptionText.setText(actionStr);

        // swap row logo and description
        if (action == TradeAction.SWAP) {
            // The sub-row reads as the buy action name followed by the swap symbol.
            String swapLabel = TradeAction.BUY.getDisplayName() + " " + order.getSwapSymbol();
            childText.setText(swapLabel);
            childContainer.setVisibility(View.VISIBLE);

            if (logoUpdater != null && logoLoader != null) {
                ComboContract swapContract = new ComboContract(order.getSwapContractId());
                int swapConId = swapContract.getConid();
                // The "_swap_row" suffix keeps the swap logo's client id apart from the main row's
                // order id.
                String swapLogoId = order.getOrderId() + "_swap_row";
                final SecurityType swapSecType = SecurityType.byKey(order.getSecType());
                logoLoader.loadInto(childLogoImage, swapConId, swapSecType, String.valueOf(childLogoImage.hashCode()));
                logoUpdater.updateLogo(swapLogoId, swapConId, swapSecType, logoId);
            }
        } else {
            childContainer.setVisibility(View.GONE);
        }

        // order type and time in force
        String descr = order.getOrderTypeDescription();
        // Without a ready-made description, the type token's display name is used. A non-empty
        // time in force is added after a space, so name N and time in force T give "N T".
        if (StringUtils.isEmpty(descr)) {
            descr = OrderTypeToken.byToken(order.getOrderType()).getDisplayName();
            String tif = order.getTimeInForce();
            if (StringUtils.isNotEmpty(tif)) {
                descr += (" " + tif);
            }
        }
        // The same text, with the type prefix when the order has one, goes to both the main and
        // the swap type views.
        if (OrderDisplayUtil.hasOrderTypePrefix(order)) {
            CharSequence prefixedDescr = TextUtils.concat(BaseUIUtil.getOrderTypePrefix(getContext3(), order), " ", descr);
            typeText.setText(prefixedDescr);
            childTypeText.setText(prefixedDescr);
        } else {
            typeText.setText(descr);
            childTypeText.setText(descr);
        }
        // warning message with side
        if (action != TradeAction.SWAP && StringUtils.isNotEmpty(order.getWarningMessage())) {
            noteText.setVisibility(View.VISIBLE);
            String warnMessage = order.getWarningMessage();
            if (order.isSideShown()) {
                AEventSide side = AEventSide.side(order.getSide());
                if (side != null && StringUtils.isNotEmpty(warnMessage)) {
                    warnMessage += " " + StringResources.getString(side.getDisplayName());
                }
            }

            noteText.setText(warnMessage);
        } else {
            noteText.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindData(ColumnItem item) {
        // Binding as position 0 means compact rows get the top or single background, and the
        // separator stays hidden.
        bindPosition(0, item);
    }


    /**
     * Receives the client id (the order id, or the order id plus "_swap_row"), the conid, the
     * security type and the theme logo id for each logo shown.
     */
    public interface LogoUpdater {
        void updateLogo(String clientId, int lid, SecurityType secType, String logoIndex);
    }
}
