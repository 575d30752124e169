/*
 * Contract column whose value prefers a child order's contract description and whose cells indent
 * child orders. Each ContractCellHolder sizes a left gap view from the row's sequence number, so
 * nested rows are pushed right by an amount scaled to row height, while top-level rows hide the
 * gap.
 */
package orders.view;

import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TextColumn;

import app.logging.StringUtils;

import jaltavio.LiveOrderRow;
import jaltavio.OrderChildGapViewHolder;

import app.model.ColumnItem;

import resources.ResourceUtils;

/**
 * Contract column with ability to display nested orders with indent.
 */
public class ContractColumn extends TextColumn {
    public static final int WEIGHT = ResourceUtils.getInteger(R.integer.orders_contracct_det_column_weight);

    public ContractColumn() {
        super("o.sy", WEIGHT);
        setLayoutId(R.layout.live_orders_contract_and_addinfo_new);
    }

    @Override
    public Object getValueFor(final ColumnItem item) {
        final LiveOrderRow liveOrderRow = (LiveOrderRow) item;
        final String childContractDescription = liveOrderRow.getChildContractDescription();
        // An empty or missing child description falls back to the base column value.
        if (StringUtils.isNotEmpty(childContractDescription)) {
            return childContractDescription;
        } else {
            return super.getValueFor(item);
        }
    }

    @Override
    public ColumnRenderer createCell(View v) {
        return new ContractCellHolder(v);
    }

    public static final class ContractCellHolder extends TextColumnHolder {
        public final View leftGap;

        public ContractCellHolder(View userView) {
            super(userView);
            leftGap = userView.findViewById(R.id.child_order_left_gap);
        }

        @Override
        public void bindPosition(int position, ColumnItem field) {
            super.bindPosition(position, field);
            // Items that are not LiveOrderRow leave the gap as the previous binding set it.
            if (field instanceof LiveOrderRow) {
                int sequenceNumber = ((LiveOrderRow) field).getSequence();
                // Holders are reused across rows, so both branches set visibility; sequence 0
                // collapses the gap, any other sequence sets its width through scaleByRowHeight
                // and shows it.
                if (sequenceNumber == 0) {
                    leftGap.setVisibility(View.GONE);
                } else {
                    final ViewGroup.LayoutParams layoutParams = leftGap.getLayoutParams();
                    layoutParams.width = OrderChildGapViewHolder.scaleByRowHeight(sequenceNumber);
                    leftGap.setLayoutParams(layoutParams);
                    leftGap.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
