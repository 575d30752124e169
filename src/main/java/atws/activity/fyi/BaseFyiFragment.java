/*
 * Base list fragment for FYI notifications that ties a table list to a BaseFyiListLogic made by
 * the subclass. The view is inflated in createContentView, then onViewReady takes the list view,
 * restores scroll position, creates the subscription and creates the list logic. onResumeGuarded
 * pushes the expand flag to the adapter, applies pending data and restores the viewport. The log
 * id and expand-latest-unread flag come from the arguments, are used on resume or on argument
 * change, and are then reset. saveState stores the viewport in both the bundle and the activity
 * intent and marks the input as consumed.
 */
package atws.activity.fyi;

import app.fyi.FyiListSubscription;
import app.logging.StringUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.FyiView;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.ObjectCallback;
import atws.shared.util.ScrollPosition;
import atws.ui.table.TableListFragment;

import utils.LogUtils;

abstract public class BaseFyiFragment<T extends FyiListSubscription> extends TableListFragment<T> implements FyiView, BaseFragmentHost {

    /**
     * Created by the subclass in onViewReady; its adapter is the one returned by createAdapter.
     */
    public BaseFyiListLogic m_listLogic;
    public String m_logId;
    public ScrollPosition m_stateHelper;
    public boolean m_expandLatestUnread;
    public ScrollControlListView m_listView5;
    public View m_rootView6;

    public abstract BaseFyiListLogic createListLogic();

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is re-created the old list view still exists, so its adapter is reset
        // before inflating again.
        if (m_listView5 != null) {
            resetAdapter();
        }
        m_rootView6 = inflater.inflate(R.layout.fyi_list, container, false);
        // Arguments are read only on first creation or when the saved state lacks the consumed
        // mark set by saveState, so a restored fragment does not reload the same log id.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("clear_input_intent", false)) {
            readLogId(getArguments());
            m_expandLatestUnread = getArguments().getBoolean("atws.fyi.expand_latest_unread", false);
        }
        return m_rootView6;
    }

    @Override
    public BoundTableView createAdapter() {
        return m_listLogic.getAdapter();
    }

    @Override
    public void onResumeGuarded() {
        m_listLogic.getAdapter().setExpandLatestUnread(m_expandLatestUnread);
        super.onResumeGuarded();
        m_listLogic.getAdapter().applyPending();
        // Posted to the list view's queue so the restore runs after the adapter updates above.
        m_listView5.post(() -> m_stateHelper.restoreViewport(getArguments()));
        if (m_listLogic != null) {
            m_listLogic.onResume();
        }
        // The log id and expand flag are one-shot: once the list logic has resumed with them they
        // are cleared.
        resetLogState();
    }

    @Override
    public ScrollControlListView getScrollListView() {
        return m_listView5;
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (m_stateHelper != null) {
            m_stateHelper.saveViewportToBundle(outState);
            m_stateHelper.saveViewportToIntent(getActivity().getIntent());
        }
        // Marks the input as consumed so createContentView skips re-reading the arguments after a
        // restore.
        outState.putBoolean("clear_input_intent", true);
    }

    @Override
    public void onArgumentsChanged(Bundle arguments) {
        (new Runnable() {
            @Override
            public void run() {
                readLogId(arguments);
                if (m_listLogic != null)
                    m_listLogic.onResume();
                resetLogState();
            }
        }).run();
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) {
        m_listView5 = (ScrollControlListView) getListView();
        m_stateHelper = new ScrollPosition(m_listView5);
        m_stateHelper.restoreViewport(savedInstanceState);
        getOrCreateSubscription();
        m_listLogic = createListLogic();
    }

    public final void resetLogState() {
        m_logId = null;
        m_expandLatestUnread = false;
    }

    @Override
    public String getLogId() {
        return m_logId;
    }

    public final void readLogId(Bundle args) {
        // A null bundle or missing key leaves the log id null, and nothing is logged for a null or
        // empty id.
        m_logId = args != null ? args.getString("atws.fyi.log_id") : null;
        if (StringUtils.isNotEmpty(m_logId)) {
            LogUtils.log("FyiActivity: requested to load FYI #" + m_logId, true);
        }
    }

    @Override
    public void runWhenConnected(final ObjectCallback callback) {
        RoRwSwitchLogic.startWithCallback(getActivity(), callback);
    }

    @Override
    public Activity getActivity7() {
        return getActivity();
    }

    @Override
    public ViewGroup getContainer() {
        return (ViewGroup) m_rootView6;
    }

    @Override
    public FyiListSubscription getModelHolder() {
        return (FyiListSubscription) getSubscription();
    }

    @Override
    public int getLayoutId() {
        return R.id.fyi_list_view;
    }
}
