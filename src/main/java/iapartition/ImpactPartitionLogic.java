package iapartition;

import app.partition.portfolio.CymeRexLogic;
import app.partition.portfolio.CymeRexRow;
import app.partition.portfolio.RowAnimator;

import cymerex.CymeRexTableModel;

/**
 * The rows of one read-only partition (a model portfolio): only that partition's header row reacts
 * to clicks, and not while its own positions are shown, which the screen's subscription decides.
 */
public class ImpactPartitionLogic extends CymeRexLogic {
    private final String partitionId;
    private ImpactPartitionSubscription subscription;

    public ImpactPartitionLogic(CymeRexTableModel tableModel, int viewportHeight, int viewportStartPosition, String partitionId) {
        super(tableModel, viewportHeight, viewportStartPosition);
        this.partitionId = partitionId;
    }

    /**
     * Active while an account is chosen, as for the other portfolio logics.
     */
    @Override
    public boolean isActive() {
        return account != null;
    }

    public void bindSubscription(ImpactPartitionSubscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onSubsectionClick(int index, CymeRexRow item, RowAnimator layout, boolean originator) {
        // Only the screen's own partition reacts, and not while its positions are listed.
        ImpactPartitionSubscription model = subscription;
        boolean ownPartition = partitionId == null || item.getSubsection() == null || partitionId.equals(item.getSubsection().getId());
        if (!ownPartition || (model != null && model.isComponentPositionsVisible())) {
            return;
        }
        super.onSubsectionClick(index, item, layout, originator);
    }
}
