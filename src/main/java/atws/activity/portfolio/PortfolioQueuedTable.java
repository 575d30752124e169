package atws.activity.portfolio;

import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.TableCallbacks;
import portfolio.PortfolioRow;
import app.rows.RowHost;
import timing.AppState;
import zalbevio.PortfolioSorting;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base table model which queues tasks until a listener is attached.
 */
public abstract class PortfolioQueuedTable extends BaseTableModel implements RowHost {

  /** Preserving tasks until listener is attached. Cleared on destroy. */
  public final ConcurrentLinkedQueue m_pendingTasks = new ConcurrentLinkedQueue();

  /**
   * Set through setCallback. It stays null until then, and refresh does nothing while it is null.
   */
  public PortfolioSubscriptionHandle m_callback;

  public PortfolioQueuedTable( BasePortfolioTable listener ) {
    super( listener );
  }

  @Override
  public void destroy() {
    // Emptying the queue before the base destroy means any wrapper still posted finds itself gone
    // and skips its task.
    m_pendingTasks.clear();
    super.destroy();
  }

  /**
   * Attaches the listener and plans pending tasks processing in UI thread.
   */
  @Override
  public void setListener( final TableCallbacks listener ) {
    super.setListener( listener );
    if( listener != null ) {
      // Tasks are reposted but stay in the queue. Each wrapper removes itself when it runs, so a
      // task posted both here and in processTask runs only once.
      for( Runnable pendingTask : (ConcurrentLinkedQueue<Runnable>)m_pendingTasks ) {
        postToUiThread( pendingTask );
      }
    }
  }

  /** The table is shown: its data subscription starts. */
  @Override
  public void onShow() {
    subscribe();
  }

  /** The table is hidden: its data subscription stops. */
  @Override
  public void onHide() {
    unsubscribe();
  }

  /** Starts the data subscription of the table; this base has none of its own. */
  public void subscribe() {
  }

  /** Stops the data subscription that subscribe started. */
  public void unsubscribe() {
  }

  /**
   * Checks whether the given sorting and flags match this table.
   */
  public abstract boolean matchesFilter( PortfolioSorting ps, boolean includeInventory, boolean includeWarrants, boolean includeOptsWithExpiration );

  /** The table model of the rows: this table itself. */
  @Override
  public BaseTableModel getTableModel() {
    return this;
  }

  /** Runs the task on the UI thread after the work already posted there. */
  @Override
  public void postDeferred( Runnable task ) {
    postToUiThread( task );
  }

  public void setCallback( PortfolioSubscriptionHandle callback ) {
    m_callback = callback;
  }

  
  public void refresh() {
    if( m_callback != null ) {
      m_callback.refresh();
    }
  }

  
  public void showMessage(String rowLabel, final int state) {
    TableCallbacks listener = getListener();
    if( listener != null ) {
      listener.setSortField(rowLabel, state);
    }
  }

  
  public void collapse() {
    TableCallbacks listener = getListener();
    if( listener != null ) {
      listener.onSelectionCleared();
    }
  }

  
  @Override
  public void onPortfolioApplied() {
    // Assumes the listener is a BasePortfolioTable. Any other TableCallbacks throws
    // ClassCastException.
    BasePortfolioTable jtable = (BasePortfolioTable)getListener();
    if( jtable != null ) {
      jtable.onLayoutChanged( false );
      jtable.getLayoutModelValue().reset();
    }
  }

  
  @Override
  public void onRowUpdated( PortfolioRow r ) {
    List rows = getRows();
    // Uses equals. A row not in the list (-1) triggers a full table refresh instead of a
    // single-row update.
    int row = rows.indexOf( r );
    if( row != -1 ) {
      fireRowUpdated( row );
    } else {
      fireTableChanged();
    }
  }

  
  /**
   * Process task in UI thread when listener is attached.
   */
  @Override
  public void post( final Runnable task ) {
    final TableCallbacks listener = getListener();
    
    /* if listener is attached and app is ready just process it */
    if( listener != null && AppState.isReady() ) {
      // Runs right away on the calling thread, without queuing.
      task.run();
    } else {
      final Runnable curRunnable = new Runnable() {
        @Override public void run() {
          final TableCallbacks listener = getListener();

          // Do not process task when destroyed
          if( listener != null ) {
            /* Check if it is still on queue, if not ignore it as it was probably cancelled */
            if( m_pendingTasks.remove( this ) ) {
              task.run();
            } else {
              getLogger().log( "Queued task wrapper. Ignored to process task since already destroyed:" + task );
            }
          }
        }
      };

      // if listener is not attached - store it and schedule tasks processing when created
      m_pendingTasks.add( curRunnable );

      // Posted at once as well. If no listener exists when it runs, the wrapper does nothing and
      // stays queued until setListener posts it again.
      postToUiThread( curRunnable );
    }
  }
}
