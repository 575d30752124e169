/*
 * Defines a table column whose cells style partitioned portfolio rows rather than show data. Its
 * renderer, PartitionSectionHolder, returns the cell's parent view for position and cash rows
 * after choosing that view's background. It returns null for cash header rows and every other row
 * type. The background marks the bottom of a section with a separate drawable.
 */
package impact;

import android.view.Gravity;
import android.view.View;

import app.partition.portfolio.CymeRexRow;

import atws.app.R;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;

import resources.StringResources;

import cymerex.PartitionCellRenderer;

public class CymeRexViewType extends TableColumn {

    public CymeRexViewType() {
        // Passes 50, end gravity, the column_1 view id and a single UNKNOWN header string to
        // TableColumn.
        super(50, Gravity.END, R.id.column_1, new String[]{StringResources.getString(R.string.UNKNOWN)});
    }

    @Override
    public ColumnRenderer createCell(View parent) {
        return new PartitionSectionHolder(parent);
    }

    public static class PartitionSectionHolder extends PartitionCellRenderer {

        public PartitionSectionHolder(View rowView) {
            super(rowView);
        }

        @Override
        public View getRowView(CymeRexRow positionRow, CymeRexRowType rowType) {
            View row = null;
            switch (rowType) {
                case CASH_HEADER_ROW:
                    return null;
                case POSITION:
                case CASH:
                    // The background is set on the cell's parent view, and that same parent view
                    // is returned.
                    View parent = (View) cellView.getParent();
                    applySectionBackground(positionRow, parent);
                    row = parent;
                    break;
                default:
                    row = null;
                    break;
            }
            return row;
        }

        public final void applySectionBackground(CymeRexRow positionRow, View parent) {
            CymeRexRow.PositionData positionData = positionRow.getPositionData();
            CymeRexRow.PositionGroupRow section = positionData.getGroup();
            int bg = R.drawable.impact_partitioned_portfolio_row_bg;
            boolean last = false;
            // Collapsed rows and rows without a group keep the normal background. An expanded row
            // whose group is a SectionRow always gets the bottom drawable; one whose group is a
            // SubsectionRow gets it only when that subsection reports isLastRow.
            if (positionData.isExpanded() && section != null) {
                if (section instanceof CymeRexRow.SubsectionRow) {
                    CymeRexRow.SubsectionRow ss = (CymeRexRow.SubsectionRow) section;
                    last = ss.isLastRow();
                } else if (section instanceof CymeRexRow.SectionRow) {
                    last = true;
                }
            }
            if (last) {
                bg = R.drawable.impact_partitioned_portfolio_section_bottom;
            }
            parent.setBackgroundResource(bg);
        }
    }
}
