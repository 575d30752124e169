/*
 * Defines option greek columns as an abstract base with four nested subclasses, each fixing a
 * column name, a title string, one market-data field and the Record getter for its value.
 * createGreekColumn maps a GreekColumnType constant to the matching subclass wrapped by
 * TableColumn.withDefaults. The base stores the first title for getTitle and builds a cell that
 * reuses the subclass's value text and sets a content description.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import align.Alignment;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public abstract class GreekColumn extends BaseColumn2 {

    /**
     * Width shared by every greek column, read from resources at class load.
     */
    public static final int defaultWidth = StringResources.getInteger(ColorRes.greekWidth);

    /**
     * First entry of the titles passed to the constructor, returned by getTitle.
     */
    public String title;

    public static TableColumn createGreekColumn(GreekColumnType greekColumnType) {
        // Each of the four enum constants has a case here; the default branch returns null.
        switch (greekColumnType) {
            case DELTA:
                return TableColumn.withDefaults(new DeltaColumn(), Alignment.DEFAULT);
            case THETA:
                return TableColumn.withDefaults(new ThetaColumn(), Alignment.DEFAULT);
            case GAMMA:
                return TableColumn.withDefaults(new GammaColumn(), Alignment.DEFAULT);
            case VEGA:
                return TableColumn.withDefaults(new VegaColumn(), Alignment.DEFAULT);
            default:
                return null;
        }
    }

    /**
     * Each nested column pairs a column name, a title, one field id and one Record getter; a new
     * greek needs a subclass, an enum constant and a case in createGreekColumn.
     */
    public static class DeltaColumn extends GreekColumn {
        public DeltaColumn() {
            super("q.delta", StringResources.getString(StringIds.delta));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.tag65};
        }

        @Override
        public String getValueText(MarketDataEntry marketDataEntry) {
            return ((Record) marketDataEntry).getDelta();
        }
    }

    public static class ThetaColumn extends GreekColumn {
        public ThetaColumn() {
            super("q.theta", StringResources.getString(StringIds.theta));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.tag68};
        }

        @Override
        public String getValueText(MarketDataEntry marketDataEntry) {
            return ((Record) marketDataEntry).getTheta();
        }
    }

    public static class GammaColumn extends GreekColumn {
        public GammaColumn() {
            super("q.gamma", StringResources.getString(StringIds.gamma));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.tag66};
        }

        @Override
        public String getValueText(MarketDataEntry marketDataEntry) {
            return ((Record) marketDataEntry).getGamma();
        }
    }

    public static class VegaColumn extends GreekColumn {
        public VegaColumn() {
            super("q.vega", StringResources.getString(StringIds.vega));
        }

        @Override
        public Integer[] getFieldIds() {
            return new Integer[]{MarketDataField.tag67};
        }

        @Override
        public String getValueText(MarketDataEntry marketDataEntry) {
            return ((Record) marketDataEntry).getVega();
        }
    }

    public static enum GreekColumnType {
        DELTA, GAMMA, THETA, VEGA
    }

    public GreekColumn(String columnName, String... titles) {
        super(columnName, defaultWidth, 5, ViewIds.greekColumnText, titles);
        // titles must hold at least one entry, since titles[0] is read; an empty varargs call
        // throws ArrayIndexOutOfBoundsException.
        title = titles[0];
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ColumnRenderer createCellView(final View view) {
        // The cell view id is used as given, with no fallback.
        final int width = getCellViewId();
        return new TableCellBase(view, width, getWidthPercent()) {
            @Override
            public String getValueText(final MarketDataEntry record) {
                // Dispatches to the concrete subclass's getValueText through the enclosing
                // instance.
                final String text = GreekColumn.this.getValueText(record);
                BaseUIUtil.setContentDescriptionByMode(view, text, "GREEK_COLUMN");
                return text;
            }
        };
    }
}
