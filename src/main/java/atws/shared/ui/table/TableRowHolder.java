/*
 * Base holder for an expanded table row. In one pass over an ExpanderChartCell it shows bid and
 * ask as size-and-price text, a chart or a chart message, a portfolio info panel and an optional
 * exercise button. The constructor finds the views once and stores the button's listener. bindData
 * stores the record's symbol, conid and currency, and the button's click later uses that conid.
 * chartLoaded persists across binds, so an animated chart animates once and animates again only
 * after a not-ready bind. With hideDetails set, the extra panel is hidden and bindData returns at
 * once.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.chart.ChartPaintResult;
import atws.shared.chart.ChartView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;
import atws.shared.util.ScreenMetrics;
import control.Control;
import control.Record;
import app.model.ColumnItem;
import app.partition.portfolio.PortfolioRowHolder;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;
import app.logging.StringUtils;
import utils.CommonUtils2;

public abstract class TableRowHolder extends ColumnRenderer {
    /**
     * Resolved once when the class is initialized, not on each bind.
     */
    public static final String EXPANDER_TITLE = StringResources.getString(StringIds.expander_title);
    public static final String EXPANDER_SUBTITLE = StringResources.getString(StringIds.expander_subtitle);
    /** The two labels under the names the price panel's buttons use (snapshot, details). */
    public static final String emptyLabel = EXPANDER_TITLE;
    public static final String unavailableLabel = EXPANDER_SUBTITLE;
    /**
     * Fixed at construction; when true, bindData leaves every view untouched.
     */
    public final boolean hideDetails;
    public final View extraView;
    public final ChartView chartView;
    public final int chartHeight;
    public final TextView textView;
    public final TextView bidSizePriceView;
    public final TextView askPriceSizeView;
    public final View bidAskRow;
    public final View actionView;
    public final PortfolioRowHolder infoPanel;
    public String symbol;
    /**
     * True after an animated chart has played; reset to false when a bind finds the chart not
     * ready.
     */
    public boolean chartLoaded;
    public String currency;
    /**
     * Written on each bind and read by the action button's click listener.
     */
    private String conidEx;

    public TableRowHolder(View view, boolean hideDetails) {
        super(view);
        this.hideDetails = hideDetails;
        this.extraView = view.findViewById(ViewIds.extra_panel);
        // Hiding the panel here is the only visual effect of hideDetails, because bindData then
        // does nothing.
        if (this.hideDetails) {
            this.extraView.setVisibility(View.GONE);
        }
        this.chartView = (ChartView) view.findViewById(ViewIds.chart_view);
        // The row chart is set non-interactive and gets the shared chart label size.
        this.chartView.setInteractive(false);
        this.chartView.setLabelTextSize(getChartTextSize());
        // One height, read from resources, is used for both the chart view and the message view.
        this.chartHeight = StringResources.getDimensionPixelSize(DimenRes.chart_height);
        this.textView = (TextView) view.findViewById(ViewIds.chart_message);
        this.bidSizePriceView = (TextView) view.findViewById(ViewIds.bid_size_price);
        // Content descriptions are set with a null value at construction, and only the mode key
        // identifies each view.
        BaseUIUtil.setContentDescriptionByMode(bidSizePriceView, null, "BID_SIZE_X_PRICE");
        this.askPriceSizeView = (TextView) view.findViewById(ViewIds.ask_price_size);
        BaseUIUtil.setContentDescriptionByMode(askPriceSizeView, null, "ASK_PRICE_X_SIZE");
        this.bidAskRow = view.findViewById(ViewIds.bid_ask_row);
        this.actionView = view.findViewById(ViewIds.action_button);
        // The listener reads the conid field when clicked, so it follows whichever record was
        // bound last, not the one present at construction.
        this.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionExerciseUtil.openOptionExercise(Control.getInstance().getRecordByConid(TableRowHolder.this.conidEx));
            }
        });

        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The info panel is inflated against this row view and is refreshed on every bind.
        this.infoPanel = new PortfolioRowHolder(inflater, view);
    }

    public static String getSymbol(TableRowHolder holder) {
        return holder.symbol;
    }

    public static float getChartTextSize() {
        return StringResources.getDimension(DimenRes.chart_text_size);
    }

    @Override
    public void bindData(ColumnItem row) {
        if (hideDetails) {
            return;
        }
        ExpanderChartCell expanderChartCell = (ExpanderChartCell) row.getRowData();

        if (expanderChartCell != null) {
            Record record = expanderChartCell.getRecord();
            String conid = record.getConidEx();
            int mode = BaseUIUtil.getMktDataShowModeForRecord(record, conid, false);
            symbol = record.getSymbol();
            // Stored so that a later click on the action button opens the exercise screen for this
            // record.
            conidEx = conid;
            currency = record.getCurrency();

            // mode 2: the data can't be shown, placeholders are used instead
            if (mode != 2) {
                String bidSize = record.getBidSize();
                String askSize = record.getAskSize();

                CharSequence bid = BaseUIUtil.buildPriceSpan(record.getBid(), record.getPriceRule());
                CharSequence ask = BaseUIUtil.buildPriceSpan(record.getAsk(), record.getPriceRule());
                // A side counts as present if either its price span or its size is non-empty.
                boolean hasBid = StringUtils.isNotEmpty(bid) || StringUtils.isNotEmpty(bidSize);
                boolean hasAsk = StringUtils.isNotEmpty(ask) || StringUtils.isNotEmpty(askSize);

                if (hasBid || hasAsk) {
                    // In left-to-right layouts, the bid reads size x price and the ask reads price
                    // x size; for example, bid size 100 at 1.25 gives "100 x 1.25", and ask 1.30
                    // with size 200 gives "1.30 x 200". Right-to-left layouts swap each pair's
                    // order and wrap it with wrapBidi. A missing side becomes "".
                    setBidAskText(hasBid ?
                            (!BaseUIUtil.isRightToLeft() ? String.format("%s x %s", StringUtils.notNull(bidSize), CommonUtils2.toText(bid)) : BaseUIUtil.wrapBidi(String.format("%s x %s", CommonUtils2.toText(bid), StringUtils.notNull(bidSize)))) : "",
                            hasAsk ? (!BaseUIUtil.isRightToLeft() ? String.format("%s x %s", CommonUtils2.toText(ask), StringUtils.notNull(askSize)) : BaseUIUtil.wrapBidi(String.format("%s x %s", StringUtils.notNull(askSize), CommonUtils2.toText(ask)))) : ""
                    );
                } else {
                    // With neither side present, both texts are null, so setBidAskText hides the
                    // row.
                    setBidAskText(null, null);
                }
            } else {
                setBidAskText("???", "???");
            }

            ChartPaintResult result = expanderChartCell.getChartPaint();
            // When the chart is not ready, its message takes the chart's place at the same width
            // and height, so the row keeps its size.
            if (!result.isReady()) {
                String text = result.getMessage();
                this.chartView.setVisibility(View.GONE);
                this.textView.setVisibility(View.VISIBLE);
                this.textView.setText(text);
                ViewGroup.LayoutParams lp = this.textView.getLayoutParams();
                final int width = getColumnWidth(this.textView);
                lp.width = width;
                lp.height = chartHeight;
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logWithFlag("Adapter bitmap REMOVED " + expanderChartCell.getKey() + " TEXT:" + text, true);
                }
                // Resetting the flag lets the next ready, animated result animate again.
                this.chartLoaded = false;
            } else {
                this.textView.setVisibility(View.GONE);

                this.chartView.setVisibility(View.VISIBLE);
                this.chartView.setChartPaintData(result);
                // The animation plays only on the first ready bind after a reset; later binds only
                // set the paint data.
                if (result.isAnimated() && !chartLoaded) {
                    this.chartView.animateChart(result);
                    this.chartLoaded = true;
                }

                ViewGroup.LayoutParams lp = this.chartView.getLayoutParams();
                final int width = getColumnWidth(this.chartView);
                lp.width = width;
                lp.height = chartHeight;
                this.chartView.setLayoutParams(lp);
                if (Control.isDebugEnabled()) {
                    CommonUtils2.logWithFlag("Adapter ChartPaintData SET " + expanderChartCell.getName() + " " + result, true);
                }
            }

            infoPanel.updateRows(record);
            String yield = record.getExerciseFlag();
            // The button shows only when the exercise flag is non-empty and does not equal
            // Boolean.FALSE's text; "true" shows it, while "" or "false" hides it.
            boolean showActions = StringUtils.isNotEmpty(yield) && !StringUtils.equalsText(yield, Boolean.FALSE.toString());
            BaseUIUtil.setVisible(this.actionView, showActions);
        } else {
            // With no cell, the bid/ask row, chart, message and button are all hidden and the info
            // panel gets null.
            setBidAskText("", "");
            this.textView.setVisibility(View.GONE);
            this.chartView.setVisibility(View.GONE);
            infoPanel.updateRows(null);
            this.actionView.setVisibility(View.GONE);
        }
    }

    public final int getColumnWidth(View view) {
        // Integer arithmetic, multiplied before dividing; for example, a 1080-pixel screen with a
        // percent resource of 90 gives 972 pixels.
        return ScreenMetrics.getWidth(view.getContext()) * StringResources.getInteger(ColorRes.chart_width_percent) / 100;
    }

    public final void setBidAskText(CharSequence bid, CharSequence ask) {
        // The row is visible when either side has content, so clearing both texts also hides it.
        BaseUIUtil.setVisible(bidAskRow, StringUtils.hasContent(bid) || StringUtils.hasContent(ask));

        this.bidSizePriceView.setText(bid);
        this.askPriceSizeView.setText(ask);
    }
}
