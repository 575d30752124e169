/*
 * Bottom-sheet dialog with one action button; a tap passes the dialog itself to the
 * ThirdpartyListener, so the listener knows which instance reported the action, and nothing
 * happens while no listener is set.
 */
package atws.activity.lorvavia.directdebit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

public class LorvaViaDdThirdpartyFragment extends TwsBottomSheetDialogFragment {
    private ThirdpartyListener listener;

    public interface ThirdpartyListener {
        void onAction(LorvaViaDdThirdpartyFragment fragment);
    }

    /**
     * The listener is read at tap time, so it may be set after the view is created.
     */
    public void setListener(ThirdpartyListener listener) {
        this.listener = listener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_directdebit_thirdparty_dialog, container, false);
        view.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                if (listener != null)
                    listener.onAction(LorvaViaDdThirdpartyFragment.this);
            }
        });
        return view;
    }

    @Override
    public String getLogTag() {
        return "LorvaViaDdThirdpartyFragment";
    }
}
