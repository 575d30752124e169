/*
 * Right-aligned table column for the VOLUME market data field, whose width depends on a primary
 * flag. create builds the primary variant. Its renderer reads values straight from the column's
 * getValueText and publishes each as automation text on the label view.
 */
package atws.shared.ui.table;

import align.Alignment;
import app.impact.icons.MarketDataField;
import resources.StringResources;
import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.view.Gravity;
import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;
import control.Record;

public class VolumeColumn extends BaseColumn2 {

    /**
     * Integers read from width resources and passed to the constructor as the column width; the
     * primary flag picks which one.
     */
    public static final int activeColor = StringResources.getInteger(ColorRes.volumeColumnWidthPrimary);
    public static final int inactiveColor = StringResources.getInteger(ColorRes.volumeColumnWidthSecondary);

    public VolumeColumn(final boolean primary) {
        super("q.volume", primary ? activeColor : inactiveColor, Gravity.RIGHT, ViewIds.defaultNumericCell, new String[] { StringResources.getString(StringIds.volumeHeader) });
    }

    public static TableColumn create() {
        return withDefaults(new VolumeColumn(true), Alignment.STANDARD);
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.volumeTitle);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[] { MarketDataField.VOLUME };
    }

    @Override
    public String getValueText(MarketDataEntry data) {
        return ((Record) data).getVolume();
    }

    @Override
    public ColumnRenderer createCellRenderer(final View columnLabelView) {
        final int w = getCellViewId();
        // A cell view id of zero or below falls back to the volume cell view.
        final int cellId = w <= 0 ? ViewIds.volumeCell : w;
        // Unlike the dividend columns, the renderer gets getWidthPercent() rather than a static
        // width.
        return new TableCellBase(columnLabelView, cellId, getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry data) {
                final String s = VolumeColumn.this.getValueText(data);
                BaseUIUtil.setAutomationText(columnLabelView, s, "VOLUME_COLUMN");
                return s;
            }
        };
    }
}
