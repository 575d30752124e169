/*
 * Defines the average-daily-volume column. It reads the value from a Record and shows it in a text
 * cell without decimal padding, using the value also as the view's content description.
 */
package atws.shared.ui.table;

import android.view.View;

import align.Alignment;
import atws.shared.util.BaseUIUtil;
import control.MarketDataEntry;
import control.Record;
import app.impact.icons.MarketDataField;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;

public class AvgVolumeColumn extends BaseColumn2 {

    public AvgVolumeColumn(int weight) {
        // Built with the q.avg.vol preference key and a single localized header label.
        super("q.avg.vol", weight, 5, ViewIds.column_value, new String[]{StringResources.getString(StringIds.avg_volume)});
    }

    public static TableColumn createFactory() {
        return withDefaults(new AvgVolumeColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    @Override
    public String getHeaderText() {
        return StringResources.getString(StringIds.avg_volume_header);
    }

    @Override
    public Integer[] getFieldIds() {
        // The single field id this column depends on.
        return new Integer[]{MarketDataField.tag30};
    }

    @Override
    public String extractValue(MarketDataEntry entry) {
        // The entry must be a Record, or the cast throws ClassCastException.
        return ((Record) entry).getAvgVolume();
    }

    @Override
    public ColumnRenderer createCell(View view) {
        int viewId = this.getCellViewId();

        return new TableCellBase(view, viewId, getWidthPercent()) {
            @Override
            public String getValueText(MarketDataEntry entry) {
                String text = AvgVolumeColumn.this.extractValue(entry);
                // The content-description key is AVG_DAILY_VOLUME_COLUMN, not a name derived from
                // the class.
                BaseUIUtil.setContentDescriptionByMode(view, text, "AVG_DAILY_VOLUME_COLUMN");
                return text;
            }
        };
    }

}
