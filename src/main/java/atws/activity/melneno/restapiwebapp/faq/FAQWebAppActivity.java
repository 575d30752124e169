/*
 * Toolbar activity that shows the FAQ web app in a FAQWebAppFragment built from the intent extras.
 * When the web app's display rules carry the contact-us flag, it shows the contact-us button in
 * each toolbar and opens an SSO ticket page when it is tapped. It falls back to the SUPPORT title
 * when the parameters give no title.
 */
package atws.activity.melneno.restapiwebapp.faq;

import app.logging.StringUtils;

import android.os.Bundle;
import android.view.View;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebAppParams;
import atws.shared.web.WebViewFlag;

import resources.StringResources;

import app.sso.SsoAuthenticator;

import java.util.ArrayList;
import java.util.List;

import ssoserver.SsoAction;

import faqwebapp.FaqWebAppFlags;

public class FAQWebAppActivity extends RestWebAppToolbarActivity implements ConfigMenuSupport {
    @Override
    public String getSubscriptionName() {
        return "FAQWebAppActivity";
    }

    /** ConfigMenuSupport */
    @Override
    public List getMenuItems() {
        // Before the main fragment exists the menu is an empty list rather than null.
        FAQWebAppFragment pf = (FAQWebAppFragment) getMainFragment();
        if (pf != null) {
            return pf.getMenuItems();
        } else {
            return new ArrayList();
        }
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public FAQWebAppFragment createMainFragment() {
        FAQWebAppFragment retVal = new FAQWebAppFragment();
        retVal.setArguments(getIntent().getExtras());
        return retVal;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        WebAppParams params = loadInitData();

        // With no init data, neither the button nor the title fallback is applied.
        if (params != null) {
            if (WebViewFlag.containsFlag(FaqWebAppFlags.CONTACT_US_FLAG, params.getDisplayRules())) {
                for (TwsToolbar toolbar : getToolbars()) {
                    // Toolbars whose layout lacks the button are skipped.
                    View contactUsButton = toolbar.findViewById(R.id.contact_us_tool);
                    if (contactUsButton != null) {
                        contactUsButton.setVisibility(View.VISIBLE);
                        contactUsButton.setOnClickListener(contactUsClickListener);
                    }
                }
            }

            if (StringUtils.isEmpty(params.getTitle())) {
                setTitle(StringResources.getString(R.string.SUPPORT));
            }
        }
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back_contact_us_3dot;
    }

    /**
     * Built once per activity and shared by every toolbar's contact-us button.
     */
    public final View.OnClickListener contactUsClickListener = this::onContactUsClicked;

    private void onContactUsClicked(View v) {
        SsoAuthenticator.openSsoByType(this, SsoAction.CS_WEB_TICKET);
    }
}
