/*
 * Shows a bottom sheet of description lines, where placeholders become coloured text or inline
 * icons, plus a done button that dismisses it. show4 opens the sheet only when no fragment with
 * its tag is present. Every dismissal marks the TRY_SPREADS hint as shown; WebAppComboActivity
 * checks that same hint before opening the sheet. setFormattedText does the placeholder work for
 * both lines. It takes FormatArg values for coloured text and lays any other object as a span over
 * its placeholder.
 */
package atws.activity.combo.webapp;

import app.combo.ComboSubscriptionBase;

import resources.StringResources;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.app.R;
import atws.shared.app.BaseClient;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

public class TrySpreadsBottomSheet extends TwsBottomSheetDialogFragment {

    /**
     * Tints the icon with the theme colour and sizes it as a square as tall as the text, so a
     * 42-pixel text size gives 42 by 42 bounds, aligned to the baseline.
     */
    private ImageSpan createIconSpan(TextView textView, @DrawableRes int iconId, @AttrRes int colorAttrId) {
        FragmentActivity activity = getActivity();
        Drawable drawable = AppCompatResources.getDrawable(activity, iconId);
        DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColor(activity, colorAttrId));

        int size = (int) textView.getTextSize();
        drawable.setBounds(0, 0, size, size);

        return new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * Placeholder {i} matches argument i. The first pass replaces each FormatArg placeholder with
     * its text and records its start in the text as it stands after earlier replacements. The
     * second pass colours those ranges and lays every other argument as a span over its
     * still-present placeholder. For "A {0} B {1}" with a FormatArg "W" and an ImageSpan, the text
     * becomes "A W B {1}". "W" is coloured over 2 to 3, and the icon covers 6 to 9.
     */
    public final void setFormattedText(@NonNull TextView textView, @StringRes int textResId, Object... strArr) {
        final String keyStartPattern = "{";
        final String keyEndPattern = "}";
        String text = StringResources.getString(textResId);
        for (int i = 0; i < strArr.length; i++) {
            String key = keyStartPattern + i + keyEndPattern;
            int keyStart = text.indexOf(key);

            if (strArr[i] instanceof FormatArg) {
                ((FormatArg) strArr[i]).setStart(keyStart);

                //replace key by value
                text = text.replace(key, ((FormatArg) strArr[i]).getText());
            }
        }

        SpannableString ss = new SpannableString(text);
        for (int i = 0; i < strArr.length; i++) {
            String key = keyStartPattern + i + keyEndPattern;
            if (strArr[i] instanceof FormatArg) {
                FormatArg formatArg = (FormatArg) strArr[i];
                ss.setSpan(
                        formatArg.createColorSpan(),
                        formatArg.getStart(),
                        formatArg.getStart() + formatArg.getText().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                int start = text.indexOf(key);
                ss.setSpan(strArr[i], start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(ss);
    }

    private void onDoneClicked(View view) {
        dismiss();
    }

    /**
     * The tag check keeps repeated calls from adding a second sheet while one is already present.
     */
    public static void show4(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag("TrySpreadsBottomSheet") == null) {
            new TrySpreadsBottomSheet().show(fragmentManager, "TrySpreadsBottomSheet");
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Marked on any dismissal, not only through the done button.
        BaseClient.getInstance().getFeatureHints().markShown("TRY_SPREADS");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.try_spreads_bottom_sheet, container, false);

        TextView textView = view.findViewById(R.id.line1);
        // The first line mixes coloured text for argument 0 with a settings icon for argument 1;
        // the third line has only an icon at argument 0.
        setFormattedText(textView,
                R.string.TRY_SPREADS_DESCRIPTION_1_1,
                new FormatArg(R.string.WEEKLY_FIRST_LETTER, BaseUIUtil.getThemeColor(getContext(), R.attr.fg_red_100), null),
                createIconSpan(textView, R.drawable.ic_settings, R.attr.colorAccent));

        textView = view.findViewById(R.id.line3);
        setFormattedText(textView, R.string.TRY_SPREADS_DESCRIPTION_3_1, createIconSpan(textView, R.drawable.ic_impact_feedback_like, R.attr.icon_tint));

        view.findViewById(R.id.done).setOnClickListener(this::onDoneClicked);

        return view;
    }

    @Override
    public String getSubscriptionName() {
        return "TrySpreadsBottomSheet";
    }

    /**
     * Coloured-text argument for setFormattedText. start is written by its first pass and read by
     * its second, so an instance serves one call at a time.
     */
    public static class FormatArg {
        public final int stringResId;
        public final int color;
        public int start;

        public FormatArg(int stringResId, int color, ComboSubscriptionBase combo) {
            this(stringResId, color);
        }

        public FormatArg(int stringResId, int color) {
            this.stringResId = stringResId;
            this.color = color;
        }

        public ForegroundColorSpan createColorSpan() {
            return new ForegroundColorSpan(color);
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        /**
         * Resolved from resources on each call; both passes of setFormattedText rely on it
         * returning the same string so the coloured range lines up.
         */
        public String getText() {
            return StringResources.getString(stringResId);
        }
    }


}
