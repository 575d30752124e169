/*
 * Hosts the contact-us fragment in a toolbar web-app activity with a close icon and no extra
 * action, passing the launching intent's extras to the fragment unchanged as its arguments.
 */
package atws.activity.contactus;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.shared.ui.TwsToolbar;

public class ContactUsActivity extends RestWebAppToolbarActivity {

    @Override
    public TwsToolbar.NavDefaultDrawable getNavIcon() {
        return TwsToolbar.NavDefaultDrawable.CLOSE;
    }

    @Override
    public String getSubscriptionName() {
        return "ContactUsActivity";
    }

    @Override
    public ContactUsFragment createMainFragment() {
        ContactUsFragment fragment = new ContactUsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowsExtraAction() {
        return false;
    }
}
