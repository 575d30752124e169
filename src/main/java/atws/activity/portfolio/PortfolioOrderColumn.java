/*
 * Defines the single-cell column that draws one order row on the portfolio orders page. createCell
 * returns an OrderRowHolder, which finds its views once in the constructor. On each bindData it
 * fills them from the row's OrderRecord: status icon, indentation gap, connector and OCA grouping
 * lines from the parent group metadata, symbol and labels, the order time, and a fill-price text.
 * The date formats and the UTC calendar are static, so every holder shares and mutates the same
 * SimpleDateFormat and Calendar instances on each bind.
 */
package atws.activity.portfolio;

import app.impact.icons.MarketDataField;

import app.logging.StringUtils;

import resources.StringResources;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base3.BaseOrderRow;
import app.model.ColumnItem;
import app.activity.base.OrderDisplayUtils;
import atws.activity.orders.AttachedOrderType;
import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.FieldIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import control.TradeAction;

import jaltavio.OrderChildGapViewHolder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import orders.OrderItemGroupMetadata;
import orders.OrderRecord;

import utils.CommonUtils2;
import utils.OrderUiUtils;

/**
 * Column representing order description in Portfolio order page.
 */
public class PortfolioOrderColumn extends TableColumn implements FieldIdsProvider {

    public PortfolioOrderColumn() {
        super(100, 3, -1, new String[]{ "" } );
    }

    @Override
    public Integer[] getFieldIds() {
        // The column asks for one market data field.
        return new Integer[]{MarketDataField.tag0};
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new OrderRowHolder(view);
    }

    public static class OrderRowHolder extends ColumnRenderer {

        /**
         * Parses 12-character strings: two digits each for year, month, day, hour, minute and
         * second, read as GMT. This matches the length check in bindData.
         */
        public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
            {
                setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        };
        /**
         * Formats the parsed instant as a month abbreviation and day. It uses the default locale
         * captured at class load and the device time zone, not GMT.
         */
        public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd", Locale.getDefault());
        /**
         * Short time style, in the default locale and the device time zone.
         */
        public static final DateFormat TIME_ONLY_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

        /**
         * Shared GMT calendar that bindData resets with setTime on every bind, to compare the
         * order's day with today.
         */
        public static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        public final TextView symbolText;
        public final TextView descriptionText;
        public final TextView addInfoText;
        public final TextView contractText;
        public final TextView filledPriceText;
        public final int primaryTextColor;
        public final TextView extPosHolder;
        public final ImageView statusIcon;
        public final TextView timeText;

        public final View groupingLine;
        public final View connectorTop;
        public final View connectorBottom;
        public final View connectorLevel1;
        public final View connectorLevel2;
        public final View childOrderGap;
        public final View separator;

        public final ImageView attachedTypeIcon;

        public OrderRowHolder(View itemView) {
            super(itemView);

            statusIcon = (ImageView) itemView.findViewById(R.id.view_status);
            attachedTypeIcon = (ImageView) itemView.findViewById(R.id.attached_order_type_icon);
            childOrderGap = itemView.findViewById(R.id.child_order_gap);
            symbolText = BaseUIUtil.findTextViewById(itemView, R.id.text_symbol);
            contractText = BaseUIUtil.findTextViewById(itemView, R.id.text_contract_details);
            addInfoText = BaseUIUtil.findTextViewById(itemView, R.id.text_add_info);
            timeText = BaseUIUtil.findTextViewById(itemView, R.id.text_time);
            descriptionText = BaseUIUtil.findTextViewById(itemView, R.id.text_description);
            filledPriceText = BaseUIUtil.findTextViewById(itemView, R.id.text_filled_last_price);
            primaryTextColor = BaseUIUtil.getThemeColorForView(itemView, R.attr.primary_text);
            extPosHolder = BaseUIUtil.findTextViewById(itemView, R.id.ext_pos_holder);
            groupingLine = itemView.findViewById(R.id.grouping_line);
            connectorTop = itemView.findViewById(R.id.status_icon_connector_top);
            connectorBottom = itemView.findViewById(R.id.status_icon_connector_bottom);
            connectorLevel1 = itemView.findViewById(R.id.connector_level_1);
            connectorLevel2 = itemView.findViewById(R.id.connector_level_2);
            separator = itemView.findViewById(R.id.separator);

            // The connector above the status icon gets rounded bottom corners, and the one below
            // gets rounded top corners, both with the OCA connector radius. Corner family 0 is the
            // rounded family.
            connectorTop.setBackground(new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                    .setBottomLeftCorner(0, StringResources.getDimension(R.dimen.oca_connector_line_radius))
                    .setBottomRightCorner(0, StringResources.getDimension(R.dimen.oca_connector_line_radius))
                    .build()));

            connectorBottom.setBackground(new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                    .setTopLeftCorner(0, StringResources.getDimension(R.dimen.oca_connector_line_radius))
                    .setTopRightCorner(0, StringResources.getDimension(R.dimen.oca_connector_line_radius))
                    .build()));
        }

        @Override
        public void bindData(ColumnItem columnOrGroup) {
            // The item must be a BaseOrderRow or the cast throws. With no order, the method
            // returns and every view keeps what it last showed.
            BaseOrderRow row = (BaseOrderRow) columnOrGroup;
            OrderRecord order = row.getOrder();
            if (order == null) return;

            OrderDisplayUtils.applyStatusIcon(statusIcon, row.getIconStatus());
            int sequence = row.getSequence();
            // Sequence 0 means no indentation, so the gap is hidden. Otherwise its width comes
            // from multiply applied to the sequence and the gap dimension, and the params are set
            // back so the new width is laid out.
            if (sequence == 0) {
                childOrderGap.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams layoutParams = childOrderGap.getLayoutParams();
                layoutParams.width = OrderChildGapViewHolder.multiply(sequence, StringResources.getDimensionPixelSize(R.dimen.portfolio_orders_child_order_gap));
                childOrderGap.setLayoutParams(layoutParams);
                childOrderGap.setVisibility(View.VISIBLE);
            }
            symbolText.setText(OrderDisplayUtils.getRowDisplayName(row));

            OrderItemGroupMetadata parentOrder = order.getParentOrder();
            // With no parent group metadata, connectorInfo is null and all four connector views
            // are hidden.
            OrderItemGroupMetadata.ConnectorLineVisibilityInfo connectorInfo = parentOrder != null
                    ? parentOrder.computeConnectorVisibility(sequence)
                    : null;

            BaseUIUtil.setVisibleOrGone(connectorLevel1, connectorInfo != null && connectorInfo.getShowConnectorLevel1());
            BaseUIUtil.setVisibleOrGone(connectorLevel2, connectorInfo != null && connectorInfo.getShowConnectorLevel2());
            BaseUIUtil.setVisibleOrGone(connectorTop, connectorInfo != null && connectorInfo.getShowStatusIconConnectorTop());
            BaseUIUtil.setVisibleOrGone(connectorBottom, connectorInfo != null && connectorInfo.getShowStatusIconConnectorBottom());

            boolean isOcaOrder = OrderDisplayUtils.isOcaOrder(order);
            BaseUIUtil.setVisibleOrGone(groupingLine, isOcaOrder);
            // Only OCA orders show the grouping line. The last order in the group gets rounded
            // bottom corners and a bottom margin. Other OCA orders get square corners, and the
            // margin is reset to 0 so a recycled view does not keep an old margin.
            if (isOcaOrder) {
                int groupingLineMargin = 0;
                ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = ShapeAppearanceModel.builder();
                if (parentOrder != null && parentOrder.isLastOrderInGroup()) {
                    shapeAppearanceModelBuilder.setBottomLeftCorner(0, StringResources.getDimension(R.dimen.oca_grouping_line_radius));
                    shapeAppearanceModelBuilder.setBottomRightCorner(0, StringResources.getDimension(R.dimen.oca_grouping_line_radius));
                    groupingLineMargin = StringResources.getDimensionPixelSize(R.dimen.oca_grouping_line_vertical_margin);
                }
                ViewGroup.MarginLayoutParams groupingLineLayoutParams = (ViewGroup.MarginLayoutParams) groupingLine.getLayoutParams();
                groupingLineLayoutParams.bottomMargin = groupingLineMargin;
                groupingLine.setLayoutParams(groupingLineLayoutParams);

                groupingLine.setBackground(new MaterialShapeDrawable(shapeAppearanceModelBuilder.build()));
                // The line's tint is picked from the order's extra tag.
                groupingLine.setBackgroundTintList(ColorStateList.valueOf(OrderDisplayUtils.getOcaGroupColor(order.getExtraTag(), groupingLine.getContext())));
            }

            // The separator starts after the symbol margin plus the icon width when the parent
            // group has direct children. Otherwise it starts at 0.
            ViewGroup.MarginLayoutParams separatorLayoutParams = (ViewGroup.MarginLayoutParams) separator.getLayoutParams();
            separatorLayoutParams.setMarginStart(parentOrder != null && parentOrder.getHasDirectChildren()
                    ? StringResources.getDimensionPixelSize(R.dimen.portfolio_orders_symbol_margin_start) + StringResources.getDimensionPixelSize(R.dimen.portfolio_orders_icon_size)
                    : 0);

            String orderSymbol;
            // A locked order shows no contract line, because a null symbol makes contractText
            // gone.
            if (order.isLocked()) {
                orderSymbol = null;
            } else {
                orderSymbol = OrderUtils.getOrderSymbol(row);
            }
            if (StringUtils.isNotEmpty(orderSymbol)) {
                contractText.setText(orderSymbol);
                contractText.setVisibility(View.VISIBLE);
            } else {
                contractText.setVisibility(View.GONE);
            }

            String addInfo = BaseUIUtil.wrapWithBidi(BaseUIUtil.buildOrderLabel(getContext(), order));
            addInfoText.setText(addInfo);

            BaseUIUtil.setTextWithColorTag(extPosHolder, order.getExchangeCode());

            // The icon resource changes only when there is an attached type, and visibility
            // follows the same test, so a stale icon stays hidden.
            AttachedOrderType attachedType = order.getAttachedType();
            if (attachedType != null) {
                attachedTypeIcon.setImageResource(attachedType.getIconResId());
            }
            BaseUIUtil.setVisibleOrGone(attachedTypeIcon, attachedType != null);

            // The order time comes from getMarketCode. Empty, wrong-length or unparseable values
            // are logged (empty ones silently skipped), and timeText is then cleared.
            String time = order.getMarketCode();
            String dayTime = "";
            String fullDate = "";
            Date parsedDate = null;

            if (StringUtils.isNotEmpty(time)) {
                // For example, a 10-character time logs "unsupported order time len=10" and leaves
                // parsedDate null, which clears timeText below.
                int len = time.length();

                if (len == 12) {
                    try {
                        parsedDate = TIME_FORMAT.parse(time);
                        fullDate = DATE_FORMAT.format(parsedDate);
                        dayTime = TIME_ONLY_FORMAT.format(parsedDate);
                    } catch (ParseException e) {
                        CommonUtils2.logError("unable to parse order time '" + time + "'");
                    }
                } else {
                    CommonUtils2.logError("unsupported order time len=" + len);
                }
            }

            // Orders placed today show only the time, older ones only the date
            if (parsedDate != null) {
                // Both calendars are in GMT, so "today" means the same GMT year and day of year.
                // An order placed shortly before GMT midnight shows its date after that midnight,
                // even where the local date has not changed.
                UTC_CALENDAR.setTime(parsedDate);
                Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                boolean todayTime = UTC_CALENDAR.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                        && UTC_CALENDAR.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR);
                timeText.setText(todayTime ? dayTime : fullDate);
            } else {
                timeText.setText("");
            }

            // The default text is FILLED_WITH_VALUE built from the note and commission. Only the
            // branches below replace it.
            String filledLastPriceText = OrderUtils.formatFilledValue(order.getNote(), order.getCommission());
            String priceText = StringResources.getFormattedString(R.string.FILLED_WITH_VALUE, filledLastPriceText);

            // With no action code, the action stays UNKNOWN, which is neither buy nor sell, so the
            // default price text is kept.
            TradeAction tradeAction = TradeAction.UNKNOWN;
            Character sideCode = row.getActionCode();
            if (sideCode != null) {
                tradeAction = TradeAction.fromCode(sideCode);
            }

            if (tradeAction.isBuy() || tradeAction.isSell()) {
                // A filled order with a non-empty exchange shows the average-price text with that
                // route. A buy or sell that is not filled and has a non-empty symbol shows the
                // last-price text with the symbol.
                if (OrderStatus.orderFilled(row.getStatus())) {
                    String route = order.getExchange();
                    if (StringUtils.isNotEmpty(route)) {
                        priceText = StringResources.getFormattedString(R.string.FILLED_AVG_PRICE, filledLastPriceText, route);
                    }
                } else {
                    String cachedSymbol = order.getSymbolOrDefault();
                    if (StringUtils.isNotEmpty(cachedSymbol)) {
                        priceText = StringResources.getFormattedString(R.string.FILLED_LAST_PRICE, filledLastPriceText, StringUtils.notNull(cachedSymbol));
                    }
                }
            }

            filledPriceText.setText(priceText);
            // Matches in the description are highlighted according to the trade action.
            descriptionText.setText(OrderUiUtils.highlightMatches(descriptionText.getContext(), StringUtils.notNull(row.getDescription()), tradeAction));
        }
    }
}
