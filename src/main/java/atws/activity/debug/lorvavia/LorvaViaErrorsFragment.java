/*
 * Debug fragment that shows callback errors in a RecyclerView filled by LorvaViaErrorsAdapter and
 * reports a tapped row to an ErrorSelectionListener. The listener is set from outside through
 * setListener; clicks before that, or after it is set to null, are dropped.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.debug.LorvaViaErrorsAdapter;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaCallbackErrorInfo;
import atws.shared.ui.SelectableAdapter;

/**
 * Lists IB Key callback errors. A row click forwards that row's tag to the listener as an
 * LorvaViaCallbackErrorInfo.
 */
public class LorvaViaErrorsFragment extends LorvaViaBaseFragment {

    /**
     * Held in a plain field, so a recreated fragment has none until the owner calls setListener
     * again.
     */
    public ErrorSelectionListener m_listener;

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.lorvavia_errors_fragment, container, false);
        
        RecyclerView recyclerView = (RecyclerView) result.findViewById(R.id.errorsRecyclerView);
        // Declares that item changes do not change the RecyclerView's own size, letting it skip
        // full relayouts.
        recyclerView.setHasFixedSize(true);
        SelectableAdapter adapter = new LorvaViaErrorsAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new SelectableAdapter.ItemClickListener() {
            @Override
            public void onItemClick(SelectableAdapter adapter, Object tag, View view) {
                // Every adapter tag must be an LorvaViaCallbackErrorInfo, or this cast throws
                // ClassCastException.
                handleItemClick(adapter, (LorvaViaCallbackErrorInfo) tag, view);
            }

            public void handleItemClick(SelectableAdapter adapter, LorvaViaCallbackErrorInfo error, View view) {
                if (m_listener != null) {
                    m_listener.onErrorSelected(error);
                }
            }
        });
        return result;
    }

    public void setListener(ErrorSelectionListener listener) {
        m_listener = listener;
    }

    @Override
    public String getLogTag() {
        return "LorvaViaErrorsFragment";
    }

    /**
     * Implemented by LorvaViaErrorsController, which opens an alert for the chosen error.
     */
    public interface ErrorSelectionListener {
        void onErrorSelected(LorvaViaCallbackErrorInfo error);
    }
}
