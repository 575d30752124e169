/*
 * Table of option positions for exercise, backed by an OptionExerciseListSubscription whose
 * container is the table model. onViewReady builds the adapter from that subscription, stores it,
 * and wires it to the recycler view along with column scrolling, row clicks and a scroll-up
 * broadcast. The adapter field then serves as portfolio presenter, table callbacks and viewport
 * target. Row clicks pass bounds and row-type checks before reaching the inherited handler.
 */
package atws.impact.options;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.exercise.OptionExerciseListAdapter;
import atws.activity.exercise.OptionExerciseListRow;
import atws.activity.exercise.OptionExerciseListSubscription;
import atws.activity.exercise.OptionExerciseListTableModel;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.activity.portfolio.PortfolioTableBase;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCallbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import utils.TwsLocalBroadcastObserver;
import utils.TwsLocalBroadcastReceiver;

public class ImpactOptionExpirationListFragment extends BaseRegularPortfolioFragment<OptionExerciseListSubscription> {
    /**
     * Null until onViewReady runs, so getPortfolioPresenter, createAdapter and onPageScrolled see
     * null before then.
     */
    public OptionExerciseListAdapter adapter;

    /**
     * Callback for the scroll-up broadcast; it returns Unit.INSTANCE because the receiver callback
     * is Kotlin-typed.
     */
    public static Unit scrollToTop(OneWayScrollPaceableRecyclerView recyclerView, Context context, Intent intent) {
        recyclerView.smoothScrollToPosition(-10);
        return Unit.INSTANCE;
    }

    private final void onRowClick(int i) {
        OptionExerciseListAdapter optionExerciseListAdapter = adapter;
        if (optionExerciseListAdapter != null) {
            int rowsNum = optionExerciseListAdapter.getRows().size();
            // Positions at or past the row count are ignored. For example, with 5 rows, indices 0
            // to 4 pass, and 5 is logged and dropped.
            if (i >= rowsNum) {
                getLog().log(".onRowClick ignored click on row num " + i + " since out of rows num=" + rowsNum);
                return;
            }
            OptionExerciseListRow optionExerciseListRow = (OptionExerciseListRow) optionExerciseListAdapter.getRow(i);
            // Read-only rows and section rows are not actionable, so only ordinary rows reach the
            // three-argument handler with their portfolio item.
            if (optionExerciseListRow.isReadOnly() || optionExerciseListRow.hasSectionType()) {
                return;
            }
            onRowClick(i, optionExerciseListRow, optionExerciseListRow.getPortfolioItem());
            return;
        }
        getLog().log(".onRowClick ignored click on row num " + i + " since no adapter");
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.impact_option_expiration_list;
    }

    @Override
    public void onPageScrolled(int i) {
        // Forwards the scrolled position to the adapter's viewport listener, or logs when the
        // adapter has not been built yet.
        if (adapter != null) {
            adapter.getViewportListener().onViewportPositionChanged(i, false);
        } else {
            getLog().log(".onViewportPositionChanged adapter is null");
        }
    }

    @Override
    public void onViewReady(View view, Bundle bundle) {
        OneWayScrollPaceableRecyclerView initRecyclerView = initRecyclerView();
        OptionExerciseListSubscription addSectionSubscription = getSubscription();
        // The subscription's container is cast to OptionExerciseListTableModel, so the
        // subscription must supply that table model type.
        OptionExerciseListAdapter optionExerciseListAdapter = new OptionExerciseListAdapter(this, addSectionSubscription, (OptionExerciseListTableModel) addSectionSubscription.getContainer());
        View findViewById = view.findViewById(R.id.empty_view);
        optionExerciseListAdapter.setTitleView((TextView) findViewById);
        // The field is set before the adapter is attached, so the presenter and callback getters
        // can return it once the view is ready.
        this.adapter = optionExerciseListAdapter;
        initRecyclerView.setAdapter(optionExerciseListAdapter);
        initRecyclerView.addOnScrollListener(new BaseRegularPortfolioFragment.ColumnScrollListener());
        initRecyclerView.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.RowClickListener() {
            @Override
            public final void onRowClick(int position, RecyclerView.Adapter adapter) {
                ImpactOptionExpirationListFragment.this.onRowClicked(position, adapter);
            }
        });
        // The receiver is tied to the view's lifecycle rather than the fragment's, and it scrolls
        // the recycler view on atws.SCROLL_UP_ACTION.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(ListUtils.listOf("atws.SCROLL_UP_ACTION"), new TwsLocalBroadcastReceiver.IntentCallback() {
            @Override
            public final Unit onBroadcast(Context context, Intent intent) {
                return ImpactOptionExpirationListFragment.scrollToTop(initRecyclerView, context, intent);
            }
        }));
    }

    @Override
    public boolean isSubscriptionWrapped() {
        return false;
    }

    @Override
    public PortfolioTableBase getPortfolioPresenter() {
        return adapter;
    }

    @Override
    public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return new OptionExerciseListSubscription(null, subscriptionKey);
    }

    public final void onRowClicked(int i, RecyclerView.Adapter adapter) {
        onRowClick(i);
    }

    @Override
    public TableCallbacks createAdapter() {
        return adapter;
    }

    @Override
    public int getRecyclerViewId() {
        return R.id.impact_option_expiration_list;
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactOptionExpirationListFragment";
    }
}
