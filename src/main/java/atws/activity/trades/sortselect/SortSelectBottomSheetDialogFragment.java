/*
 * Shows a bottom sheet with one row per SortType and passes the tapped type to a function supplied
 * by the caller. show() stores the current type's name in the arguments and keeps the function in
 * a public field. createContentView() marks the row whose name matches, and onItemSelected() calls
 * the function before dismissing the sheet.
 */
package atws.activity.trades.sortselect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Bottom sheet that lists the orders in which the trades list can be sorted; picking one hands it to
 * the callback given to {@link #show} and closes the sheet.
 */
public class SortSelectBottomSheetDialogFragment extends TwsBottomSheetDialogFragment {

    public static final String TAG = "SortSelectBottomSheetDialogFragment";
    private static final String ARG_SELECTED = "atws.trades.sort.selected";

    /**
     * The orders of the trades list.
     */
    public enum SortType {
        /**
         * The rows appear in declaration order, because createContentView() iterates values().
         */
        MOST_RECENT(R.string.ORDERS_SORT_MOST_RECENT),
        LEAST_RECENT(R.string.ALERTS_SORT_LEAST_RECENT),
        SYMBOL_ASC(R.string.ALERTS_SORT_ALPHABETICAL_ASC),
        SYMBOL_DESC(R.string.ALERTS_SORT_ALPHABETICAL_DESC);

        private final int title;

        SortType(int title) {
            this.title = title;
        }

        public int getTitle() {
            return title;
        }
    }

    /**
     * The callback is held in a field, not in the arguments. A sheet that the system re-creates
     * comes back with it null, and a pick then only closes the sheet.
     */
    public Function1<? super SortType, Unit> callback;

    public static SortSelectBottomSheetDialogFragment show(FragmentManager fragmentManager, SortType selected,
                                                           Function1<? super SortType, Unit> callback) {
        SortSelectBottomSheetDialogFragment fragment = new SortSelectBottomSheetDialogFragment();
        Bundle args = new Bundle();
        if (selected != null) {
            args.putString(ARG_SELECTED, selected.name());
        }
        fragment.setArguments(args);
        fragment.callback = callback;
        fragment.show(fragmentManager, TAG);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the date sheet's layout and only changes the title text.
        View view = inflater.inflate(R.layout.date_select_bottom_sheet, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.SORT_BY);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        SortTypeAdapter adapter = new SortTypeAdapter(new OnItemSelectedReference(this));
        list.setAdapter(adapter);
        String selected = getArguments() != null ? getArguments().getString(ARG_SELECTED) : null;
        List<SortTypeAdapter.SortTypeWrapper> items = new ArrayList<>();
        for (SortType type : SortType.values()) {
            // Rows are matched by enum name, so a null or unknown stored name marks no row.
            items.add(new SortTypeAdapter.SortTypeWrapper(type, type.name().equals(selected)));
        }
        adapter.submitList(items);
        return view;
    }

    public void onItemSelected(SortType sortType) {
        if (callback != null) {
            callback.invoke(sortType);
        }
        dismiss();
    }

    @Override
    public String getSubscriptionName() {
        return TAG;
    }
}
