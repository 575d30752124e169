/*
 * Shows the debug screen: a tappable version row, the identifier text, a reset button whose
 * visibility the controller switches, and a request-push button that is hidden when push is
 * disabled. newInstance stores the values in arguments, and onCreateGuarded2 reads them back
 * before createContentView uses them. Every click is forwarded to the LorvaViaDebugListener only
 * when one is set.
 */
package atws.activity.lorvavia.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import resources.StringResources;

public class LorvaViaDebugFragment extends LorvaViaBaseFragment {
    public String version;
    public String identifier;
    public LorvaViaDebugListener listener;
    public boolean resetVisible;
    /**
     * Null until createContentView runs. setResetVisible checks for null so it can be called
     * before the view exists.
     */
    public View resetButton;
    public boolean pushEnabled;

    public interface LorvaViaDebugListener {
        void onVersionClick();

        void onReset();

        void onRequestPush();
    }

    public static LorvaViaDebugFragment newInstance(int titleResId, String version, String identifier, boolean pushEnabled) {
        LorvaViaDebugFragment fragment = new LorvaViaDebugFragment();
        fragment.setArguments(createArgs(titleResId, version, identifier, pushEnabled));
        return fragment;
    }

    public static Bundle createArgs(int titleResId, String version, String identifier, boolean pushEnabled) {
        // The keys written here must match the ones onCreateGuarded2 reads.
        Bundle args = createTitleArgs(titleResId);
        args.putString("version", version);
        args.putString("identifier", identifier);
        args.putBoolean("push", pushEnabled);
        return args;
    }

    @Override
    public String loggerName() {
        return "LorvaViaDebugFragment";
    }

    @Override
    public CharSequence getCustomTitle() {
        return StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_TITLE2, "${keyApp}");
    }

    public void setResetVisible(boolean visible) {
        // The flag is stored even when no view exists yet, and createContentView applies it later.
        resetVisible = visible;
        if (resetButton != null) {
            BaseUIUtil.setVisibleOrGone(resetButton, visible);
        }
    }

    @Override
    public void onCreateGuarded2(Bundle inState) {
        super.onCreateGuarded2(inState);
        // Relies on the arguments set by newInstance. A fragment created without them would fail
        // here.
        version = getArguments().getString("version");
        identifier = getArguments().getString("identifier");
        pushEnabled = getArguments().getBoolean("push");
    }

    public void setListener(LorvaViaDebugListener listener2) {
        listener = listener2;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lorvavia_debug_fragment, container, false);
        View versionButton = v.findViewById(R.id.versionButton);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onVersionClick();
                }
            }
        });
        ((TextView) versionButton.findViewById(R.id.versionTextView)).setText(version);
        ((TextView) v.findViewById(R.id.identifierTextView)).setText(identifier);
        resetButton = v.findViewById(R.id.resetLorvaViaButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReset();
                }
            }
        });
        // Applies the visibility stored by any earlier setResetVisible call.
        BaseUIUtil.setVisibleOrGone(resetButton, resetVisible);
        ((TextView) resetButton.findViewById(R.id.resetLorvaViaLabel)).setText(StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_RESETIBKEY_LABEL, "${keyApp}"));
        ((TextView) resetButton.findViewById(R.id.resetLorvaViaDescription)).setText(StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_RESETIBKEY_DESCRIPTION, "${keyApp}"));
        View pushButton = v.findViewById(R.id.requestPushButton);
        // When push is disabled, no click listener is attached and the button is hidden.
        if (pushEnabled) {
            pushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRequestPush();
                    }
                }
            });
            ((TextView) pushButton.findViewById(R.id.requestPushDescription)).setText(StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_REQUESTPUSH_DESCRIPTION, "${keyApp}"));
        } else {
            pushButton.setVisibility(View.GONE);
        }
        return v;
    }
}
