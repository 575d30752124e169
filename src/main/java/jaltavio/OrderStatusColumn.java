/*
 * Table column that draws an order's status cell: a colored status bar, header, label,
 * description, symbol and child indent. Unless the layout style contains config columns, it also
 * shows size and name values. The column hands its layout style to each cell holder it creates.
 * The abstract base holder binds the status color, description, label and gap, and leaves the
 * header and symbol text to bindDescription. The concrete holder hides the value views once for
 * config-column layouts. On each bind it then either takes a short path with detail text, or runs
 * the full base binding and fills the quantity, size label and colored name value.
 */
package jaltavio;

import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import app.base3.BaseOrderRow;
import app.contracts.ComboContract;
import app.logging.StringUtils;
import app.model.ColumnItem;
import app.resources.ColorIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.AndroidResources;

import atws.shared.activity.jaltavio.StatusView;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.ColumnDrawHelper;
import atws.shared.ui.table.ColumnHeaderBase;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.CountProvider;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.ThemeUtils;

import orders.OrderRecord;

import ui.color.Color2;

import utils.OrderUiUtils;

public class OrderStatusColumn extends TableColumn {

    public final LayoutType.LAYOUT_STYLE layoutStyle;

    public OrderStatusColumn(LayoutType.LAYOUT_STYLE layoutStyle) {
        super(100, Gravity.LEFT, -1, new String[]{""});
        this.layoutStyle = layoutStyle;
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // Each cell gets the column's layout style, which decides at construction which views it
        // hides.
        return new OrderStatusViewHolder(view, layoutStyle);
    }

    public static abstract class OrderStatusBaseViewHolder extends ColumnHeaderBase {

        public final StatusView statusView;
        public final int statusWidth;
        public final OrderChildGapViewHolder gapHolder;

        public OrderStatusBaseViewHolder(View view) {
            super(view, ViewIds.order_label, ViewIds.order_description, ViewIds.fixed_column, 90);
            statusView = (StatusView) view.findViewById(ViewIds.status_view);
            gapHolder = new OrderChildGapViewHolder(view);
            // Computed once per holder from the screen width at construction.
            this.statusWidth = computeStatusWidth(view);
        }

        @Override
        public void bindData(ColumnItem holder) {
            // Items that are not BaseOrderRow are ignored and leave the cell as it was.
            if (!(holder instanceof BaseOrderRow)) {
                return;
            }
            BaseOrderRow orderRow = (BaseOrderRow) holder;
            // bindDescription is dispatched to the subclass, which sets the header and symbol
            // text.
            updateStatus(orderRow);
            bindDescription(orderRow);

            OrderRecord order = orderRow.getOrder();
            // An empty label hides the label view; the 0 passed to setLabelVisibility is
            // View.VISIBLE.
            CharSequence label = BaseUIUtil.buildOrderLabel(getContext(), order);

            if (StringUtils.isNotEmpty(label)) {
                setLabelVisibility(0);
                setLabel(label);
            } else {
                setLabelVisibility(View.GONE);
            }

            // A null description shows as empty text; its color follows the order's market
            // character.
            String text = orderRow.getDescription() != null ? orderRow.getDescription() : "";
            TextView descriptionLabel = getDescriptionView();
            descriptionLabel.setText(text);
            descriptionLabel.setTextColor(OrderUiUtils.getColorForCode(order.getMarketChar(), descriptionLabel.getContext()));
            gapHolder.updateGap(orderRow);
        }

        public int computeStatusWidth(View view) {
            // Ninety percent of the screen width, truncated: a 1080-pixel-wide screen gives 972.
            return (int) (ScreenMetrics.getWidth(view.getContext()) * 0.9);
        }

        public void updateStatus(BaseOrderRow orderRow) {
            int baseColor = orderRow.getStatusColor();
            // In a dark theme, a pre-submitted order's color is lightened by 0.2; every other
            // order keeps the row's status color.
            if (ThemeUtils.isDarkTheme(getContext())
                    && StringUtils.areEqual(orderRow.getOrder().getOrderStatus(), OrderStatus.PRE_SUBMITTED.getId())) {
                baseColor = Color2.lighten(baseColor, 0.2d);
            }
            getStatusView().setStatusColor(baseColor, true);
        }

        public StatusView getStatusView() {
            return statusView;
        }

        public abstract void bindDescription(BaseOrderRow orderRow);
    }

    public static class OrderStatusViewHolder extends OrderStatusBaseViewHolder {

        public final TextView extraView;
        public final AdjustableTextView valueView;
        public final TextView detailView;
        public final TextView symbolView;
        public final TextView sizeLabelView;
        public final TextView quantityView;

        public LayoutType.LAYOUT_STYLE layoutStyle;

        public OrderStatusViewHolder(View view, LayoutType.LAYOUT_STYLE config) {
            super(view);
            this.layoutStyle = config;
            this.symbolView = (TextView) view.findViewById(ViewIds.symbol);
            this.quantityView = (TextView) view.findViewById(ViewIds.quantity);
            this.valueView = (AdjustableTextView) view.findViewById(ViewIds.value);
            this.sizeLabelView = (TextView) view.findViewById(ViewIds.size_label);
            this.detailView = (TextView) view.findViewById(ViewIds.detail);
            this.extraView = (TextView)view.findViewById(ViewIds.extra);

            // Config-column layouts hide the value, size label, quantity, divider and extra views
            // once here, and show the detail text in the secondary text color.
            if (layoutStyle.containsConfigColumns()) {
                valueView.setVisibility(View.GONE);
                sizeLabelView.setVisibility(View.GONE);
                quantityView.setVisibility(View.GONE);
                view.findViewById(ViewIds.divider).setVisibility(View.GONE);
                extraView.setVisibility(View.GONE);
                detailView.setTextColor(BaseUIUtil.getThemeColorForView(view, ColorIds.secondary_text_color));
            }

            FixedColumnTextView textView = (FixedColumnTextView) view.findViewById(ViewIds.fixed_column);
            // The fixed column keeps its current text size as its font size, at full percent.
            textView.setFontSize(textView.getTextSize());
            textView.setPercent(100);

            ViewParent headerViewParent = textView.getParent();
            // The width source is set only when the parent is a CountProvider.
            if (headerViewParent instanceof CountProvider) {
                textView.setWidthSource((CountProvider) headerViewParent);
            }
        }

        @Override
        public void bindData(ColumnItem holder) {
            // The cast is unchecked, so holder must be a BaseOrderRow here, unlike the base
            // bindData, which ignores other items.
            BaseOrderRow orderRow = (BaseOrderRow) holder;
            // The config path fills detail, status, description and gap only, and skips the label,
            // description color and all value views.
            if (layoutStyle.containsConfigColumns()) {
                detailView.setText(orderRow.getDetailText());
                updateStatus(orderRow);
                bindDescription(orderRow);
                gapHolder.updateGap(orderRow);
                return;
            }
            super.bindData(holder);
            quantityView.setText(orderRow.getQuantityText());
            OrderRecord order = orderRow.getOrder();
            ComboContract contract = order.getContract();

            // Contracts with legs get a size label built as legs + "/" + ratio + ":" from string
            // resources and a notes/group name; others get the plain size label and the symbol.
            boolean hasLegs = contract != null && contract.hasLegs();

            if (hasLegs) {
                StringBuilder sizeLabel = new StringBuilder(AndroidResources.getString(StringIds.legs))
                        .append("/").append(AndroidResources.getString(StringIds.ratio)).append(":");
                sizeLabelView.setText(sizeLabel.toString());
            } else {
                sizeLabelView.setText(AndroidResources.getString(StringIds.size_label));
            }

            StringBuilder nameText = new StringBuilder();
            if (hasLegs) {
                String notes = order.getNotes();
                String group = order.getGroup();
                // Missing parts show as "--", so empty notes with group "G1" give "--/G1".
                nameText.append(StringUtils.isEmpty(notes) ? "--" : notes);
                nameText.append("/");
                nameText.append(StringUtils.isEmpty(group) ? "--" : group);
            } else {
                // A null symbol becomes empty text.
                nameText.append(StringUtils.nullToEmpty(order.getSymbolOrDefault()));
            }

            boolean isOddLot = order.hasOddFlag();
            // Decimal padding is worked out from the name text and the order's units and passed to
            // the value view.
            int nbDecimal = ColumnDrawHelper.computeDecimalPadding(nameText.toString(), order.getUnits());
            valueView.onValueSelected(nbDecimal);

            // Odd-lot orders take the theme's odd-lot text and background colors; other orders get
            // a text color by base currency over the default background.
            if (isOddLot) {
                valueView.setTextColor(BaseUIUtil.getThemeColor(getContext(), ColorIds.odd_lot_text_color));
                valueView.setText(nameText.toString());
            } else {
                BaseUIUtil.setTextWithTypeColor(order.getBaseCurrency(), nameText.toString(), valueView, getDefaultTextColor());
            }

            int bgColor = isOddLot ? BaseUIUtil.getThemeColor(getContext(), ColorIds.odd_lot_background_color) : getDefaultBackgroundColor();
            valueView.setBackgroundColor(bgColor);
        }

        @Override
        public void bindDescription(BaseOrderRow orderRow) {
            // The header shows the row's display name. The symbol is fitted to one line within
            // statusWidth and hidden when empty.
            setHeaderText(orderRow.getDisplayName());
            final String symbol = OrderUtils.getOrderSymbol(orderRow);
            if (StringUtils.isNotEmpty(symbol)) {
                symbolView.setText(symbol);
                BaseUIUtil.fitTextSingleLine(symbolView, symbol, statusWidth);
                symbolView.setVisibility(View.VISIBLE);
            } else {
                symbolView.setVisibility(View.GONE);
            }
        }
    }
}
