/*
 * Shows the push-message list as a table fragment backed by a PushListSubscription.
 * createContentView inflates the layout and reads the expand-latest-unread flag, then onViewReady
 * wires the list view, a ScrollPosition helper and a TwsPushAdapter built on the subscription's
 * TwsPushModel. saveState stores the viewport and the id of an expanded selected row; on
 * recreation onViewReady prepares a Runnable that finds that row again, and attachAdapter posts it
 * once to the list. Without a saved row, the argument flag can instead tell the model to expand
 * the latest unread item.
 */
package atws.activity.raltara;

import pushlist.TwsPushItem;
import model.TwsPushModel;
import pushlist.TwsPushAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.model.ColumnItem;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.ui.table.RowFilter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScrollPosition;
import atws.ui.table.TableListFragment;

import java.io.Serializable;

import org.json.JSONException;

import push.subscription.PushListSubscription;

import utils.CommonUtils2;

public class TwsPushFragment extends TableListFragment<PushListSubscription> implements BaseFragmentHost
{

    public TwsPushAdapter m_adapter;
    public ScrollControlListView m_listView;
    public View m_rootView;
    public ScrollPosition m_scrollHelper;
    public Runnable m_pendingScroll;
    /**
     * Set from the arguments in createContentView and used in onViewReady only when no expanded
     * row was saved.
     */
    public boolean m_expandLatestUnread;

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState)
    {
        CommonUtils2.logDebug("TwsPushFragment:onCreateGuarded");
        // The subscription is obtained when the fragment is created, before onViewReady asks it
        // for the TwsPushModel.
        getOrCreateSubscription();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On a recreated view the previous adapter is reset before the new layout is inflated.
        if (m_listView != null) {
            resetAdapter();
        }

        m_rootView = inflater.inflate(R.layout.tws_push_list, container, false);
        Bundle args = getArguments();
        // Missing arguments or a missing key both leave the flag false.
        m_expandLatestUnread = args != null && args.getBoolean("atws.ib_push.expand_latest_unread", false);
        return m_rootView;
    }

    @Override
    public void saveState(Bundle outState)
    {
        super.saveState(outState);
        // The viewport goes both into the state bundle and into the activity's Intent.
        if (m_scrollHelper != null) {
            m_scrollHelper.saveViewportToBundle(outState);
            m_scrollHelper.saveViewportToIntent(getActivity().getIntent());
        }
        ColumnItem selectedItem = m_adapter != null ? m_adapter.getSelectedRow2() : null;
        // Only an expanded selected row is recorded, and its id is stored as a Serializable for
        // the restore in onViewReady.
        if (selectedItem != null && selectedItem.isExpanded()) {
            outState.putSerializable("tws.push.fragment.last_expanded", ((TwsPushItem) selectedItem).getId());
        }
    }

    @Override
    public void onViewReady(View view, final Bundle savedInstanceState) throws JSONException
    {
        super.onViewReady(view, savedInstanceState);
        m_listView = (ScrollControlListView) getListView();
        m_scrollHelper = new ScrollPosition(m_listView);
        // Restores the viewport saved by saveState; with no saved state there is nothing to
        // restore.
        m_scrollHelper.restoreViewport(savedInstanceState);
        TwsPushModel helper = getSubscription().getHelper();
        m_adapter = new TwsPushAdapter(getActivity(), helper);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(m_itemClickListener);
        BaseUIUtil.setupEmptyView(m_rootView, m_listView, m_adapter);
        final Serializable lastExpanded = savedInstanceState != null
                ? savedInstanceState.getSerializable("tws.push.fragment.last_expanded")
                : null;
        if (lastExpanded != null) {
            // The search runs later, after the adapter is attached, because rows may not be
            // present yet at this point.
            m_pendingScroll = new Runnable()
            {
                @Override
                public void run()
                {
                    int i = m_adapter.findRowIndex(new RowFilter<TwsPushItem>()
                    {
                        @Override
                        public boolean accept(TwsPushItem item)
                        {
                            return item.getId().equals(lastExpanded);
                        }
                    });
                    // A negative index means the saved row is no longer in the list, and nothing
                    // is selected.
                    if (i >= 0) {
                        m_adapter.isRowVisible(i);
                        m_listView.setPendingSelection(i);
                    }
                }
            };
        } else if (m_expandLatestUnread) {
            // A saved expanded row takes priority: the latest unread item is expanded only when
            // none was restored.
            helper.setExpandLatestUnread(true);
        }
    }

    @Override
    public TableCallbacks createAdapter()
    {
        // Returns the adapter built in onViewReady; it is null before that has run.
        return m_adapter;
    }

    @Override
    public void attachAdapter()
    {
        super.attachAdapter();
        // Posting runs the row search on the list's message queue, and clearing the field keeps it
        // from running again on a later attach.
        if (m_pendingScroll != null) {
            m_listView.post(m_pendingScroll);
            m_pendingScroll = null;
        }
    }

    /**
     * The clicked row is looked up by position among the adapter's visible rows; a row whose
     * isSelectable() is false is passed to isRowVisible, and any other row, null included, is
     * logged as an error.
     */
    public AdapterView.OnItemClickListener m_itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            TwsPushItem item = (TwsPushItem) m_adapter.getVisibleRows().get(position);
            if (item != null && !item.isSelectable()) {
                m_adapter.isRowVisible(position);
            } else {
                CommonUtils2.logError("TwsPushFragment: unknown row type" + item);
            }
        }
    };

    @Override
    public int getLayoutId8()
    {
        return R.id.tws_push_list_view;
    }

    @Override
    public int getLayoutId()
    {
        // Both layout getters return the same list view id.
        return getLayoutId8();
    }

    @Override
    public String getSubscriptionName()
    {
        return "TwsPushFragment";
    }

    @Override
    public PushListSubscription createSubscription(BaseSubscription.SubscriptionKey subsKey, Object... params)
    {
        return new PushListSubscription(subsKey);
    }
}
