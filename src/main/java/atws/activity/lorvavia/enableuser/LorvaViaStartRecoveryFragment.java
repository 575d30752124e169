/*
 * Offers to start recovery with a message and an optional dismiss button, and reports the user's
 * choice through a RecoveryListener. createWithMessage stores the message and the "No thanks"
 * label in the arguments, and createContentView reads them back. The APP_IDS array holds fixed
 * package-style identifiers.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaStartRecoveryFragment extends LorvaViaBaseFragment {
    public static final String[] APP_IDS = new String[]{
            "handytrader.app",
            "atws.app",
            "activotrade.app",
            "agoramobile.app",
            "albilad.app",
            "alistithmar.app",
            "arta.app",
            "atws.amazon.app",
            "blackbull.app",
            "dbm.app",
            "lynxtrading.app",
            "mexem.app",
            "mexem.gt.app",
            "captrader.app",
            "derayah.app",
            "derayah.gt.app",
            "cainvest.app",
            "com.hsbc.hsbcuaeworldtrader",
            "com.ibkr.gt.app",
            "com.ibkr.handyinvest.app",
            "fxflat.app",
            "iur.app",
            "easybroker.app",
            "easybroker.gt.app",
            "com.clientam.agm.app",
            "com.clientam.handydsa",
            "com.ibkr.impact.app",
            "europacific.app",
            "myriad.app",
            "riyadglobal.app",
            "snb.app",
            "zacks.app",
            "interactive_il.gt.app",
            "sab.app",
            "sab.gt",
            "blackbull_gt.app",
            "fcm.app",
            "captrader.gt.app",
    };

    private RecoveryListener callback;

    /**
     * Sets both arguments that createContentView reads; the dismiss label is always
     * R.string.NO_THANKS here.
     */
    public static LorvaViaStartRecoveryFragment createWithMessage(int messageId) {
        LorvaViaStartRecoveryFragment fragment = new LorvaViaStartRecoveryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("message", messageId);
        bundle.putInt("dismissedButton", R.string.NO_THANKS);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallback(RecoveryListener callback) {
        this.callback = callback;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_start_recovery_fragment, container, false);

        Button button = (Button) view.findViewById(R.id.recoverButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setCallback has been called are ignored; the dismiss button below
                // behaves the same way.
                if (callback != null)
                    callback.onRecover();
            }
        });

        Button dismissButton = (Button) view.findViewById(R.id.dismissButton);

        // A stored label of 0 means there is no dismiss option, so the button is removed from the
        // layout instead of being shown without text.
        int dismissedButtonId = getArguments().getInt("dismissedButton", 0);
        if (dismissedButtonId == 0) {
            dismissButton.setVisibility(View.GONE);
        } else {
            dismissButton.setText(dismissedButtonId);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onDismiss();
                }
            });
        }

        TextView recoverySummary = view.findViewById(R.id.recoverySummary);
        // The message is a string resource id set by createWithMessage.
        int messageId = getArguments().getInt("message");
        recoverySummary.setText(messageId);

        return view;
    }

    @Override
    public String loggerName() {
        return "LorvaViaStartRecoveryFragment";
    }

    public interface RecoveryListener {
        void onRecover();

        void onDismiss();
    }
}
