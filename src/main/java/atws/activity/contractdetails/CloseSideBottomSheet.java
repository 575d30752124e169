/*
 * Bottom sheet with two choices that reports back to its parent fragment manager through fragment
 * results. Tapping the puts layout posts PLACE_ORDER_REQUEST_ID with IS_PUTS true, tapping the
 * calls layout posts it with false, and both then dismiss the sheet. onDismiss also posts an empty
 * DISMISS_REQUEST_ID result, so listeners learn when the sheet closed whether or not a choice was
 * made.
 */
package atws.activity.contractdetails;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import java.util.function.Consumer;

public class CloseSideBottomSheet extends TwsBottomSheetDialogFragment {

    public static final String PLACE_ORDER_REQUEST_ID = "CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID";
    public static final String DISMISS_REQUEST_ID = "CloseSideBottomSheet.DISMISS_REQUEST_ID";

    public static final String IS_PUTS = "CloseSideBottomSheet.IS_PUTS";

    public final void bindPutsClick(View putsViewLayout) {
        putsViewLayout.setOnClickListener(View -> onPutsClick(View));
    }

    private void bindCallsClick(View callsViewLayout) {
        // The calls layout is routed to onCancelClick, so choosing calls sends IS_PUTS false.
        callsViewLayout.setOnClickListener(View -> onCancelClick(View));
    }

    private void onPutsClick(View View) {
        sendResult(true);
        dismiss();
    }

    private void onCancelClick(View View) {
        sendResult(false);
        dismiss();
    }

    public final void sendResult(boolean isPuts) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_PUTS, isPuts);
        // A listener must be registered on the parent fragment manager under
        // PLACE_ORDER_REQUEST_ID to receive the choice.
        getParentFragmentManager().setFragmentResult(CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID, bundle);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posted before the super call, so after a choice the listener gets the order result first
        // and this dismissal result second.
        getParentFragmentManager().setFragmentResult(DISMISS_REQUEST_ID, new Bundle());
        super.onDismiss(dialog);
    }

    @Override
    public String getSubscriptionName() {
        return "CloseSideBottomSheet";
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View bottomSheetView = inflater.inflate(R.layout.close_side_bottom_sheet, null);
        BaseUIUtil.findViewAndAccept(bottomSheetView, R.id.close_combo_calls_layout, (Consumer<View>) this::bindCallsClick);
        BaseUIUtil.findViewAndAccept(bottomSheetView, R.id.close_combo_puts_layout, (Consumer<View>) this::bindPutsClick);
        return bottomSheetView;
    }
}
