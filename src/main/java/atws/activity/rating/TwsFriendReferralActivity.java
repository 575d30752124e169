/*
 * Concrete refer-a-friend activity. createIntent builds the launch intent with share extras, and
 * newFragment supplies a TwsFriendReferralFragment for the given params. Once the base content
 * exists, the toolbar's navigation view acts as back and its help view opens the refer_a_friend
 * FAQ entry.
 */
package atws.activity.rating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.LinksUtils2;

public class TwsFriendReferralActivity extends FriendReferralActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TwsFriendReferralActivity.class);

        // Adds the subject, message and email-content string ids plus two flags through
        // putShareExtras.
        putShareExtras(intent, true,
                R.string.FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT_3,
                R.string.FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT_2,
                R.string.FRIEND_REFERRAL_2_EMAIL_CONTENT, true);

        return intent;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        TwsToolbar toolbar = getToolbar();

        // The toolbar and navigation view are null-checked, so a header without them is tolerated.
        if (toolbar != null) {
            View navigationView = toolbar.getNavigationView();
            if (navigationView != null) {
                navigationView.setOnClickListener(this::onNavigationClick);
            }
            LinksUtils2.bindFaqClickForId(toolbar.findViewById(R.id.help), "refer_a_friend", R.string.FRIEND_REFERRAL_WINDOW_TITLE);
        }
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back_help;
    }

    @Override
    public TwsFriendReferralFragment newFragment(int params) {
        return TwsFriendReferralFragment.newInstance(params, getResources());
    }

    @Override
    public String getSubscriptionName() {
        return "TwsFriendReferralActivity";
    }
}
