/*
 * Defines the portfolio table column for volume. It reads text from a Position or a Record,
 * subscribes to one market-data field, and its cells set an accessibility description each time
 * they format a row. Two factories build the regular column and the summary column, which differ
 * in id, title value and default setup.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import control.Record;

import app.impact.icons.MarketDataField;

import portfolio.Position;

import app.resources.ColorRes;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

public class VolumeColumn extends PortfolioColumn {

    /**
     * Colour-resource values passed as the titleId of the regular and summary variants.
     */
    public static final int TITLE_ID = StringResources.getColor(ColorRes.volume_column);
    public static final int PP_TITLE_ID = StringResources.getColor(ColorRes.volume_summary_column);

    public VolumeColumn(String id, int titleId) {
        super(id,
                titleId,
                ViewIds.value_cell,
                new String[] {StringResources.getString(StringIds.volume_header)});
    }

    @Override
    public String getTitle() {
        return StringResources.getString(StringIds.volume_title);
    }

    @Override
    public CellHolder createHolder(View root) {
        return new CellHolder(root, getLayoutId(), getColumnIndex()) {

            @Override
            public String getText(Position rowObject) {
                String value = VolumeColumn.this.formatValue(rowObject);
                // Each formatting call also updates the root view's content description.
                BaseUIUtil.setContentDescriptionByMode(root, value, "VOLUME_COLUMN");
                return value;
            }
        };
    }

    @Override
    public String getDisplayValue(Position source) {
        return source.getNativeSymbol();
    }

    @Override
    public String getRecordValue(Record source) {
        return source.getVolume();
    }

    @Override
    public Integer[] getFieldIds() {
        // The single market-data field this column asks for.
        return new Integer[] {MarketDataField.tag7};
    }

    public static atws.shared.ui.table.TableColumn createColumn() {
        return atws.shared.ui.table.TableColumn.initDefaults(new VolumeColumn("p.volume", TITLE_ID));
    }

    public static atws.shared.ui.table.TableColumn createSummaryColumn() {
        return atws.shared.ui.table.TableColumn.initSortDefaults(new VolumeColumn("pp.volume", PP_TITLE_ID));
    }
}
