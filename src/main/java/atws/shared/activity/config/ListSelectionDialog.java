/*
 * Shows a cancelable dialog holding a single list whose rows come from a BaseTimeZoneAdapter, and
 * caps the dialog's width each time it is shown. StringListAdapter wraps a plain string array as
 * REGULAR entries. When a row is clicked, it passes the chosen name to a MarginSection listener
 * and marks that section checked.
 */
package atws.shared.activity.config;

import resources.StringResources;

import app.alerts.ui.RaldeViaPanel;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import atws.shared.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

public class ListSelectionDialog extends atws.shared.app.BaseAlertDialog {
    public ListView listView;
    /**
     * Static, so one flag is shared by every dialog instance; it is written through setInProgress.
     */
    public static boolean fInProgress;

    public ListSelectionDialog(BaseTimeZoneAdapter adapter, final Context context, final int nTitleResId) {
        super(context);

        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(LayoutIds.list_selection_dialog, null);

        listView = (ListView) v.findViewById(ViewIds.list_view);
        setView(v);

        setCancelable(true);
        setTitle(nTitleResId);

        // The adapter is given the dialog and set on the list; the click listener is
        // registered for any adapter.
        if (adapter != null) {
            adapter.setDialog(this);
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(adapter);
    }

    public static void setInProgress(boolean f) {
        ListSelectionDialog.fInProgress = f;
    }

    public final int maxWidth() {
        // 98% of the screen width, capped by list_dialog_max_width; e.g. a 1000 px wide screen
        // gives 980, and the smaller of 980 and that dimension is used.
        int width = (int) (ScreenMetrics.getWidth(getContext()) * 0.98);
        return Math.min(width, StringResources.getDimensionPixels(DimenRes.list_dialog_max_width));
    }

    public final void applyMaxWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The current attributes are copied first, so only the width changes when they are set
        // back.
        lp.copyFrom(window.getAttributes());
        lp.width = maxWidth();
        window.setAttributes(lp);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), so the width cap is set again on every show rather than once at
        // construction.
        applyMaxWidth();
    }

    public static class StringListAdapter extends BaseTimeZoneAdapter {
        public RaldeViaPanel.MarginSection fListener;

        public StringListAdapter(Context context, String[] items, RaldeViaPanel.MarginSection listener) {
            super(context);
            List<BaseTimeZoneAdapter.TimeZoneWrapper> wrappers = new ArrayList<>();
            for (String item : items) {
                wrappers.add(new BaseTimeZoneAdapter.TimeZoneWrapper(item, BaseTimeZoneAdapter.TimeZoneWrapper.TYPE.REGULAR));
            }
            setTimeZones(wrappers);
            fListener = listener;
        }

        @Override
        public void onTimeZoneSelected(BaseTimeZoneAdapter.TimeZoneWrapper tzw, int pos, long id) {
            // fListener is used without a null check, so the listener passed to the constructor
            // must be non-null before any row is clicked.
            fListener.setTimeZone(tzw.getName());
            fListener.setSectionChecked(true);
        }
    }
}
