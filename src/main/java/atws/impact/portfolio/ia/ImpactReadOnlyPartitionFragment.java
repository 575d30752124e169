/*
 * Adjusts the read-only partition list for impact positions: rows use an impact-specific layout
 * without divider decoration, and a tapped position is routed by hasFeature16 either to the
 * conversion options sheet or to the parent's action.
 */
package atws.impact.portfolio.ia;

import atws.activity.partitions.ReadOnlyPartitionFragment;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;

import control.Control;

import portfolio.Position;

public class ImpactReadOnlyPartitionFragment extends ReadOnlyPartitionFragment {
    @Override
    public boolean usesDividerDecoration() {
        return false;
    }

    @Override
    public void onPositionAction(Position position) {
        // There are three outcomes. With conversion enabled and hasFeature16 true, the bottom
        // sheet opens for the ticker. With hasFeature16 false, the parent action runs. With
        // hasFeature16 true and conversion disabled, the tap does nothing.
        if (Control.getInstance().getAuthStore().isConversionEnabled() && position.hasFeature16()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.getTickerSymbol())
                    .show(getChildFragmentManager(), "");
        } else if (!position.hasFeature16()) {
            super.onPositionAction(position);
        }
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.impact_partition_portfolio_ia_partition_row;
    }
}
