/*
 * Binds one position row's P&L figures into privacy-aware text fields that are created by
 * overridable factory methods. The figures are market value, average price, cost basis, daily,
 * unrealized and realized P&L, and percent of portfolio. bindRecord pulls the texts from a Record
 * and passes them to bindPosition. bindPosition runs each text through an overridable format hook,
 * then derives one background and a text colour per field from the side code and from whether the
 * record is live on an unlocked account. Subclasses adjust labels, formatting or the display flag
 * through these hooks; isDisplayEnabled also changes how pickColor treats sell rows.
 */
package atws.activity.contractdetails;

import app.quoteinfo.ui.PrivacyIconTextView;
import app.quoteinfo.ui.PrivacyTextField;
import app.quoteinfo.ui.ValueCell;
import ui.color.Color2;
import app.attrs.Client;
import portfolio.PositionUtils;
import app.logging.StringUtils;

import android.view.View;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnDrawHelper;
import atws.shared.ui.table.IndexedItem;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

public abstract class ContractDetailsPnlRowBase extends ContractDetailsPositionRow {
    public final PrivacyIconTextView marketValue;
    public final PrivacyIconTextView unrealizedPnl;
    public final ValueCell realizedPnl;

    public final PrivacyIconTextView pctOfPortfolio;
    public final PrivacyIconTextView avgPrice;
    public final PrivacyIconTextView costBasis;

    /**
     * Not final: it stays null unless daily P&L is enabled and the layout contains the daily P&L
     * view, so every use checks for null.
     */
    public PrivacyIconTextView dailyPnl;

    public final int buyColor;
    public final int sellColor;
    /**
     * Created once on first use and then reused; it reads valueProviderRecord each time it is
     * called rather than capturing a record.
     */
    public IndexedItem cellValueProvider;
    private Record valueProviderRecord;

    public ContractDetailsPnlRowBase(View rowView) {
        super(rowView);
        // The create methods run inside this constructor, so any override runs before a subclass
        // constructor body has assigned its own fields.
        marketValue = createMarketValueField(rowView);
        avgPrice = createAvgPriceField(rowView);
        costBasis = createCostBasisField(rowView);

        if (Client.getInstance2().isDailyPnlEnabled() && rowView.findViewById(getDailyPnlId()) != null) {
            dailyPnl = createDailyPnlField(rowView);
        }

        unrealizedPnl = createUnrealizedPnlField(rowView);
        realizedPnl = createRealizedPnlField(rowView);
        pctOfPortfolio = createPctOfPortfolioField(rowView);

        // Taken from the row view's theme attributes, separate from the inherited palette; only
        // getSignColor uses them.
        buyColor = BaseUIUtil.getThemeColorForView(rowView, R.attr.colorBuy);
        sellColor = BaseUIUtil.getThemeColorForView(rowView, R.attr.colorSell);
    }

    /**
     * Unboxes the record's pips value, so a null value throws NullPointerException.
     */
    public static int getQuantity(Record record) {
        return record.getPipsValue();
    }

    public PrivacyIconTextView getCostBasis() {
        return costBasis;
    }

    public String formatAvgPriceText(Record record, String value) {
        return value;
    }

    /**
     * Each call repoints the shared provider at the given record, so a provider obtained earlier
     * reports the latest record's quantity, not that of the record it was fetched for.
     */
    public final IndexedItem getValueProvider(Record record) {
        valueProviderRecord = record;
        if (cellValueProvider == null) {
            cellValueProvider = () -> getQuantity(valueProviderRecord);
        }
        return cellValueProvider;
    }

    public String formatCostBasisText(Record record, String value) {
        return value;
    }

    /**
     * Highlighted rows always get the highlight text colour. Other rows go through pickColor,
     * including this class's override of it.
     */
    public int resolvePnlColor(String text, boolean highlighted, boolean isBuy, boolean isSell) {
        return highlighted ? highlightTextColor : pickColor(isBuy, isSell, text);
    }

    public String formatMarketValueText(Record record, String value) {
        return value;
    }

    public String formatPctOfPortfolioText(Record record, String value) {
        return value;
    }

    public int getDailyPnlId() {
        return R.id.daily_pnl;
    }

    /**
     * A negative number gets buyColor; any other value, non-numbers included, gets sellColor.
     */
    public int getSignColor(String value) {
        return PositionUtils.isNegativeNumber(value) ? buyColor : sellColor;
    }

    public int resolveValueColor(String value, boolean highlighted, boolean isBuy, boolean isSell) {
        return highlighted ? highlightTextColor : pickColor(isBuy, isSell, value);
    }

    public String formatRealizedPnlText(Record record, String value) {
        return value;
    }

    public String formatUnrealizedPnlText(Record record, String value) {
        return value;
    }

    public PrivacyIconTextView getMarketValue() {
        return marketValue;
    }

    public PrivacyIconTextView getDailyPnl() {
        return dailyPnl;
    }

    public ValueCell getRealizedPnl() {
        return realizedPnl;
    }

    public PrivacyIconTextView getUnrealizedPnl() {
        return unrealizedPnl;
    }

    /**
     * Does nothing when the holder is null, which covers rows whose layout lacks that cell.
     */
    public final void bindValue(ValueCell holder, String value, int background, int textColor) {
        if (holder != null) {
            holder.applyColors(textColor, background);
            holder.setText(StringUtils.toDisplayString(value));
        }
    }

    public void bindPosition(Record record, int side, String positionValue,
                      String avgPriceText,
                      String marketValueText,
                      String dailyPnlText,
                      String unrealizedPnlText,
                      String costBasisText,
                      String realizedPnlText,
                      String pctOfPortfolioText) {
        marketValue.setText(formatMarketValueText(record, marketValueText));

        // Shows the position text through the inherited updateValue, with automatic sizing when
        // the record asks for it.
        updateValue(positionValue, record.isAutoSuffixed());

        if (avgPrice != null) {
            // Decimal padding is applied from the quantity provider before the text is set. The
            // null check covers an override of createAvgPriceField that returns null.
            ColumnDrawHelper.applyDecimalPadding(getValueProvider(record), avgPrice.getTextView(), avgPriceText);
            avgPrice.setText(formatAvgPriceText(record, avgPriceText));
        }

        costBasis.setText(formatCostBasisText(record, costBasisText));
        final boolean liveData = record.isLiveData();
        // Side code 6 counts as buy and 1 as sell; any other code is neither, and pickColor then
        // uses its neutral branch.
        final boolean isBuy = side == 6;
        // Highlighted means live data on an unlocked account. It selects the highlight text colour
        // for every P&L field and the buy background.
        final boolean highlighted = liveData && !Control.getInstance().getAuthStore().isAccountLocked();
        final boolean isSell = side == 1;
        final int textColor = resolvePnlColor(marketValueText, highlighted, isBuy, isSell);
        // With display enabled, a non-highlighted side-1 row gets sellBackgroundColor, a
        // non-highlighted side-6 row gets neutralBackgroundColor, and any highlighted row gets
        // buyBackgroundColor. With display disabled, every field gets a transparent background.
        int background = isDisplayEnabled()
                ? (highlighted
                    ? buyBackgroundColor
                    : (isSell ? sellBackgroundColor : neutralBackgroundColor))
                : Color2.TRANSPARENT;

        marketValue.applyColors(textColor, background);
        // A null daily text skips the daily field entirely and leaves its previous text and
        // colours. An empty string still binds.
        if (dailyPnlText != null) {
            if (dailyPnl != null) {
                dailyPnl.setText(formatDailyPnlText(record, StringUtils.toDisplayString(dailyPnlText)));
                int pnlValueColor = highlighted ? highlightTextColor : pickColor(isBuy, isSell, dailyPnlText);
                dailyPnl.applyColors(pnlValueColor, background);
            }
        }

        // The text is formatted before its colour is chosen, so the colour reflects the formatted
        // string.
        unrealizedPnlText = formatUnrealizedPnlText(record, unrealizedPnlText);
        int unrealizedColor = highlighted ? highlightTextColor : pickColor(isBuy, isSell, unrealizedPnlText);
        bindValue(unrealizedPnl, unrealizedPnlText, background, unrealizedColor);

        realizedPnlText = formatRealizedPnlText(record, realizedPnlText);
        // Follows the same rule as the unrealized colour above, but goes through the overridable
        // resolveValueColor.
        int realizedColor = resolveValueColor(realizedPnlText, highlighted, isBuy, isSell);
        bindValue(realizedPnl, realizedPnlText, background, realizedColor);

        // pctOfPortfolio is null when the layout has no pct_of_portfolio container. When present,
        // it gets text but no colours.
        if (pctOfPortfolio != null) {
            pctOfPortfolio.setText(StringUtils.toDisplayString(formatPctOfPortfolioText(record, pctOfPortfolioText)));
        }
    }

    @Override
    public int pickColor(boolean isBuy, boolean isSell, String value) {
        // When display is disabled the sell flag is dropped, so a sell row is coloured like a
        // neutral one: "-5" gives positiveTextColor instead of positiveAltTextColor.
        return super.pickColor(isBuy, isSell && isDisplayEnabled(), value);
    }

    public String formatDailyPnlText(Record record, String text) {
        return text;
    }

    @Override
    public void bindRecord(Record record, int side) {
        // The position text is the bond identifier for bonds and the description otherwise, passed
        // through formatDescription.
        String positionValue = formatDescription(record, getPositionLabel(record));
        String avgPriceText = record.getAvgPriceText();
        String marketValueText = record.getMarketValueText();
        String costBasisText = record.getCostBasisText();
        String unrealizedPnlText = record.getUnrealizedPnlText();
        String realizedPnlText = record.getRealizedPnlText();
        // With daily P&L disabled, an empty string rather than null is passed, so bindPosition
        // still reaches its daily branch; dailyPnl is null there if the setting was also off at
        // construction.
        String dailyPnlText = Client.getInstance2().isDailyPnlEnabled() ? record.getDailyPnlText() : "";
        String pctOfPortfolioText = record.getPctOfPortfolioText();

        bindPosition(
            record, side, positionValue, avgPriceText,
            marketValueText, dailyPnlText, unrealizedPnlText,
            costBasisText, realizedPnlText, pctOfPortfolioText);
    }

    public boolean isDisplayEnabled() {
        return true;
    }

    public PrivacyIconTextView getAvgPrice() {
        return avgPrice;
    }

    public PrivacyIconTextView createMarketValueField(View rowView) {
        // Each row-level field is built the same way, with HIDE privacy mode and "-" as its last
        // argument.
        return new PrivacyIconTextView(rowView, R.id.mkt_val, R.string.MKT_VAL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyIconTextView createCostBasisField(View rowView) {
        return new PrivacyIconTextView(rowView, R.id.cst_bas, R.string.CST_BAS_LABEL_SHORT, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyIconTextView createAvgPriceField(View rowView) {
        return new PrivacyIconTextView(rowView, R.id.avg_px, R.string.AVG_PX_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    /**
     * Uses the nested value and label ids inside a container instead of a row-level id. It returns
     * null when the container is absent, which bindPosition tolerates.
     */
    public PrivacyIconTextView createPctOfPortfolioField(View rowView) {
        View parent = rowView.findViewById(R.id.pct_of_portfolio);
        if (parent != null) {
            PrivacyTextField field = new PrivacyTextField(parent, R.id.value, R.id.label, PrivacyDisplayMode.HIDE);
            field.setTextResId(R.string.PCT_OF_PORTFOLIO);
            return field;
        }
        return null;
    }

    public PrivacyIconTextView createDailyPnlField(View rowView) {
        return new PrivacyIconTextView(rowView, R.id.daily_pnl, R.string.PnL, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyIconTextView createUnrealizedPnlField(View rowView) {
        return new PrivacyIconTextView(rowView, R.id.unrl_pnl, R.string.UNRL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyIconTextView createRealizedPnlField(View rowView) {
        return new PrivacyIconTextView(rowView, R.id.rrl_pnl, R.string.RL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }
}
