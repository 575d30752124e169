/*
 * Shows the direct debit rows in a selectable adapter, where being selected means being expanded.
 * setItems resets the selection, replaces the rows and then selects the positions it is given.
 * Each holder shows a row's subtitle only while the row is activated or selected. A holder allows
 * swiping only for a dismissable row. A swipe goes through onItemSwiped to dismiss, which removes
 * the row and tells the EnrollDismissListener.
 */
package atws.activity.lorvavia.directdebit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.BaseUIUtil;

import ddmodel.AccountRelatedDataCallbackWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a direct debit list. A tapped row is expanded (its second line shown); several may
 * be. A row that may be dismissed (the offer to set direct debit up) is swiped away.
 */
public class DdRequestsAdapter extends SelectableAdapter {
    /**
     * The offer to set direct debit up was swiped away.
     */
    public interface EnrollDismissListener {
        /**
         * Called after the swiped row has been removed from the list.
         */
        void onEnrollDismissed();
    }

    private final LayoutInflater inflater;
    /**
     * The adapter's own list. setItems copies the array's elements into it, so later changes to
     * the array don't show here.
     */
    private final List<AccountRelatedDataCallbackWrapper> items = new ArrayList<>();
    private EnrollDismissListener enrollDismissListener;

    public DdRequestsAdapter(LayoutInflater inflater) {
        super(0, Integer.MAX_VALUE);
        this.inflater = inflater;
    }

    public void setEnrollDismissListener(EnrollDismissListener listener) {
        enrollDismissListener = listener;
    }

    /**
     * Shows the rows, the ones at the positions given expanded.
     */
    public void setItems(AccountRelatedDataCallbackWrapper[] rows, int... positions) {
        // The cast picks the int[] overload. The selection is updated before the rows change, so
        // positions selected in the old rows are not carried onto the new ones.
        updateSelection((int[]) null);
        items.clear();
        // A null array leaves the list empty.
        if (rows != null) {
            items.addAll(Arrays.asList(rows));
        }
        notifyDataSetChanged();
        // With no positions nothing is expanded; setItems(rows, 0, 2) expands the first and third
        // rows.
        if (positions != null && positions.length > 0) {
            setSelectedPositions(positions);
        }
    }

    public int indexOf(AccountRelatedDataCallbackWrapper item) {
        // Uses equals, and gives -1 for a row not in the list.
        return items.indexOf(item);
    }

    @Override
    public AccountRelatedDataCallbackWrapper getItem(int position) {
        return items.get(position);
    }

    @Override
    public int indexOfItem(Object item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RequestViewHolder(inflater.inflate(R.layout.lorvavia_directdebit_request_item, parent, false), this);
    }

    /**
     * Removes a dismissed row.
     */
    private void dismiss(int position) {
        // getAdapterPosition gives -1 while a holder is not bound to a position. Such a position,
        // or a stale one, is ignored.
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        // Notifies only the removed position, so RecyclerView animates the row out instead of
        // redrawing all rows.
        notifyItemRemoved(position);
        // The listener is told on every removal. Only rows whose isDismissable is true can be
        // swiped.
        if (enrollDismissListener != null) {
            enrollDismissListener.onEnrollDismissed();
        }
    }

    public static class RequestViewHolder extends SelectableAdapter.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView amountView;
        private final View progressView;
        /**
         * Theme colors are looked up once per holder and reused for every amount it binds.
         */
        private final int positiveColor;
        private final int secondaryColor;
        /**
         * The row last bound; null before the first bind.
         */
        private AccountRelatedDataCallbackWrapper item;

        public RequestViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);
            titleView = view.findViewById(R.id.titleTextView);
            subtitleView = view.findViewById(R.id.subtitleTextView);
            amountView = view.findViewById(R.id.amountTextView);
            progressView = view.findViewById(R.id.updatingProgressBar);
            positiveColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.positive);
            secondaryColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.secondary_text);
        }

        @Override
        public void bindItem(Object row) {
            item = (AccountRelatedDataCallbackWrapper) row;
            titleView.setText(item.getTitle());
            // A null amount hides the amount view.
            CharSequence amount = item.getAmountText(positiveColor, secondaryColor);
            amountView.setText(amount);
            BaseUIUtil.setVisibleOrGone(amountView, amount != null);
            CharSequence subtitle = item.getSubtitle();
            subtitleView.setText(subtitle);
            // The subtitle shows only when it is non-null and the row is activated, that is,
            // expanded.
            BaseUIUtil.setVisibleOrGone(subtitleView, subtitle != null && itemView.isActivated());
            BaseUIUtil.setVisibleOrGone(progressView, item.isUpdating());
        }

        @Override
        public void setSelectedState(boolean isSelected) {
            // Keeps the subtitle in step when the selection changes without a rebind. Before the
            // first bind there is no item, so nothing changes.
            super.setSelectedState(isSelected);
            if (item != null) {
                BaseUIUtil.setVisibleOrGone(subtitleView, item.getSubtitle() != null && isSelected);
            }
        }

        @Override
        public int getMovementFlags2() {
            // A dismissable row can be swiped toward either side and can't be dragged. Any other
            // row gets 0, which allows no movement.
            return item != null && item.isDismissable() ? ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END) : 0;
        }

        @Override
        public void onItemSwiped(int direction) {
            ((DdRequestsAdapter) adapter).dismiss(getAdapterPosition());
        }
    }
}
