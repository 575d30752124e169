/*
 * Shows option exercise rows in a table-style recycler view inside a portfolio fragment. The
 * subscription is found or created in onCreateGuarded2; onViewReady then builds the recycler view,
 * wraps the subscription's container in an OptionExerciseListAdapter stored in optionsAdapter, and
 * adds a view-lifecycle observer for scroll-to-top broadcasts. Page scrolling, row clicks,
 * getPortfolioPresenter and createAdapter all read that field, so they only act after onViewReady;
 * before that they log a warning or return null. Clicks go through handleRowClick and
 * onRowClicked, which skip empty and section rows before calling onRowClick.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.sydalio.WebAppColumnsChooserActivity;
import atws.activity.exercise.OptionExerciseListAdapter;
import atws.activity.exercise.OptionExerciseListRow;
import atws.activity.exercise.OptionExerciseListTableModel;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

import resources.StringResources;

import utils.TwsLocalBroadcastObserver;

/**
 * Base fragment for option exercise lists.
 */
public abstract class BaseOptionsListFragment<BPFS extends BasePortfolioFragmentSubscription> extends BaseRegularPortfolioFragment<BPFS> {

  /**
   * Assigned only in setupAdapter and null until onViewReady has run. onDestroyView detaches it
   * from the recycler view but leaves the field set.
   */
  public OptionExerciseListAdapter optionsAdapter;

  @Override public OneWayScrollPaceableRecyclerView initRecyclerView() {
    OneWayScrollPaceableRecyclerView recyclerView = super.initRecyclerView();
    recyclerView.addOnScrollListener( new ColumnScrollListener() );

    BaseOptionsListFragment fragment = BaseOptionsListFragment.this;
    // The adapter argument of the click callback is passed along but not used; only the position
    // reaches onRowClicked.
    recyclerView.setOnRowClickListener( ( position, adapter ) -> fragment.handleRowClick( position, adapter ) );
    return recyclerView;
  }

  @Override public void onCreateGuarded2( Bundle savedInstanceState ) {
    // Finds or creates the subscription, so it is there when the view is ready.
    getOrCreateSubscription();
  }

  @Override public int getLayoutResId() {
    return R.layout.option_exercise_list;
  }

  @Override public boolean usesTableLayout() {
    return true;
  }

  @Override public int getRecyclerViewId() {
    return R.id.option_exercise_list;
  }

  /**
   * Viewport positions that arrive before the adapter exists are dropped with a warning, not
   * queued for later.
   */
  @Override public void onPageScrolled( int position ) {
    // if adapter already created update it
    if( optionsAdapter != null ) {
      optionsAdapter.getPortfolioAdapter().scrollToPosition( position, false );
    } else {
      getLog().warning( ".onViewportPositionChanged can't process event. Adapter is absent" );
    }
  }

  @Override public void onViewReady( View view, Bundle savedInstanceState ) throws JSONException {
    super.onViewReady( view, savedInstanceState );
    // initRecyclerView runs here, so the scroll and click listeners are attached again for each
    // new view. The cast requires the subscription to be a BasePortfolioFragmentSubscription.
    setupAdapter( view, initRecyclerView(), (BasePortfolioFragmentSubscription)getSubscription() );
    BaseOptionsListFragment fragment = BaseOptionsListFragment.this;
    // The observer is tied to the view lifecycle, not the fragment's, and its callback captures
    // this view, so each scroll-up request targets the current recycler view.
    getViewLifecycleOwner().getLifecycle().addObserver( new TwsLocalBroadcastObserver(
        Collections.singletonList( "atws.SCROLL_UP_ACTION" ),
        (utils.TwsLocalBroadcastReceiver.IntentCallback) ( context, intent ) -> fragment.onScrollUpBroadcast( view, context, intent ) ) );
  }

  @Override public boolean isSubscriptionWrapped() {
    return false;
  }

  @Override public PortfolioTableBase getPortfolioPresenter() {
    return optionsAdapter;
  }

  @Override
  public List configItemsList() {
    List list = new ArrayList();
    BaseOptionsListFragment fragment = BaseOptionsListFragment.this;
    // The menu holds a single action, whose Runnable opens the columns chooser.
    Runnable editColumns = () -> { fragment.openColumnsChooser(); };
    list.add( new PageConfigContext( StringResources.getString( R.string.MANAGE_COLUMNS ), PageConfigContext.PageConfigType.ACTION, editColumns, null, "EditColumns", Integer.valueOf( R.drawable.ic_manage_columns ) ) );
    return list;
  }

  /**
   * Needs an attached activity; when the fragment is detached it only logs a warning.
   */
  public final void openColumnsChooser() {
    FragmentActivity activity = getActivity();
    if( activity != null ) {
      WebAppColumnsChooserActivity.launch( activity, LayoutManager.getOptionExpirationLayout() );
    } else {
      getLog().warning( ".configItemsList can't open Columns webapp. Activity is null" );
    }
  }

  public final void handleRowClick( int position, RecyclerView.Adapter adapter ) {
    onRowClicked( position );
  }

  /**
   * Returns Unit so it fits the Kotlin callback type. It assumes the recycler view with
   * getRecyclerViewId is present in rootView.
   */
  public final Unit onScrollUpBroadcast(View rootView, Context context, Intent intent ) {
    OneWayScrollPaceableRecyclerView recyclerView = (OneWayScrollPaceableRecyclerView)rootView.findViewById( getRecyclerViewId() );
    // Scroll up to the topmost position
    recyclerView.smoothScrollToPosition( -10 );
    return Unit.INSTANCE;
  }

  public void onRowClicked( int position ) {
    if( optionsAdapter == null ) {
      getLog().warning( ".onRowClick Can't process click. Adapter is absent" );
      return;
    }

    // The bound check uses all rows. For example, with 5 rows a click at position 5 is logged and
    // ignored, while position 4 is handled.
    int allRowsSize = optionsAdapter.getAllRows().size();
    if( position < allRowsSize ) {
      // Handling the click.
      OptionExerciseListRow row = (OptionExerciseListRow)optionsAdapter.getRow( position );
      if( row.isEmptyRow() || row.hasSectionType() ) {
        // ignore clicks on such rows
        return;
      }
      // Passes both the list position and the row's own position value to onRowClick.
      onRowClick( position, row, row.getPosition() );
    } else {
      getLog().warning( ".onRowClick ignored click on row num " + position + " since out of rows num=" + allRowsSize );
    }
  }

  public final void setupAdapter( View view, RecyclerView recyclerView, BasePortfolioFragmentSubscription livePtfSubscr ) {
    // The field is assigned in the same expression that installs the adapter. The subscription's
    // container must be an OptionExerciseListTableModel, or the cast throws ClassCastException.
    recyclerView.setAdapter( optionsAdapter = new OptionExerciseListAdapter( this, livePtfSubscr, (OptionExerciseListTableModel)livePtfSubscr.getContainer() ) );
  }

  @Override public TableCallbacks createAdapter() {
    return optionsAdapter;
  }
  
  @Override public void onDestroyView() {
    // release created adapter
    RecyclerView recyclerView = getRecyclerView();
    // The view may already be gone, so the null check avoids a crash while the adapter is
    // detached.
    if( recyclerView != null ) {
      recyclerView.setAdapter( null );
    }
    super.onDestroyView();
  }
}
