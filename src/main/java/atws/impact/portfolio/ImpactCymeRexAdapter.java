/*
 * Extends the base partition adapter with portfolio actions for one ImpactCymeRexFragment. Long
 * presses on row view type 3, enabled only in the GLOBAL_TRADER app, resolve the row's position
 * and open the fragment's popup. The popup lists actions from the subscription logic and routes a
 * chosen one through TradeActionRouter with the "Portfolio" source. Subscription logic is reset
 * before rows change.
 */
package atws.impact.portfolio;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.partitions.BaseCymeRexFragment;

import app.events2.LongPressPopupController;
import app.events2.TradeActionRouter;
import control.AppType;
import cymerex.CymeRexTableModel;
import portfolio.Position;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ImpactCymeRexAdapter extends BaseCymeRexFragment.PartitionAdapter {

    public final ImpactCymeRexFragment fragment;

    public ImpactCymeRexAdapter(ImpactCymeRexFragment impactCymeRexFragment,
            BaseCymeRexFragment fragment, CymeRexTableModel tableModel) {
        // PartitionAdapter is an inner class of BaseCymeRexFragment, so its constructor needs an
        // enclosing instance, supplied through the qualified super call.
        impactCymeRexFragment.super(fragment, tableModel);
        this.fragment = impactCymeRexFragment;
    }

    public final List getRowItems(Position position) {
        return ImpactCymeRexFragment.getPortfolioModel(fragment).getSubscriptionLogic().getActions(position);
    }

    /**
     * Returns Unit because the popup takes it as a Kotlin Function1 callback.
     */
    public final Unit logAction(Position position, String action) {
        TradeActionRouter.INSTANCE.handleAction(action, position, fragment.getBaseActivity(), "Portfolio");
        return Unit.INSTANCE;
    }

    public final boolean onItemLongClick(View adapterItemView) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) adapterItemView.getLayoutParams();
        // A row not bound to the adapter gives -1, for which getItemAt returns null. No popup is
        // shown then, but the long click is still consumed by returning true.
        final int position = params.getBindingAdapterPosition();
        Position item = ImpactCymeRexFragment.getPortfolioItem(fragment, position);
        if (item != null) {
            showContextMenu(adapterItemView, item);
        }
        return true;
    }

    public final void showContextMenu(View v, Position item) {
        LongPressPopupController portfolioHelper = ImpactCymeRexFragment.getPortfolioHelper(fragment);
        // The popup controller exists only between the fragment's onViewReady and onDestroyView;
        // outside that window nothing is shown.
        if (portfolioHelper == null) return;
        portfolioHelper.showPopup(
                () -> getRowItems(item),
                (Function1<String, Unit>) action -> logAction(item, action),
                v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewType == 3 && AppType.currentApp() == AppType.GLOBAL_TRADER) {
            viewHolder.itemView.setOnLongClickListener(this::onItemLongClick);
        }
        return viewHolder;
    }

    @Override
    public void onBeforeRowChange() {
        super.onBeforeRowChange();
        // Action state held by the subscription logic is cleared before rows change.
        ImpactCymeRexFragment.getPortfolioModel(fragment).getSubscriptionLogic().reset();
    }

}
