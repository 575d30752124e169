package impacthistory;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.ui.table.RowLayout;

import jaltavio.ContractClarificationRow;
import jaltavio.EmptyOrderRow;
import jaltavio.JaltaVioAdapter;
import jaltavio.JaltaVioOCAGroupRow;
import jaltavio.LiveOrderRow;
import jaltavio.OrdersTableRow;

/**
 * The live orders list of the impact transaction history: every order is drawn as one impact
 * order row by the columns of the given layout; the special rows keep the layouts of the shared
 * orders list.
 */
public class ImpactOrdersAdapter extends JaltaVioAdapter {

    public ImpactOrdersAdapter(BaseFragmentHost host, OrdersTableRow ordersRow, RowLayout rowLayout) {
        super(host, ordersRow, R.layout.live_orders_header, rowLayout);
    }

    @Override
    public int getLayoutIdForRow(LiveOrderRow r) {
        if (r instanceof ContractClarificationRow || r instanceof EmptyOrderRow || r instanceof JaltaVioOCAGroupRow) {
            return super.getLayoutIdForRow(r);
        }
        return R.layout.impact_hsbc_order_row;
    }
}
