/*
 * Defines the bid table column in two forms: a default quote form and an rp form with its own
 * width, extra flags, state and colour rule. The column reads its text from Record.getBid and
 * subscribes to a single market-data field. createCellView builds an anonymous cell that reuses
 * that text and sets the view's content description from it. For an empty bid on a multi-leg combo
 * it shows a dash when the filter config is enabled. The cell applies decimal padding before the
 * base update and uses the rp text colour only for the rp form.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import align.Alignment;

import app.contracts.ComboContract;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import app.nav.AppFacade;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import app.logging.StringUtils;

public class BidIdColumn extends BaseColumn2 {

    /**
     * Set only through the three-argument constructor; the cell reads it through getRpVariant to
     * choose its text colour.
     */
    public boolean m_rpVariant;

    public static TableColumn createBidIdColumn() {
        return TableColumn.withDefaults(new BidIdColumn(DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    public static TableColumn createRpBidColumn() {
        // The rp form is built directly rather than through withDefaults, so the flags, state and
        // colour rule set below make up its configuration.
        final TableColumn tc = new BidIdColumn("rp.bid", StringResources.getInteger(ColorRes.rpBidWidth), true);
        tc.setExtraFlags(ViewIds.rpColumnText);
        tc.setState(LayoutIds.rpCell);
        tc.setColorRule(Alignment.DEFAULT);
        return tc;
    }

    public BidIdColumn(final int width) {
        this("q.bid", width);
    }

    public BidIdColumn(final String columnName, final int width) {
        this(columnName, width, false);
    }

    public BidIdColumn(final String columnName, final int width, boolean rpVariant) {
        super(columnName, width, 5, ViewIds.bidColumnText, new String[]{StringResources.getString(StringIds.bid)});
        m_rpVariant = rpVariant;
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag4};
    }

    @Override
    public String getValueText(final MarketDataEntry record) {
        return ((Record) record).getBid();
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        // A non-positive cell view id falls back to the bid text view id.
        int width = getCellViewId();
        if (width <= 0) {
            width = ViewIds.bidText;
        }
        return new TableCellBase(view, width, getWidthPercent()) {
            @Override
            public String getValueText(final MarketDataEntry record) {
                final String text = BidIdColumn.this.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "BID_COLUMN");
                final ComboContract sourceType = record.getSourceType();
                // Example: an empty bid on a contract with legs, with the filter enabled, shows "
                // - "; non-empty text, a null source type or a contract without legs returns the
                // text unchanged.
                return StringUtils.isEmpty(text)
                        && AppFacade.getFilterConfig().isEnabled(view.getContext())
                        && sourceType != null && sourceType.hasLegs() ? " - " : text;
            }

            @Override
            public void updateCell(final ColumnItem rd, final int update) {
                // The padding is computed from the cell text and handed to the text view before
                // the base update runs.
                ColumnDrawHelper.applyDecimalPadding(getIndexedItem(rd), getTextView(), getCellText(rd));
                super.updateCell(rd, update);
            }

            @Override
            public int getTextColor(final ColumnItem rd) {
                if (getRpVariant(BidIdColumn.this)) {
                    return BaseUIUtil.getThemeColorForView(getTextView(), ColorIds.rpTextColor);
                } else {
                    return super.getTextColor(rd);
                }
            }
        };
    }

    /**
     * Static accessor the anonymous cell uses to read the enclosing column's flag.
     */
    public static boolean getRpVariant(final BidIdColumn bidIdColumn) {
        return bidIdColumn.m_rpVariant;
    }
}
