/*
 * Base for lens settings fragments that run as SSO REST web apps. The lens is found from the code
 * name in the web app params. The title comes from the subscription first, then from the lens, and
 * falls back to empty.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import atws.activity.base.ToolbarHelper;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.web.Lens;

import melneno.WebAppType;

import lenssettings.LensSettingsSubscription;

/**
 * Base fragment representing Lens Settings
 */
public abstract class BaseLensSettingsWebAppFragment<SubsT extends LensSettingsSubscription> extends RestWebAppFragment<SubsT> {
    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String getTitle() {
        // If there is no subscription yet, or it has no title, the lens settings title is used,
        // and "" when the lens does not resolve.
        LensSettingsSubscription subscription = getSubscription();
        String title = subscription != null ? subscription.getSettingsTitle() : null;
        Lens lens = getLens();
        if (title == null) {
            title = lens != null ? lens.settingsTitle() : "";
        }
        return title;
    }

    public Lens getLens() {
        // getTitle treats a null result as no lens.
        return Lens.byCodeName(getWebAppParams().getLensCodeName());
    }

    public void showSettingsMessage(String message) {
        // The message goes to the header only when a parent toolbar listener exists; otherwise it
        // is dropped.
        ToolbarHelper header = getParentListener();
        if (header != null) {
            header.setHeader(message, getTitleLayoutRes());
        }
    }
}
