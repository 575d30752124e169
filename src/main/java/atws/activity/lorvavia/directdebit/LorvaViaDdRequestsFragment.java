/*
 * Base for fragments that show AccountRelatedDataCallbackWrapper requests through a
 * DdRequestsAdapter in a RecyclerView supplied by the subclass. The adapter exists from
 * onAttachGuarded2 until onDetach, and enrollDismissed stays null until onCreateGuarded2, so
 * setRequests called before both are ready stores the array and positions for onCreateGuarded2 to
 * hand over. Each list passes through filterRequests with the enroll-dismissed flag, which the
 * adapter sets on dismissal and saveState keeps across recreation. Item taps reach the listener
 * only when the subclass's isClickEnabled returns true.
 */
package atws.activity.lorvavia.directdebit;

import ddmodel.AccountRelatedDataCallbackWrapper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.shared.ui.SelectableAdapter;

import org.json.JSONException;

public abstract class LorvaViaDdRequestsFragment <L extends LorvaViaDdRequestsFragment.RequestsListener, D extends AccountRelatedDataCallbackWrapper>
        extends LorvaViaBaseFragment
{
    private static final String ENROLL_DISMISSED = "LorvaViaDdRequestsFragment.enrollDismissed";

    private Boolean enrollDismissed;
    private DdRequestsAdapter adapter;
    private RequestsListener listener;
    private AccountRelatedDataCallbackWrapper[] pendingRequests;
    private int[] pendingPositions;

    public interface RequestsListener {
        void onItemClick(AccountRelatedDataCallbackWrapper request, View rootView);
    }

    /**
     * Returns the input unchanged here; a subclass may override it to drop items based on
     * enrollDismissed.
     */
    public AccountRelatedDataCallbackWrapper[] filterRequests(AccountRelatedDataCallbackWrapper[] requests, boolean enrollDismissed) {
        return requests;
    }

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        adapter = new DdRequestsAdapter(getLayoutInflater());
        adapter.setItemClickListener(new SelectableAdapter.ItemClickListener() {
            @Override
            public void onItemClick(SelectableAdapter _adapter, Object item, View rootView) {
                handleClick(_adapter, (AccountRelatedDataCallbackWrapper) item, rootView);
            }

            private void handleClick(SelectableAdapter adapter, AccountRelatedDataCallbackWrapper request, View rootView) {
                if (listener != null && isClickEnabled())
                    listener.onItemClick(request, rootView);
            }
        });
        adapter.setEnrollDismissListener(new DdRequestsAdapter.EnrollDismissListener() {
            @Override
            public void onEnrollDismissed() {
                // Only the flag changes; the shown list is not refiltered, so the flag takes
                // effect at the next filterRequests call.
                enrollDismissed = Boolean.TRUE;
            }
        });
    }

    public int[] getSelectedPositions() {
        // Null before attach and after detach.
        return adapter != null ? adapter.getSelectedPositions() : null;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        if (savedInstanceState != null) {
            // getBoolean yields false when the key is absent.
            enrollDismissed = savedInstanceState.getBoolean(ENROLL_DISMISSED);
        } else {
            enrollDismissed = Boolean.FALSE;
        }
        if (pendingRequests != null) {
            // Applies the list buffered by setRequests, then clears the pending fields so it is
            // applied only once.
            adapter.setItems(filterRequests(pendingRequests, enrollDismissed), pendingPositions);
            pendingRequests = null;
            pendingPositions = null;
        }
    }

    public abstract RecyclerView getRecyclerView();

    public abstract boolean isClickEnabled();
    public RequestsListener getListener() { return listener; }

    public void notifyRequestChanged(AccountRelatedDataCallbackWrapper request) {
        if (adapter != null) {
            int position = adapter.indexOf(request);
            // A request not in the adapter gives -1 and is ignored.
            if (position != -1)
                adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void clearRootView() {
        super.clearRootView();
        // Detaches the adapter so the recycler view no longer refers to it once the root view is
        // cleared.
        getRecyclerView().setAdapter(null);
    }

    public void setRequests(AccountRelatedDataCallbackWrapper[] requests, int... positions) {
        AccountRelatedDataCallbackWrapper[] filteredRequests;

        if (enrollDismissed != null && adapter != null) {
            filteredRequests = filterRequests(requests, enrollDismissed);
            // Positions pass through unchanged with the filtered array; a call with no positions
            // passes an empty varargs array.
            adapter.setItems(filteredRequests, positions);
        } else {
            pendingRequests = requests;
            pendingPositions = positions;
        }
    }

    public void setListener(RequestsListener listener) {
        this.listener = listener;
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putBoolean(ENROLL_DISMISSED, enrollDismissed);
    }

    @Override
    public void onViewReady(View rootView, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(rootView, savedInstanceState);

        RecyclerView recycler = getRecyclerView();
        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recycler.getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(new RequestItemDecoration(recycler.getContext()));
        // Row swipe gestures are handled by SelectableAdapter.SwipeCallback.
        ItemTouchHelper ith = new ItemTouchHelper(new SelectableAdapter.SwipeCallback());
        ith.attachToRecyclerView(recycler);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        adapter = null;
    }
}
