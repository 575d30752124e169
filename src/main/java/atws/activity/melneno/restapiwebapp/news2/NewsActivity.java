/*
 * Hosts the news web app in a toolbar activity. createIntent stores WebAppParams under the web app
 * data key, and the main fragment receives those extras. That fragment is the impact or the
 * standard news fragment depending on the app type. The display rules in the params can hide the
 * header, and whether the activity is open in root picks both the header layout and the
 * pending-work answer.
 */
package atws.activity.melneno.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;
import atws.impact.melneno.restapiwebapp.news2.ImpactNewsFragment;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;
import atws.shared.web.WebViewFlag;

import control.AppType;

public class NewsActivity extends RestWebAppToolbarActivity {

    public static Intent createIntent(Context context, WebAppParams params) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", params);
        return intent;
    }

    @Override
    public void onCreateContent(Bundle state) {
        WebAppParams params = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());

        // Runs before super.onCreateContent; with no params, or with no HIDE_TOOLBAR flag in the
        // display rules, the header stays enabled.
        if (params != null && WebViewFlag.containsFlag(WebViewFlag.HIDE_TOOLBAR, params.getDisplayRules())) {
            disableHeader();
        }
        super.onCreateContent(state);
    }

    @Override
    public BaseNewsFragment createMainFragment() {
        BaseNewsFragment fragment;
        if (AppType.impact()) {
            fragment = new ImpactNewsFragment();
        } else {
            fragment = new NewsFragment();
        }

        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        // Every resume resets the search after the base resume setup.
        onSearchReset();
    }

    @Override
    public boolean isFeedbackAllowed() {
        return false;
    }

    @Override
    public String getLogTag() {
        return "NewsActivity";
    }

    @Override
    public int getHeaderLayoutRes() {
        return isOpenInRoot() ?
                R.layout.window_title_default :
                R.layout.window_title_default_back;
    }

    @Override
    public boolean hasPendingWork() {
        return isOpenInRoot();
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }
}
