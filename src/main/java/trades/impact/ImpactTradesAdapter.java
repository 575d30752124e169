package trades.impact;

import atws.app.R;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradesListAdapter;
import atws.shared.ui.table.LayoutManager;

/**
 * The trades list of the impact app: its rows use the impact trades layout (symbol and a subtitle
 * line, see ImpactRowSupport).
 */
public class ImpactTradesAdapter extends TradesListAdapter {

    public ImpactTradesAdapter(TradesFragment fragment) {
        super(fragment, R.layout.cell_container_with_divider, LayoutManager.getLayoutByName("IMPACT_TRADES"));
    }
}
