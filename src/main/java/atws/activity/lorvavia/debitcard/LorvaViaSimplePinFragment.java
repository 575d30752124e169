/*
 * PIN entry screen with configurable texts. createArguments stores the title, PIN prompt, button
 * text and button tint resource ids, leaving out any that are 0. setupViews reads them back onto
 * the prompt view and the submit button, and getButtonId and getLayoutId tell the base fragment
 * which button and layout to use.
 */
package atws.activity.lorvavia.debitcard;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

import resources.StringResources;

public class LorvaViaSimplePinFragment extends LorvaViaBasePinFragment<LorvaViaBasePinFragment.PinListener> {

    public static LorvaViaSimplePinFragment newInstance(int titleRes, int pinTitleRes, int actionTextRes, int actionTintRes) {
        LorvaViaSimplePinFragment fragment = new LorvaViaSimplePinFragment();
        fragment.setArguments(createArguments(titleRes, pinTitleRes, actionTextRes, actionTintRes));
        return fragment;
    }

    @Override
    public int getButtonId() {
        return R.id.disable_btn;
    }

    public static Bundle createArguments(int titleRes, int pinTitleRes, int actionTextRes, int actionTintRes) {
        Bundle args = LorvaViaBaseFragment.createTitleArgs(titleRes);
        // Leaving 0 values out keeps their keys absent, and getInt then returns 0 for them, which
        // setupViews reads as "not given".
        if (pinTitleRes != 0) {
            args.putInt("LorvaViaSimplePinFragment.title", pinTitleRes);
        }
        if (actionTextRes != 0) {
            args.putInt("LorvaViaSimplePinFragment.actionText", actionTextRes);
        }
        if (actionTintRes != 0) {
            args.putInt("LorvaViaSimplePinFragment.actionTint", actionTintRes);
        }

        return args;
    }

    @Override
    public int getLayoutId() {
        return R.layout.lorvavia_card_disable_pin_fragment;
    }

    @Override
    public void setupViews(View view) {
        TextView titleTextView = (TextView) view.findViewById(R.id.title);

        // The prompt string's "${keyApp}" placeholder is filled in by
        // StringResources.getWithPlaceholder.
        titleTextView.setText(
                StringResources.getWithPlaceholder(
                        getArguments().getInt("LorvaViaSimplePinFragment.title"),
                        "${keyApp}"
                )
        );

        submitButton.setText(getArguments().getInt("LorvaViaSimplePinFragment.actionText"));

        int actionTint = getArguments().getInt("LorvaViaSimplePinFragment.actionTint");
        // A tint of 0 means none was given, so the button keeps its default background.
        if (actionTint != 0) {
            ColorStateList colorStateList = view.getResources().getColorStateList(actionTint, null);
            submitButton.setBackgroundTintList(colorStateList);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaSimplePinFragment";
    }
}
