/*
 * A holder for partitioned portfolio table rows that carries a button panel opening IaSimulation.
 * Each bind first runs the superclass bind, then shows the panel for expanded rows whose group, or
 * the parent section of a subsection group, reports isIaAvailable, and hides it as gone otherwise.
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

public class IaButtonViewHolder extends BaseFixedColumnTableRowAdapter.RowHolder {

    public final View iaPanel;

    public IaButtonViewHolder(CymeRexAdapter ppAdapter, View row, BaseFixedColumnTableRowAdapter.HeaderHolder headerHolder, BaseFixedColumnTableRowAdapter.FooterHolder footerHolder) {
        // ppAdapter.super calls the inner RowHolder constructor on this adapter instance.
        ppAdapter.super(row, headerHolder, footerHolder);
        // The button's click listener is set once here; later binds change only whether the panel
        // is visible.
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

    private boolean hasIaAction(CymeRexRow.PositionData positionData) {
        // Null position data, a collapsed row or a missing group all lead to false.
        if (positionData != null && positionData.isExpanded()) {
            CymeRexRow.PositionGroupRow section = positionData.getGroup();
            if (section != null) {
                if (section.isIaAvailable()) return true;
                if (section instanceof CymeRexRow.SubsectionRow) {
                    // The parent section is checked only when the subsection itself reports no IA.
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
