/*
 * Base for portfolio list pages that builds the RecyclerView with a fixed-column table layout
 * manager, sends row clicks to contract details or an event-contract screen, and hosts an embedded
 * PortfolioWebFragment widget inside a row holder. The widget's placement is shared state:
 * webFragment, widgetRemoved, attachedViewId and detachCallback link WidgetHolder.attachFragment,
 * WidgetHolder.onDetach, resetWidget and saveWidget, and the subscription keeps the widget while
 * views are recreated. onViewReady registers the account listener and a scroll-up broadcast
 * observer, and onReleaseResources removes the account listener. The ScrollListener flag controls
 * page-scroll notifications: binding, view ready and regained focus set it false so notifications
 * flow, while refresh, saved state and unbinding set it true. Activity results go to child
 * fragments and the widget, and a result for this page's layout rebuilds the subscription and the
 * rows.
 */
package atws.activity.portfolio;

import account.Account;
import account.AccountFilter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.table.DividerItemDecoration2;
import atws.shared.ui.table.ExpandCallback;
import atws.shared.ui.table.ExpanderChartCell;
import sorting.SortOrder;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.RowLayout;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.RecordUiUtils;
import atws.ui.table.TableListFragment;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import control.AppType;
import control.Control;
import control.Record;

import atws.contract.info.NamedValue;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import app.model.ColumnItem;

import app.nav.AppFacade;

import org.json.JSONException;

import portfolio.Position;

import resources.AndroidResources;

import app.attrs.SubscriptionMgr;

import utils.FeaturesHelper;
import utils.TwsLocalBroadcastObserver;

public abstract class BasePortfolioFragment<BPFS extends BasePortfolioFragmentSubscription> extends TableListFragment<BPFS> implements BaseFragmentHost, PortfolioView, ExpandedRowSubscription.ExpandedRowActivity, ExpandCallback, ConfigMenuSupport {
    /**
     * The widget fragment currently added to a row's view. WidgetHolder.attachFragment sets it,
     * WidgetHolder.onDetach clears it, and onActivityResult2 forwards results to it when the child
     * fragments did not.
     */
    public PortfolioWebFragment webFragment;
    public final ScrollListener scrollListener = new ScrollListener();

    /**
     * Registered in onViewReady and removed in onReleaseResources. Any account change drops the
     * embedded widget through onAccountChanged.
     */
    public final AccountFilter accountListener = changedAccount -> onAccountChanged(changedAccount);


    /**
     * Removes the widget first. It then disables the subscription through setSubscriptionEnabled
     * only when the model reports no login.
     */
    private void onAccountChanged(Account changedAccount) {
        resetWidget();
        if (!getModel2().isLoggedIn()) {
            setSubscriptionEnabled();
        }
    }

    /**
     * Handler for the "atws.SCROLL_UP_ACTION" local broadcast registered in onViewReady. It sets
     * scrollUpPending even when the list doesn't exist yet, passes -10 to the custom view's
     * smoothScrollToPosition, and returns Unit because the observer takes a Kotlin function.
     */
    private Unit onScrollUpAction(Context context, Intent intent) {
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        scrollUpPending = true;
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(-10);
        }
        return Unit.INSTANCE;
    }

    /**
     * Only setupRecyclerView assigns this, so it stays null until then. resetHorizontalScroll and
     * setExpanded use it without a null check and need setup to have run first.
     */
    public OneWayScrollPaceableRecyclerView recyclerView2;

    @Override
    public OneWayScrollPaceableRecyclerView getRecyclerView() {
        return recyclerView2;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    }

    /**
     * Same as setupRecyclerView with a widget height of 0.
     */
    public OneWayScrollPaceableRecyclerView initRecyclerView() {
        return setupRecyclerView(0);
    }

    /**
     * @return initialized recycler view
     */
    public OneWayScrollPaceableRecyclerView setupRecyclerView(final int portfolioWidgetHeight) {
        // Takes the list view found by the superclass and fails fast if the layout lacks it,
        // because everything below configures it.
        recyclerView2 = (OneWayScrollPaceableRecyclerView) super.getRecyclerView();
        if (recyclerView2 == null) {
            throw new IllegalStateException("Recycler view was not found");
        }
        // The layout manager is given the max-scroll dimension, the widget height and
        // usesFixedColumns, so subclasses that override usesFixedColumns get a different table
        // behaviour.
        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(requireContext(), AndroidResources.getDimension(R.dimen.max_scroll), portfolioWidgetHeight, usesFixedColumns());
        recyclerView2.setLayoutManager(layoutManager);
        recyclerView2.setHasFixedSize(true);
        // With no item animator, rows updated by data changes are redrawn in place rather than
        // animated.
        recyclerView2.setItemAnimator(null);

        // Subclasses turn the row dividers off by overriding usesDividerDecoration.
        if (usesDividerDecoration()) {
            recyclerView2.addItemDecoration(new DividerItemDecoration2(getContext()));
        }
        return recyclerView2;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing root view is reused instead of re-inflated. A new one is inflated with
        // attachToRoot false so the fragment framework attaches it to the container.
        View view = getRootView();
        if (view == null) {
            view = inflater.inflate(getLayoutResId(), container, false);
        }

        return view;
    }

    @Override
    public void onReleaseResources() {
        // Undoes the registration made in onViewReady before the superclass releases its
        // resources.
        Control.getInstance().removeAccountListener(accountListener);
        super.onReleaseResources();
    }

    public final void openPositionDetails(Position pos) {
        openContractDetails(pos);
    }

    public abstract int getLayoutResId();

    @Override
    public void onRowSelected(ExpanderChartCell c) {
        // Hands the selected cell to the adapter from createAdapter as an updated item.
        createAdapter().onItemUpdated(c);
    }

    @Override
    public void submitChart(SortOrder row) {
        // The cast throws ClassCastException if the row passed in is not an ExpanderChartCell.
        onRowSelected((ExpanderChartCell) row);
    }

    public ScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public void onRefreshed() {
        // Sets the flag to true, which suppresses page-scroll notifications. It then runs the
        // pending detach callback, which removes the widget and clears the callback, before the
        // superclass refresh.
        getScrollListener().setEnabled(true);
        if (detachCallback != null) {
            detachCallback.onDetach();
        }
        super.onRefreshed();
    }

    public abstract void onPageScrolled(int position);

    public void requestPositionDetails(final Position pos) {
        // The subscription gets the position plus a callback that opens the details screen, so the
        // screen opens from whatever point the subscription invokes the callback.
        getSubscription().openContractDetails(pos, () -> openPositionDetails(pos));
    }

    /**
     * Event contracts get their own screen only when the feature is enabled and the position has
     * both a fallback conid and an exchange name. The record found by the position's conid
     * supplies the symbol, company name and exchange. Every other case falls through to the
     * general contract details tagged "Portfolio".
     */
    public final void openContractDetails(Position pos) {
        Activity activity = getActivity();
        if (activity == null) {
            getLog().warning(".openContractDetailsOrProductDetails can't open the screen. Activity is null");
            return;
        }

        if (SecurityType.isEventContract(pos.getSecType()) && FeaturesHelper.getInstance().isEventContractsEnabled()) {
            String fallbackConid = pos.getFallbackConid();
            String exchangeName = pos.getExchangeName();
            Record record = Control.getInstance().getRecord(pos.getConid());
            if (StringUtils.isNotEmpty(fallbackConid) && StringUtils.isNotEmpty(exchangeName)) {
                activity.startActivity(AppFacade.getRootIntents().createEventContractIntent(
                        activity,
                        fallbackConid,
                        exchangeName,
                        record.getSymbol(),
                        record.getCompanyName(),
                        record.getExchange()
                ));
                return;
            }
        }

        RecordUiUtils.openContractDetails(activity, pos, "Portfolio");
    }

    public void resetHorizontalScroll() {
        // Scrolls back by the current horizontal offset. For example, an offset of 240 gives
        // scrollBy(-240, 0), which returns to the first column.
        recyclerView2.scrollBy(-recyclerView2.computeHorizontalScrollOffset(), 0);
    }

    @Override
    public void setExpanded(int expandId) {
        // BaseRegularPortfolioFragment overrides this and adds one to the id before it reaches
        // applyLayoutInset.
        recyclerView2.applyLayoutInset(expandId);
    }

    public abstract RowLayout createTableModel();

    /**
     * Does nothing while the model is frozen. The widget is removed with state loss allowed, so
     * removal works after the activity has saved its state. widgetRemoved is then set even when no
     * widget existed, which forces the next attachFragment to build a fresh widget, and the
     * subscription's copy is cleared.
     */
    public void resetWidget() {
        if (getModel2().isFrozen()) {
            return;
        }

        BasePortfolioFragmentSubscription subscription = getSubscription();
        if (subscription == null) {
            getLog().warning("MOBILEPLAT-39446 .resetWidget: subscription is null");
            return;
        }

        PortfolioWebFragment widget = subscription.getWebFragment();
        if (widget != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .remove(widget)
                        .commitAllowingStateLoss();
            } else {
                getLog().warning("MOBILEPLAT-39446 .resetWidget: activity is null");
            }
            widget.onReset();
        }
        widgetRemoved = true;
        subscription.setWebFragment(null);
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // After the superclass saves, the flag is set to true so page-scroll notifications stop.
        scrollListener.setEnabled(true);
    }

    /**
     * Keeping the widget in the subscription lets a later attachFragment reuse it. Clearing
     * widgetRemoved stops attachFragment from creating another one.
     */
    public void saveWidget(PortfolioWebFragment portfolioFragment) {
        BasePortfolioFragmentSubscription subscription = getSubscription();
        if (subscription == null) {
            getLog().warning("MOBILEPLAT-39446 .saveWidget: subscription is null");
            return;
        }

        subscription.setWebFragment(portfolioFragment);
        widgetRemoved = false;
    }

    public boolean usesDividerDecoration() {
        return true;
    }

    public boolean usesFixedColumns() {
        return true;
    }

    @Override
    public void onPortfolioRowClick(int selectedPosition, ColumnItem item, Position position) {
        if (position == null) {
            getLog().warning(".onPositionItemClick absent position");
        } else if (position.isConidEmpty()) {
            getLog().warning("onPositionItemClick. Dummy position:" + position.getDescription());
        } else {
            if (AppType.impact()) {
                onPositionAction(position);
            } else if (!item.isEnabled() || item.isExpanded()) {
                onPositionAction(position);
            } else {
                createAdapter().isRowVisible(selectedPosition);
            }
        }
    }

    /**
     * Set true by onScrollUpAction, even when there was no list to scroll.
     */
    public boolean scrollUpPending;
    /**
     * True after resetWidget and false after saveWidget. While true, attachFragment always moves a
     * newly created widget into the holder.
     */
    public boolean widgetRemoved;

    /**
     * The WidgetHolder currently hosting the widget. onRefreshed runs it, and its onDetach sets
     * this back to null.
     */
    public DetachCallback detachCallback = null;
    /**
     * -1 means no row view hosts the widget. Otherwise it holds the generated id of the hosting
     * holder, and attachFragment compares it with its own id to decide whether to move the widget.
     */
    public int attachedViewId = -1;

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        Control.getInstance().addAccountListener(accountListener);
        // Setting the flag false lets page-scroll notifications flow once the view is ready.
        getScrollListener().setEnabled(false);

        // The observer is tied to the view lifecycle, so the scroll-up broadcast is handled only
        // while this view exists.
        getViewLifecycleOwner().getLifecycle()
                .addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"), this::onScrollUpAction));
    }

    public void setSubscriptionEnabled() {
        BaseSubscription subscription = getSubscription();
        if (subscription != null) {
            // Calls setEnabled(false) on the subscription when one exists and does nothing
            // otherwise.
            subscription.setEnabled(false);
        }
    }

    /** The subscription took this fragment: page-scroll notifications go to it again. */
    public void onSubscriptionBind() {
        scrollListener.setEnabled(false);
    }

    /** The subscription let this fragment go: its page-scroll notifications stop. */
    public void onSubscriptionUnbind() {
        scrollListener.setEnabled(true);
    }

    public boolean isSubscriptionWrapped() {
        // Returning true makes getSubscriptionKey build its key from the portfolio subscription.
        return true;
    }

    @Override
    public Activity getActivity5() {
        return getActivity();
    }

    @Override
    public boolean isRowAttached() {
        return true;
    }

    @Override
    public void onRowDataReady(String conId, NamedValue data) {
        // just an implementation stub
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onPositionAction(Position p) {
        // A row action leads to requestPositionDetails, so the subscription decides when the
        // details screen opens.
        requestPositionDetails(p);
    }

    @Override
    public PortfolioSubscriptionHandle getPageHandle() {
        // The subscription must also implement PortfolioSubscriptionHandle, or this cast throws.
        return (PortfolioSubscriptionHandle) getSubscription();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus resumes page-scroll notifications. Losing focus leaves the flag
        // unchanged.
        if (hasFocus) {
            getScrollListener().setEnabled(false);
        }
    }

    @Override
    public int getLayoutId() {
        // Resolves through getRecyclerViewId and getLayoutId8 to R.id.portfolio_list, which is a
        // view id rather than a layout resource.
        return getRecyclerViewId();
    }

    /** The id of the page's list view; pages with their own list layout give theirs. */
    public int getRecyclerViewId() {
        return getLayoutId8();
    }

    /** The page lays its rows out as a table with fixed columns. */
    public boolean usesTableLayout() {
        return usesFixedColumns();
    }

    /** The items of the page's config menu; the base page has the default ones. */
    public List configItemsList() {
        return ConfigMenuSupport.super.getMenuItems();
    }

    @Override
    public List getMenuItems() {
        return configItemsList();
    }

    @Override
    public int getLayoutId8() {
        return R.id.portfolio_list;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Each child fragment that is a BaseFragmentHost gets the result. The flag records whether
        // the widget was one of them, so the widget receives the result once in either case.
        boolean widgetWasDeliveredActivityResult = false;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragmentHost) {
                ((BaseFragmentHost) fragment).onActivityResult2(requestCode, resultCode, data);
                if (fragment == webFragment) {
                    widgetWasDeliveredActivityResult = true;
                }
            }
        }

        if (!widgetWasDeliveredActivityResult) {  // notify widget fragment directly if it was not yet notified through child fragments
            PortfolioWebFragment webFragment = this.webFragment;
            if (webFragment != null) {
                webFragment.onActivityResult2(requestCode, resultCode, data);
            }
        }

        // Runs only when the result names the layout this page's table model uses. The
        // expanded-row subscription is marked for reset and resubscribed. The table layout manager
        // is then prepared for a full relayout, and the footer is updated before the rows are
        // rebuilt.
        if (data != null && requestCode == ActivityRequestCodes.LAYOUT_DETAILS) {
            if (StringUtils.areEqual(data.getStringExtra("atws.layout_id"), createTableModel().getLayoutId())) {
                BasePortfolioFragmentSubscription subscription = getSubscription();
                if (subscription != null) {
                    ExpandedRowSubscription expSubscription = subscription.getPageModel();
                    if (expSubscription != null) {
                        expSubscription.markPendingReset();
                        expSubscription.resubscribe();
                    }
                }

                OneWayScrollPaceableRecyclerView rv = getRecyclerView();
                if (rv != null) {
                    RecyclerView.LayoutManager tlm = rv.getLayoutManager();
                    if (tlm instanceof FixedColumnTableLayoutManager) {
                        ((FixedColumnTableLayoutManager) tlm).prepareRelayout(true);
                    }
                    createAdapter().onFooterUpdate();
                    // re-set the adapter so the rows are recreated, keeping the scroll state
                    Parcelable layoutStateToRestore = tlm != null ? tlm.onSaveInstanceState() : null;
                    rv.setAdapter(rv.getAdapter());
                    if (layoutStateToRestore != null) {
                        // The saved state is restored after the adapter is set again, so the
                        // layout manager reapplies the old scroll position on its next layout
                        // pass.
                        tlm.onRestoreInstanceState(layoutStateToRestore);
                    }
                }
            }
        }
    }

    /** The key this page's subscription is kept under. */
    @Override
    public SubscriptionKey getSubscriptionKey() {
        // The key is whatever getSubscriptionCallbacks returns.
        return getSubscriptionCallbacks();
    }

    @Override
    public SubscriptionKey getSubscriptionKey(String sSubscriptionName, SubscriptionKey sParentSubscriptionKey, int iLevel) {
        if (isSubscriptionWrapped()) {
            // In wrapped mode the key comes from the portfolio subscription under the parent key,
            // and the name and level are not used.
            return SubscriptionMgr.portfolioSubscription.createKey(sParentSubscriptionKey);
        } else {
            return super.getSubscriptionKey(sSubscriptionName, sParentSubscriptionKey, iLevel);
        }
    }

    /**
     * Row holder that can host the widget. Each holder gets a generated view id, so the widget can
     * be added to that exact container and attachFragment can tell holders apart.
     */
    public class WidgetHolder extends RecyclerView.ViewHolder implements DetachCallback {
        public WidgetHolder(View itemView) {
            super(itemView);
            itemView.setId(View.generateViewId());
        }

        @Override
        public void onDetach() {
            // The callback is cleared first. The widget is then removed from the activity and
            // forgotten here, while the subscription still holds it, so a later attachFragment can
            // reuse it unless resetWidget ran.
            detachCallback = null;
            if (webFragment != null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .remove(webFragment)
                            .commitAllowingStateLoss();
                } else {
                    getLog().warning("MOBILEPLAT-39446 .onPause: activity is null");
                }
                webFragment = null;
                attachedViewId = -1;
            }
        }

        public void attachFragment() {
            BasePortfolioFragmentSubscription subscription = getSubscription();
            if (subscription == null) {
                getLog().warning("MOBILEPLAT-39446 .attachFragment: subscription is null");
                return;
            }

            PortfolioWebFragment widget = subscription.getWebFragment();

            // Acts when the widget was reset, or when this fragment is visible and the widget sits
            // in a different view. For example, if the widget is in view 101 and a holder with id
            // 205 binds, 101 differs from 205, so the widget moves.
            if (widgetRemoved || (isVisible() && attachedViewId != itemView.getId())) {
                if (widgetRemoved || widget == null) {
                    try {
                        // A new widget is created only after a reset or when the subscription
                        // holds none. Otherwise the stored widget is reused.
                        widget = PortfolioWebFragment.class.newInstance();
                    } catch (Exception e) {
                        getLog().warning(".attachFragment: can't instantiate fragment for class: " + PortfolioWebFragment.class);
                        return;
                    }
                }

                // bind to new view
                FragmentActivity activity = getActivity();
                // Without an activity nothing changes, and a widget created above is not stored.
                if (activity != null) {
                    int newViewId = itemView.getId();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();

                    // The widget is removed first because a fragment that is already added cannot
                    // be added again. Synchronous commits make sure the removal is complete before
                    // the add to the new container.
                    fragmentManager.beginTransaction().remove(widget).commitNowAllowingStateLoss();
                    fragmentManager.beginTransaction().add(newViewId, widget).commitNowAllowingStateLoss();
                    webFragment = widget;

                    // Storing the widget clears widgetRemoved. Recording the id means a later bind
                    // of the same holder does nothing.
                    saveWidget(widget);
                    attachedViewId = newViewId;
                    detachCallback = this;
                }
            }
        }
    }

    public interface DetachCallback {
        void onDetach();
    }

    /**
     * Listener for AbsListView scrolling that reports the first visible index to onPageScrolled.
     * During a fling the report waits until scrolling becomes idle.
     */
    public class ScrollListener implements AbsListView.OnScrollListener {

        public int scrollState;
        public boolean scrolledPending;

        /**
         * True means notifications are suppressed, because onScroll returns at once. The listener
         * starts with notifications suppressed.
         */
        public boolean scrollEnabled = true;

        public void setEnabled(boolean enabled) {
            scrollEnabled = enabled;
        }

        public final void notifyPageScrolled(int currentPosition) {
            onPageScrolled(currentPosition);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (scrollEnabled) {
                return;
            }

            // During a fling only a pending mark is set. onScrollStateChanged delivers the
            // position once the state becomes idle.
            if (scrollState == SCROLL_STATE_FLING) {
                scrolledPending = true;
                return;
            }
            scrolledPending = false;

            notifyPageScrolled(firstVisibleItem);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int m_scrollState) {
            scrollState = m_scrollState;
            // This check ignores scrollEnabled, so a scroll marked pending before the flag was set
            // is still reported when scrolling goes idle.
            if (scrolledPending && m_scrollState == SCROLL_STATE_IDLE) {
                scrolledPending = false;
                notifyPageScrolled(view.getFirstVisiblePosition());
            }
        }
    }
}
