/*
 * Opens the feedback web app in a toolbar activity. createIntent puts empty web app params in the
 * intent, and createMainFragment hands the intent extras to the nested fragment as its arguments.
 * That fragment runs as an SSO REST web app and creates a UserVoiceSubscription.
 */
package atws.activity.melneno.restapiwebapp.uservoice;

import android.content.Context;
import android.content.Intent;

import app.uservoice.UserVoiceSubscription;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.WebAppType;

/**
 * The feedback (user voice) web app.
 */
public class UserVoiceActivity extends RestWebAppToolbarActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, UserVoiceActivity.class);
        // An empty WebAppParams goes under the same URL-data key that the argument builders of the
        // other web apps use.
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams());
        return intent;
    }

    @Override
    public UserVoiceFragment createMainFragment() {
        UserVoiceFragment fragment = new UserVoiceFragment();
        // The intent's extras, including those params, become the fragment's arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public String getSubscriptionName() {
        return "UserVoiceActivity";
    }

    public static class UserVoiceFragment extends RestWebAppFragment<UserVoiceSubscription> {
        @Override
        public WebAppType getWebAppType() {
            return WebAppType.RestApi_SSO;
        }

        @Override
        public UserVoiceSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
            return new UserVoiceSubscription(key, params);
        }
    }
}
