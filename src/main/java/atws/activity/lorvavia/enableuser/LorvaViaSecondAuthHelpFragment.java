/*
 * Builds the help screen for authenticating on a second device. The layout depends on
 * AppType.impact. Both layouts reveal the two-phones view unless the app is in paper mode, and
 * fill texts in which app-name placeholders are substituted. The impact layout also places tinted
 * icons inline in its text: buildIconText loads a string resource and passes it to applyIconSpan,
 * which swaps the "{0}" marker for an image span sized to the dialog text.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.AppType;
import control.Control;

import resources.StringResources;

public class LorvaViaSecondAuthHelpFragment extends LorvaViaBaseFragment {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    public final View createImpactView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.impact_lorvavia_second_auth_help_fragment, container, false);

        // The two-phones view is made visible only outside paper mode; otherwise it keeps the
        // visibility set in the layout.
        showView(view, R.id.twoPhones);

        // The dialog text size and the theme's primary text colour are applied to each inline
        // icon, so the icons match the text around them.
        final int textSize = StringResources.getDimension(R.dimen.dialog_text_size);
        final ColorStateList dialogTextColor = ColorStateList.valueOf(BaseUIUtil.getThemeColorForView(view, android.R.attr.textColorPrimary));

        final String h1 = StringResources.getStringWithPlaceholder(R.string.IMPACT_IBKEY_SECOND_AUTH_HELP1_1_0_b, "${mobileTws}");
        ((TextView) view.findViewById(R.id.help1)).setText(h1);

        // This string is used as stored, with no app-name substitution, before its "{0}" is
        // replaced by the account icon.
        final CharSequence h111 = buildIconText(view.getContext(), R.string.IMPACT_LORVAVIA_SECOND_AUTH_HELP1_1_1, "{0}", R.drawable.ic_impact_account_2, dialogTextColor, textSize);
        ((TextView) view.findViewById(R.id.help1_1_1)).setText(h111);

        // The app-name placeholder is filled first, and then "{0}" in the result is replaced by
        // the key-app icon.
        final String h112 = StringResources.getStringWithPlaceholder(R.string.IMPACT_LORVAVIA_SECOND_AUTH_HELP1_1_2, "${keyApp}");
        final CharSequence h112t = applyIconSpan(view.getContext(), h112, "{0}", R.drawable.ic_lorvavia, dialogTextColor, textSize);
        ((TextView) view.findViewById(R.id.help1_1_2)).setText(h112t);

        return view;
    }

    public final View createDefaultView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.lorvavia_second_auth_help_fragment, container, false);

        showView(view, R.id.twoPhones);
        ((TextView) view.findViewById(R.id.help)).setText(StringResources.getStringWithPlaceholder(R.string.IB_KEY_CAN_ONLY_BE_ENABLED_ON_ONE_DEVICE, "${keyApp}"));
        ((TextView) view.findViewById(R.id.help1)).setText(StringResources.getStringWithPlaceholder(R.string.IB_KEY_SECOND_AUTH_HELP1, "${mobileTws}"));
        String text = StringResources.getStringWithPlaceholder(R.string.IB_KEY_SECOND_AUTH_HELP2_2, "${keyApp}");
        ((TextView) view.findViewById(R.id.help2)).setText(text);

        return view;
    }

    public final void showView(View view, int viewId) {
        if (!Control.isPaperMode()) {
            View v = view.findViewById(viewId);
            v.setVisibility(View.VISIBLE);
        }
    }

    public final CharSequence buildIconText(Context context, int stringResId, String iconPlaceholder, int drawableRes, ColorStateList dialogTextColor, int textSize) {
        final String text = StringResources.getString(stringResId);
        return applyIconSpan(context, text, iconPlaceholder, drawableRes, dialogTextColor, textSize);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return AppType.impact()
                ? createImpactView(inflater, container)
                : createDefaultView(inflater, container);
    }

    /**
     * The icon is tinted and sized to a textSize-by-textSize square and aligned to the text
     * baseline. It covers only the marker characters. For example, in "Tap {0} now" the start is
     * 4, so the span covers 4 to 7. The text must contain the marker: otherwise indexOf returns -1
     * and setSpan rejects the negative start.
     */
    public final CharSequence applyIconSpan(Context context, String text, String iconPlaceholder, int drawableRes, ColorStateList dialogTextColor, int textSize) {
        final Drawable icon = AppCompatResources.getDrawable(context, drawableRes);
        icon.setTintList(dialogTextColor);
        icon.setBounds(0, 0, textSize, textSize);
        final int start = text.indexOf(iconPlaceholder);
        final Spannable spannable = new SpannableString(text);
        final ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
        spannable.setSpan(imageSpan, start, start + iconPlaceholder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public String loggerName() {
        return "LorvaViaSecondAuthHelpFragment";
    }
}
