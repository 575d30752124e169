/*
 * Concrete referral screen. newInstance fills the base arguments with this screen's layouts,
 * image, title and a three-item bulleted description, with bold titles off. It binds share actions
 * 1, 2 and 8 and builds the disclaimer from an HTML string holding a language-tagged form link and
 * the FAQ URL. It can also reveal a link button that reports action 4. The link views are looked
 * up in onViewReady, so showActionLink has no visible effect before that.
 */
package atws.activity.rating;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;

import app.locale.LanguageManager;

import localization.ResourceStrings;

import org.json.JSONException;

public class TwsFriendReferralFragment extends FriendReferralFragment {

    public View urlTitleView;
    public Button urlButton;

    public static TwsFriendReferralFragment newInstance(int params, Resources r) {
        TwsFriendReferralFragment referralFragment = new TwsFriendReferralFragment();
        Bundle args = FriendReferralFragment.newArguments(params, R.layout.friend_referral_description_2,
                R.layout.friend_referral_actions_2, R.drawable.friend_referral,
                R.string.FRIEND_REFERRAL_2_DESCRIPTION_TITLE, buildDescriptionBullets(r), false);

        referralFragment.setArguments(args);

        return referralFragment;
    }

    public static CharSequence buildDescriptionBullets(Resources res) {
        // The bullet gap is the general_gap dimension less 4 px; for example, 16 px gives 12.
        int gapWidthPx = res.getDimensionPixelSize(R.dimen.general_gap) - 4;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (String text : new String[]{
                ResourceStrings.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_1),
                ResourceStrings.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_2),
                ResourceStrings.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_3)
        }) {
            // A newline goes only between items, and each span covers its text alone. A
            // 10-character first item spans 0 to 10, the newline sits at 10 and the second item
            // starts at 11.
            if (builder.length() != 0) {
                builder.append("\n");
            }

            int start = builder.length();
            int end = start + text.length();
            builder.append(text);
            builder.setSpan(new BulletSpan(gapWidthPx), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Needs an attached fragment for getActivity. The tinted icon is sized to a square of the
     * reference's text size, so 42 px text gives 42 by 42 bounds, and it sits on the text
     * baseline.
     */
    public final ImageSpan createIconSpan(TextView reference, int iconId, int colorAttr) {
        FragmentActivity activity = getActivity();
        Drawable drawable = AppCompatResources.getDrawable(activity, iconId);
        DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColor(activity, colorAttr));

        int colorSize = (int) reference.getTextSize();
        drawable.setBounds(0, 0, colorSize, colorSize);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        urlTitleView = view.findViewById(R.id.urlButtonTitle);
        urlButton = view.findViewById(R.id.urlButton);
    }

    @Override
    public void setupShareActions(View view, int shareActions, boolean extraActionButtons) {
        // Each call pairs an image button and a text button with one bit of the share-action mask.
        bindShareButton(view, R.id.smsImageButton, R.id.smsButton, 1, shareActions, extraActionButtons);
        bindShareButton(view, R.id.emailImageButton, R.id.emailButton, 2, shareActions, extraActionButtons);
        bindShareButton(view, R.id.shareImageButton, R.id.shareButton, 8, shareActions, extraActionButtons);
    }

    @Override
    public void setDisclaimer(TextView disclaimerTextView) {
        Uri.Builder uriBuilder = Uri.parse("https://www.broker.example/Universal/servlet/Registration_v2.formSampleView").buildUpon();
        uriBuilder.appendQueryParameter("formdb", "4051");
        uriBuilder.appendQueryParameter("preferredFormat", "pdf");
        // The form link carries the current language code as its lang parameter.
        uriBuilder.appendQueryParameter("lang", LanguageManager.getCurrentLanguageCode());

        String disclaimerText = ResourceStrings.formatString(
                R.string.FRIEND_REFERRAL_2_DISCLAIMER,
                uriBuilder.build().toString(),
                MobileTool.FAQ.url() + "/refer_a_friend"
        );

        disclaimerTextView.setText(Html.fromHtml(disclaimerText));
    }

    @Override
    public void showActionLink(String label) {
        if (urlTitleView != null) {
            urlTitleView.setVisibility(View.VISIBLE);
        }

        if (urlButton != null) {
            urlButton.setVisibility(View.VISIBLE);

            ImageSpan iconSpan = createIconSpan(urlButton, R.drawable.copy_link, R.attr.colorAccent);
            // Two spaces are appended and the icon replaces only the last one, leaving one space
            // before it. "abc" becomes "abc  " with the span at 4 to 5.
            SpannableString decoratedText = new SpannableString(label + "  ");
            decoratedText.setSpan(iconSpan, decoratedText.length() - 1, decoratedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            urlButton.setText(decoratedText);
            // A tap reports action 4 to the ShareListener through notifyAction.
            urlButton.setOnClickListener(this::onUrlClick);
        }
    }

    public final void onUrlClick(View view) {
        notifyAction(4);
    }

    @Override
    public String getSubscriptionName() {
        return "TwsFriendReferralFragment";
    }

}
