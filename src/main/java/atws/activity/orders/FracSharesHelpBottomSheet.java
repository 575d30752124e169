/*
 * Shows the frac_shares_help bottom sheet, and tags the dialog and both of its buttons for UI
 * tracking as FRACTIONS_AD. Both buttons mark the FRAC_SHARES prompt as shown. When the host is an
 * OrderEditActivity, they also tell its current OrderEditFragment that the prompt closed. Only the
 * enable button then refreshes that fragment's order before the sheet is dismissed.
 */
package atws.activity.orders;

import app.nav.AppFacade;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

import tracking.UiTracking;

public class FracSharesHelpBottomSheet extends TwsBottomSheetDialogFragment {
    @Override
    public String getSubscriptionName() {
        return "FracSharesHelpBottomSheet";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        UiTracking.tagDialog(dialog, "FRACTIONS_AD");
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frac_shares_help, null);
        Button enableBtn = view.findViewById(R.id.enable_btn);
        UiTracking.tagView(enableBtn, "FRACTIONS_AD");
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt is marked and reported first, then the order is refreshed, and the
                // sheet closes last, while getActivity still returns the host.
                handleAction(FracSharesHelpBottomSheet.this);
                refreshEditFragmentFrom(FracSharesHelpBottomSheet.this);
                dismiss();
            }
        });

        Button cancelBtn = view.findViewById(R.id.cancel_btn);
        UiTracking.tagView(cancelBtn, "FRACTIONS_AD");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(FracSharesHelpBottomSheet.this);
                dismiss();
            }
        });

        return view;
    }

    public static void handleAction(FracSharesHelpBottomSheet fracSharesHelpBottomSheet) {
        fracSharesHelpBottomSheet.enableFracShares();
    }


    public static void refreshEditFragmentFrom(FracSharesHelpBottomSheet fracSharesHelpBottomSheet) {
        fracSharesHelpBottomSheet.refreshEditFragment();
    }

    private void refreshEditFragment() {
        FragmentActivity act = getActivity();
        // Hosts other than OrderEditActivity, or one with no current fragment, get no refresh.
        if (act instanceof OrderEditActivity) {
            OrderEditFragment f = (OrderEditFragment) ((OrderEditActivity) act).getCurrentFragment();
            if (f != null)
                f.refreshOrder();
        }
    }

    private void enableFracShares() {
        // The prompt is marked as shown on every close, whatever the host activity is.
        AppFacade.getTradingIntents().getPromptSettings().markShown("FRAC_SHARES");

        FragmentActivity act = getActivity();
        if (act instanceof OrderEditActivity) {
            OrderEditFragment f = (OrderEditFragment) ((OrderEditActivity) act).getCurrentFragment();
            if (f != null)
                f.onFracSharesPromptClosed();
        }
    }
}
