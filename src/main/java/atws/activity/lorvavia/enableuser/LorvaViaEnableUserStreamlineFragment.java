/*
 * Shows a static screen for moving the key app to this device, with title, details, warning and a
 * continue button. Each text has its "${keyApp}" placeholder filled in, and the button reports to
 * a ContinueListener. The fragment shows an empty custom title and sets the activity toolbar to
 * transparent when it stops.
 */
package atws.activity.lorvavia.enableuser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

import resources.StringResources;

public class LorvaViaEnableUserStreamlineFragment extends LorvaViaBaseFragment {

    private ContinueListener callback;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_enable_user_streamline_fragment, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(StringResources.getStringWithPlaceholder(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"));
        ((TextView) view.findViewById(R.id.details)).setText(StringResources.getStringWithPlaceholder(R.string.LORVAVIA_MIGRATE_TO_DEVICE_DETAILS, "${keyApp}"));

        // Only the warning is parsed as HTML, so its markup shows as formatting; the other texts
        // are set as plain strings.
        String warningText = StringResources.getStringWithPlaceholder(R.string.LORVAVIA_MIGRATE_TO_DEVICE_WARNING, "${keyApp}");
        ((TextView) view.findViewById(R.id.warning_text)).setText(Html.fromHtml(warningText));

        Button button = (Button) view.findViewById(R.id.continue_btn);
        button.setText(StringResources.getStringWithPlaceholder(R.string.MIGRATE_LORVAVIA, "${keyApp}"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setCallback has been called are ignored.
                if (callback != null)
                    callback.onContinue();
            }
        });

        return view;
    }

    public void setCallback(ContinueListener callback) {
        this.callback = callback;
    }

    /**
     * An empty title leaves the toolbar with no text over this screen.
     */
    @Override
    public CharSequence getCustomTitle() {
        return "";
    }

    @Override
    public void onStopGuarded() {
        super.onStopGuarded();
        // The cast assumes the hosting activity is a BaseActivity.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getToolbar().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public String loggerName() {
        return "LorvaViaEnableUserStreamlineFragment";
    }

    public interface ContinueListener {
        void onContinue();
    }
}
