/*
 * Shows the impact portfolio as a recycler list. Rows are built by an inner PortfolioTable adapter
 * over the model held by the existing subscription. If the stored maximum screen dimension and the
 * current one cross the swipe threshold, subscriptions are cleaned up and the adapter starts
 * without a model. A tap routes to onRowClick. A long press on a position row opens a popup whose
 * items come from the long-press subscription. A right swipe closes a position through
 * TradeActionRouter. The popup controller lives from onViewReady to onDestroyView, and the adapter
 * resets the popup before rows change.
 */
package atws.impact.portfolio;

import app.attrs.Client;
import app.attrs.SubscriptionMgr;
import app.events2.LongPressPopupController;
import app.events2.TradeActionRouter;
import app.rows.BaseRowItem;
import app.rows.PortfolioRow;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.LaunchpadFabActivity;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.activity.portfolio.PortfolioFragmentSubscription;
import atws.activity.portfolio.PortfolioLongPressSubscription;
import atws.activity.portfolio.PortfolioModel;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioSubscriptionHandle;
import atws.activity.portfolio.PortfolioTable;
import atws.activity.portfolio.PortfolioTableBase;
import atws.activity.portfolio.PortfolioView;
import atws.activity.portfolio.longpresspopup.PortfolioLongPressPopupItem;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.ui.table.LayoutManager;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.LinksUtils2;
import atws.shared.util.ScreenMetrics;
import atws.util.UiUtil;

import com.google.android.material.appbar.AppBarLayout;

import control.AppType;
import control.Control;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

import portfolio.Position;

import utils.FeaturesHelper;
import utils.RecyclerItemTouchHelper;
import utils.SwipeActionCallback;

public class ImpactPortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> {

  /**
   * Created in setupAdapter, and stays null when there is no recycler view; callers such as the
   * swipe listener and the row click listener use it without a null check.
   */
  public ImpactPortfolioRowAdapter m_adapter;

  /**
   * Created in onViewReady and set back to null in onDestroyView; showRowPopup checks for null
   * before using it.
   */
  public LongPressPopupController m_popupHelper;

  /**
   * Given to the adapter as its title view in setupAdapter, so it must be looked up before
   * setupAdapter runs.
   */
  public TextView loadingText;

  @Override
  public void onCreateGuarded2(Bundle savedInstanceState) {
  }

  @Override
  public String getSubscriptionName() {
    return "ImpactPortfolioFragment";
  }

  @Override
  public int getLayoutResId() {
    return R.layout.impact_portfolio_no_chart;
  }

  @Override
  public boolean usesFixedColumns() {
    return false;
  }

  @Override
  public void onPageScrolled(int num) {
    FixedColumnTableLayoutManager fixedLayoutManager = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
    // Clears the selection of row num in the adapter's selection model; the cast expects the
    // recycler view to use a FixedColumnTableLayoutManager.
    setRowSelected(false, num, fixedLayoutManager.getFirstVisibleColumn());
  }

  @Override
  public void onViewReady(View contentView, Bundle savedInstanceState) throws JSONException {
    super.onViewReady(contentView, savedInstanceState);
    AppBarLayout appBarLayout = contentView.findViewById(R.id.appBarLayout);
    if (appBarLayout != null) {
      // Turns off app bar dragging and removes its outline; when the app bar is missing, the only
      // effect is a warning in the log.
      UiUtil.disableAppBarDrag(appBarLayout);
      appBarLayout.setOutlineProvider(null);
    } else {
      getLog().warning("ImpactPortfolioFragment.onViewCreatedGuarded appBarLayout was not found");
    }

    loadingText = contentView.findViewById(R.id.loading_text);

    // The recycler view must exist before setupAdapter, which returns early without one.
    initRecyclerView();
    int oldMaxDimension = ConfigStorage.INSTANCE.getPortfolioScreenMaxHeight();
    int currentMaxDimension = ScreenMetrics.getMaxDimension();
    // Compares the previously stored maximum dimension with the current one, then stores the
    // current value, so the next view creation compares against this screen.
    boolean isThresholdReached = isSwipeThresholdReached(oldMaxDimension, currentMaxDimension);
    ConfigStorage.INSTANCE.setPortfolioScreenMaxHeight(currentMaxDimension);
    PortfolioFragmentSubscription subscr = findSubscription();
    PortfolioModel portfolioModel = (subscr == null) ? null : (PortfolioModel) subscr.getContainer();
    // When the threshold is reached and a subscription already exists, subscriptions are cleaned
    // up and the adapter is built with a null model instead of the old one.
    if (isThresholdReached && (subscr != null)) {
      SubscriptionMgr.cleanupSubscriptions(null);
      portfolioModel = null;
    }

    // Reset fixed column widths.
    if (!Client.getInstance2().keepColumnWidths()) {
      LayoutManager.getPortfolioLayout().resetColumnWidths();
    }

    setupAdapter(portfolioModel);
    // getLongPressSubscription casts the current subscription, which works because
    // createSubscription always returns a PortfolioLongPressSubscription.
    m_popupHelper = new LongPressPopupController(getLongPressSubscription().getLongPressPopup());
    m_popupHelper.init();

    OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
    if (recyclerView != null) {
      recyclerView.setPaceable(false);

      recyclerView.addOnScrollListener(new ColumnScrollListener());

      recyclerView.setOnRowClickListener(rowClickListener);

      // On every scroll change, a LaunchpadFabActivity host gets to shrink or expand its FAB for
      // this view; any other host is ignored.
      recyclerView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
      AccessibilityHelper.postSetDefaultDelegate(recyclerView);

      // match recyclerView click with popup
      m_popupHelper.attachTo(recyclerView);
    } else {
      getLog().err(".onViewCreatedGuarded recyclerView is not initialized");
    }
  }

  public final void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    FragmentActivity activity = getActivity();
    if (activity instanceof LaunchpadFabActivity) {
      ((LaunchpadFabActivity) activity).shrinkExpandFab(scrollView);
    }
  }

  /**
   * Only the row's entry in the adapter's selection model is updated.
   */
  private void setRowSelected(boolean selected, int row, int col) {
    m_adapter.getSelectionModel().setSelected(row, selected);
  }

  @Override
  public PortfolioTableBase getPortfolioPresenter() {
    return m_adapter;
  }

  /**
   * Do not show portfolio menu
   */
  @Override
  public List getMenuItems() {
    return new ArrayList<>();
  }

  public final PortfolioLongPressSubscription getLongPressSubscription() {
    return (PortfolioLongPressSubscription) getSubscription();
  }

  @Override
  public PortfolioLongPressSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... parameters) {
    // Expects the portfolio model as the first parameter; calling with no parameters throws
    // ArrayIndexOutOfBoundsException.
    return new PortfolioLongPressSubscription((PortfolioModel) parameters[0], subscriptionKey);
  }

  private void setupAdapter(PortfolioModel portfolioModel) {
    OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
    if (recyclerView == null) {
      return;
    }
    // Each call creates a new adapter bound to this fragment and the given model, which may be
    // null.
    m_adapter = new ImpactPortfolioRowAdapter(this, portfolioModel);

    SwipeActionCallback callback = new SwipeActionCallback(new SwipeActionCallback.SwipeListener() {
      @Override
      public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
      }

      @Override
      public boolean isDraggable(int position) {
        return false;
      }

      // A swipe may start only on a real position row whose close action is allowed and only while
      // swipe-to-close is enabled; the header and rows past the end map to null and are refused.
      @Override
      public boolean canSwipeStart(int position) {
        Position selectedPosition = m_adapter.getPositionAt(position);
        if (selectedPosition == null) {
          return false;
        } else {
          return PortfolioLongPressPopupItem.CLOSE_POSITION.allowed(selectedPosition) && FeaturesHelper.getInstance().isSwipeToCloseAllowed();
        }
      }

      @Override
      public boolean canSwipeEnd(int position) {
        return false;
      }

      @Override
      public void onSwipeStart(int position) {
        // Looks the position up again at swipe time, and does nothing when the row has no position
        // or the fragment has no activity.
        Position position1 = m_adapter.getPositionAt(position);
        if (position1 == null) {
          return;
        }

        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
          return;
        }

        // Call "Closed Position"
        TradeActionRouter.INSTANCE.handleAction("CLOSE_POSITION", position1, baseActivity, "SwipeToClose");
      }

      @Override
      public void onSwipeEnd(int position) {
      }

      @Override
      public void onIdleChanged(boolean isIdle) {

      }
    }, new SwipeActionCallback.SwipeActions(null, SwipeActionCallback.SwipeAction.createRightAction(recyclerView.getContext()), null));
    // The title view and the adapter are set before the touch helper attaches the swipe callback
    // to the recycler view.
    m_adapter.setTitleView(loadingText);
    recyclerView.setAdapter(m_adapter);
    RecyclerItemTouchHelper.create(recyclerView, callback);
  }

  @Override
  public TableCallbacks createAdapter() {
    return m_adapter;
  }

  public final BaseFixedColumnTableRowAdapter.RowClickListener rowClickListener = new BaseFixedColumnTableRowAdapter.RowClickListener() {
    @Override
    public void onRowClick(int position, RecyclerView.Adapter adapter) {
      // Clicks at or beyond the row count are logged and ignored; hidden rows are also ignored
      // before the click is handled.
      int rowNum = m_adapter.getAllRows().size();
      if (position < rowNum) {
        PortfolioRow portfolioRow = (PortfolioRow) m_adapter.getRow(position);
        if (BaseRowItem.isHidden(portfolioRow)) {
          return;
        }
        Position item = portfolioRow.getPortfolioItem();
        ImpactPortfolioFragment.this.onRowClick(position, portfolioRow, item);
      } else {
        getLog().warning("ignored click on row num " + position + " since out of rows num=" + rowNum);
      }
    }
  };

  @Override
  public void onPositionAction(Position position) {
    Control control = Control.getInstance();
    // The conversion sheet opens only when conversion is enabled, the position has feature16 and
    // it lacks flag T; otherwise the base action runs.
    if (control.getAuthStore().isConversionEnabled() && position.hasFeature16() && !position.hasFlagT()) {
      ImpactConversionOptionsBottomSheetDialog
          .newInstance(position.getTickerSymbol())
          .show(getChildFragmentManager(), "");
    } else {
      super.onPositionAction(position);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Destroyed after the base teardown and set to null, so a later long press finds no controller
    // and shows nothing.
    if (m_popupHelper != null) {
      m_popupHelper.destroy();
      m_popupHelper = null;
    }
  }

  /**
   * Extends the portfolio table with the long-press popup, footer rules, index mapping that allows
   * for the header, and a web widget row type.
   */
  public class ImpactPortfolioRowAdapter extends PortfolioTable {

    public ImpactPortfolioRowAdapter(PortfolioView container, PortfolioModel portfolio) {
      super(container, portfolio);
    }

    private List getRowDetails(Position position) {
      return ImpactPortfolioFragment.this.getLongPressSubscription().getLongPressPopup().getPopupItems(position);
    }

    /**
     * Returns Unit.INSTANCE so it can serve as the selection callback given to showPopup; the
     * action is routed with "Portfolio" as its source.
     */
    private Unit sendRowAction(Position position, String selectedAction) {
      BaseActivity baseActivity = ImpactPortfolioFragment.this.getBaseActivity();
      TradeActionRouter.INSTANCE.handleAction(selectedAction, position, baseActivity, "Portfolio");
      return Unit.INSTANCE;
    }

    /**
     * Always returns true, consuming the long press even when the row has no position and no popup
     * appears.
     */
    private boolean onRowLongClick(View view) {
      RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
      Position position = getPositionAt(lp.getBindingAdapterPosition());
      if (position != null) {
        showRowPopup(view, position);
      }
      return true;
    }

    private void showRowPopup(View rowView, Position position) {
      LongPressPopupController tpc = m_popupHelper;
      if (tpc == null) {
        return;
      }

      // The popup items are built lazily by the first lambda from the long-press popup; the second
      // lambda routes whichever action is chosen.
      tpc.showPopup(
          () -> getRowDetails(position),
          (String selectedAction) -> sendRowAction(position, selectedAction),
          rowView
      );
    }

    @Override
    public boolean computeHasFooter() {
      return PortfolioPages.showPortfolioWidget();
    }

    @Override
    public boolean hasFooter(int position) {
      // Position 0 reports no footer, and every position above 0 reports one.
      return position > 0;
    }

    @Override
    public PortfolioSubscriptionHandle createModel(PortfolioModel model, BaseSubscription.SubscriptionKey key) {
      // Besides returning the subscription for the model, this stores it on the fragment,
      // replacing the fragment's current subscription.
      PortfolioFragmentSubscription subscription = ImpactPortfolioFragment.this.getSubscription(model);
      ImpactPortfolioFragment.this.setSubscription(subscription);
      return subscription;
    }

    @Override
    public String getFaqTopic() {
      return LinksUtils2.getFxConversionTag();
    }

    public Position getPositionAt(int adapterPosition) {
      // Worked cases: NO_POSITION gives null; adapter position 0 is the header, so item index -1
      // gives null; adapter position 1 gives row 0; any index at or past the row count gives null.
      if (adapterPosition == RecyclerView.NO_POSITION) {
        return null;
      }

      List<PortfolioModel.PortfolioRow> allRows = getAllRows();
      // the first adapter position is taken by the header row
      int itemPosition = adapterPosition - 1;
      if (itemPosition >= 0 && itemPosition < allRows.size()) {
        return allRows.get(itemPosition).getPortfolioItem();
      }
      return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // 19: web widget row
      if (viewType == 19) {
        // A web widget row gets its holder from the fragment's inner WidgetHolder and skips the
        // base view holder creation.
        return ImpactPortfolioFragment.this.new WidgetHolder(ImpactPortfolioFragment.this.getLayoutInflater().inflate(R.layout.portfolio_web_widget_container, parent, false));
      }
      final RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
      // 3: position row
      if (viewType == 3 && AppType.currentApp() == AppType.GLOBAL_TRADER) {
        holder.itemView.setOnLongClickListener(ImpactPortfolioRowAdapter.this::onRowLongClick);
      }
      return holder;
    }


    @Override
    public void onBeforeRowChange() {
      super.onBeforeRowChange();
      // After the base handling, the long-press popup is reset every time the rows are about to
      // change.
      ImpactPortfolioFragment.this.getLongPressSubscription().getLongPressPopup().reset();
    }
  }
}
