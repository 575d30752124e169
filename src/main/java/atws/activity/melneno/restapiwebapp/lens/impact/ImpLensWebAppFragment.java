/*
 * Fragment for the ImpactLens web app. It uses the scrolling layout, SSO REST web app type, full
 * action bar and full screen support. Its subscription is bound to the account selected when it is
 * created. It adds a privacy-mode menu item and blocks back navigation when the launch params
 * request a long disclosure. It refreshes the web app after a refresh request returns, and uses a
 * listener that detaches the subscription on attach.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import android.content.Intent;
import android.os.Bundle;

import resources.StringResources;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.base.StateFlags;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.util.WebHtmlUtil;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.web.WebAppParams;
import atws.shared.web.WebViewFlag;
import atws.util.UiUtil;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import org.json.JSONException;

import melneno.WebAppType;

import implens.ImpLensWebAppSubscription;

/**
 * Fragment for the ImpactLens App
 */
public class ImpLensWebAppFragment<Subs extends ImpLensWebAppSubscription> extends RestWebAppFragment<Subs>
        implements ConfigMenuSupport {
    /**
     * Returns a raw-typed fragment; the containers call this with their own arguments.
     */
    public static ImpLensWebAppFragment newInstance(Bundle args) {
        ImpLensWebAppFragment ret = new ImpLensWebAppFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public int getLayoutId() {
        return R.layout.scrolling_web_driven_layout;
    }

    @Override
    public void onCreateGuarded(Bundle savedState) throws JSONException {
        super.onCreateGuarded(savedState);
        // Retained across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean shouldShowMenu() {
        // The menu is shown when the base class wants it or when privacy mode is allowed, so the
        // privacy item has a place to appear.
        return super.shouldShowMenu() || AllowedFeatures.privacyMode.isAllowed(true);
    }

    @Override
    public void onWebAppReady() {
        super.onWebAppReady();
    }

    @Override
    public boolean isAccountSelectorEnabled() {
        return true;
    }

    @Override
    public List getMenuItems() {
        List ret = super.getMenuItems();
        // The privacy mode item is appended after the inherited items, in the list returned by
        // super.
        UiUtil.addPrivacyModeItem(this::getBaseActivity, ret, getLog());
        return ret;
    }

    @Override
    public boolean isFullScreenSupported() {
        return true;
    }

    @Override
    public String getTitle() {
        return StringResources.getString(R.string.IMPACT_LENS);
    }

    @Override
    public boolean canGoBack() {
        WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
        // When the launch params' display rules carry the long-disclosure flag, back navigation is
        // refused outright; otherwise the base rule applies.
        if (params != null && WebViewFlag.hasLongDisclosure(params.getDisplayRules())) {
            return false;
        } else {
            return super.canGoBack();
        }
    }

    @Override
    public ImpLensWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams rpcParams) {
        return new ImpLensWebAppSubscription(key, rpcParams, Control.getInstance().getSelectedAccount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the refresh request code triggers the web-side refresh; every result is still
        // forwarded to super.
        if (requestCode == ActivityRequestCodes.REFRESH_REQUEST_CODE) {
            if (isAdded()) {
                // Refresh web app only if this fragment is active one
                sendJsonMessage("{\"action\":\"refresh\"}");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public BaseFragmentLogic createFragmentHelper() {
        // This listener replaces the default one and changes when the subscription is detached.
        return new ImpLensWebAppFragmentListener(this, this, getFragmentState());
    }

    @Override
    public StateFlags getActionBarType() {
        return StateFlags.FULL;
    }

    @Override
    public String getLogTag() {
        return "ImpLensWebAppFragment";
    }
}
