/*
 * Shows an informational step with one text, a primary button and an optional secondary button,
 * and forwards taps on them to an InfoListener. The factories write resource ids into the
 * arguments Bundle under package-qualified keys, and createContentView reads them back. A
 * secondary id of 0 hides that button. In streamline mode the accent colour attribute switches to
 * primary_text.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaEnableUserInfoFragment extends LorvaViaBaseFragment {
    private InfoListener listener;

    public interface InfoListener {
        void onPrimaryClicked();
        void onSecondaryClicked();
    }

    /**
     * Single-button variant: the secondary id is 0, so the secondary button is hidden.
     */
    public static Bundle createArguments(@StringRes int titleId,
            @StringRes int primaryInfoTextId,
            @StringRes int primaryButtonTextId) {
        return createArgumentsWithSecondary(titleId, primaryInfoTextId, primaryButtonTextId, 0);
    }

    public static Bundle createArgumentsWithSecondary(@StringRes int titleId,
            @StringRes int primaryInfoTextId,
            @StringRes int primaryButtonTextId,
            @StringRes int secondaryButtonTextId) {
        final Bundle args = createTitleArgs(titleId);
        args.putInt("atws.activity.lorvavia.enableuser.PrimaryInfo", primaryInfoTextId);
        args.putInt("atws.activity.lorvavia.enableuser.PrimaryAction", primaryButtonTextId);
        args.putInt("atws.activity.lorvavia.enableuser.SecondaryAction", secondaryButtonTextId);
        return args;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lorvavia_enable_user_info_fragment, container, false);

        TextView info = rootView.findViewById(R.id.info_text_1);
        setTextFromRes(info, getArguments().getInt("atws.activity.lorvavia.enableuser.PrimaryInfo", 0));

        TextView primaryButton = rootView.findViewById(R.id.primaryButton);
        primaryButton.setText(getArguments().getInt("atws.activity.lorvavia.enableuser.PrimaryAction", 0));
        primaryButton.setOnClickListener(this::onPrimaryClicked);

        TextView secondaryButton = rootView.findViewById(R.id.secondaryButton);
        int secondaryButtonTextId = getArguments().getInt("atws.activity.lorvavia.enableuser.SecondaryAction", 0);
        // A missing key also reads as 0. The button is then hidden and gets no click listener, so
        // onSecondaryClicked cannot fire.
        if (secondaryButtonTextId == 0) {
            secondaryButton.setVisibility(View.GONE);
        } else {
            secondaryButton.setText(secondaryButtonTextId);
            secondaryButton.setOnClickListener(this::onSecondaryClicked);
        }

        return rootView;
    }

    private void onPrimaryClicked (View view) {
        // Taps that arrive before setListener, or after a null listener was set, are ignored.
        if (listener != null) {
            listener.onPrimaryClicked();
        }
    }

    private void onSecondaryClicked (View view) {
        if (listener != null) {
            listener.onSecondaryClicked();
        }
    }

    public void setListener(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    public String loggerName(){return "LorvaViaEnableUserInfoFragment"; }

    @Override
    public int getAccentColorAttr() {
        // Checked on each call against the hosting activity's intent and the streamlineForced
        // flag, so it follows changes to either.
        return LorvaViaEnableUserActivity.isStreamlineMode(getActivity()) ?
                R.attr.primary_text : super.getAccentColorAttr();
    }
}
