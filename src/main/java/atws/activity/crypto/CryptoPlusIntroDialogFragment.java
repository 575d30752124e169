/*
 * Builds the crypto plus introduction dialog. The close button only dismisses; the learn-more
 * button dismisses and then opens SSO with the crypto action. In paper mode the default region
 * replaces the live-mode label. The logo variant follows the current theme. The header joins two
 * strings with a space and colors the whole text with the theme's highlight color.
 */
package atws.activity.crypto;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.msg.BaseCryptoIntroDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import app.sso.SsoAuthenticator;

import control.Control;

import ssoserver.SsoAction;

public class CryptoPlusIntroDialogFragment extends BaseCryptoIntroDialogFragment {
    @Override
    public String getLogTag() {
        return "CryptoPlusIntroDialogFragment";
    }

    @Override
    public DialogFragment createDialog() {
        return this;
    }

    @Override
    public String getDialogTag() {
        return "CryptoPlusIntroDialogFragment";
    }

    @Override
    public View onCreateViewGuarded2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container but not attached, so layout parameters come from the
        // container.
        View view = inflater.inflate(LayoutIds.cryptoPlusIntroDialog, container, false);

        view.findViewById(ViewIds.closeButton).setOnClickListener(this::onCloseClick);
        if (Control.isPaperMode()) {
            TextView textViewCurrentRegion = view.findViewById(ViewIds.currentRegion);
            textViewCurrentRegion.setVisibility(View.VISIBLE);
            textViewCurrentRegion.setText(Control.getDefaultRegion());

            view.findViewById(ViewIds.liveModeLabel).setVisibility(View.GONE);
        }

        View textViewLearnMore = view.findViewById(ViewIds.learnMoreButton);

        ImageView imageView = view.findViewById(ViewIds.logo);
        FragmentActivity activity = getActivity();
        // The dark logo is used under a dark theme, the light one otherwise.
        int logoId = ThemeUtils.isDarkTheme(activity)
                ? ResourceIds.cryptoPlusLogoDark
                : ResourceIds.cryptoPlusLogoLight;
        imageView.setImageDrawable(AppCompatResources.getDrawable(activity, logoId));

        TextView textView = view.findViewById(ViewIds.header);
        String text1 = StringResources.getString(StringIds.cryptoPlusHeaderStart);
        String text2 = StringResources.getString(StringIds.cryptoPlusHeaderEnd);
        SpannableString spannableString = new SpannableString(text1 + " " + text2);
        // The span covers the whole string, 0 to its length, so both parts and the space between
        // them take the highlight color.
        spannableString.setSpan(
                new ForegroundColorSpan(BaseUIUtil.getThemeColor(activity, ColorIds.highlightColor)),
                0, spannableString.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spannableString);

        textViewLearnMore.setOnClickListener(this::onLearnMoreClick);
        return view;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onLearnMoreClick(View view) {
        dismiss();
        // Uses the clicked view's context, which is still held after dismiss.
        SsoAuthenticator.openSsoByType(view.getContext(), SsoAction.CRYPTO);
    }
}
