/*
 * A row holder for partitioned portfolio rows that adds a panel with a button opening
 * IaSimulation. After the normal bind, the panel is shown only for expanded rows whose group has
 * isIaAvailable, or, for a subsection, whose parent section has it; otherwise the panel is gone.
 */
package impact;

import android.view.View;

import app.model.ColumnItem;
import app.partition.portfolio.CymeRexRow;

import atws.activity.partitions.CymeRexAdapter;
import atws.app.R;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.util.UiUtil;

import ia.IaSimulation;

public class IaButtonRowHolder extends BaseFixedColumnTableRowAdapter.RowHolder {

    public final View iaPanel;

    public IaButtonRowHolder(CymeRexAdapter ppAdapter, View row, BaseFixedColumnTableRowAdapter.HeaderHolder headerHolder, BaseFixedColumnTableRowAdapter.FooterHolder footerHolder) {
        // ppAdapter.super calls the inner RowHolder constructor on this adapter instance.
        ppAdapter.super(row, headerHolder, footerHolder);
        // The click listener is set once here, so a rebind only toggles the panel's visibility.
        row.findViewById(R.id.go_to_ia).setOnClickListener(v -> IaSimulation.open(v.getContext()));
        iaPanel = row.findViewById(R.id.go_to_ia_panel);
    }

    @Override
    public void bind(ColumnItem item, int row) {
        bindRow((CymeRexRow) item, row);
    }

    public void bindRow(CymeRexRow item, int row) {
        super.bind(item, row);
        boolean bind = hasIaAction(item.getPositionData());
        UiUtil.setVisibleOrGone(iaPanel, bind);
    }

    public final boolean hasIaAction(CymeRexRow.PositionData positionData) {
        // A null or collapsed position, or a null group, gives false.
        if (positionData != null && positionData.isExpanded()) {
            CymeRexRow.PositionGroupRow section = positionData.getGroup();
            if (section != null) {
                if (section.isIaAvailable()) return true;
                if (section instanceof CymeRexRow.SubsectionRow) {
                    // A subsection without IA of its own inherits the flag from its parent
                    // section.
                    CymeRexRow.PositionGroupRow parent = ((CymeRexRow.SubsectionRow) section).getParentSection();
                    if (parent != null && parent.isIaAvailable()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
