/*
 * Wraps a CalendarFragment in an account selector that can be shown but never used to change the
 * account. Whether it is shown is decided once, on fresh creation: only when a CALENDAR web app
 * descriptor exists and no relative URL argument was passed. The value is then saved and restored
 * across recreation rather than recomputed.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.os.Bundle;

import app.logging.StringUtils;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppName;

public class CalendarContainerFragment extends ContainerForWebAppWithAccountSelector<CalendarFragment> {

    public boolean showAccountSelector;
    /**
     * Bundle key under which saveState stores the selector flag and onCreateGuarded2 reads it
     * back.
     */
    public final String showAccountSelectorKey = "Calendar.Show.Account.Selector"; 

    @Override
    public long getAllocationMask() {
        return 2L;
    }

    @Override
    public String getSubscriptionName() {
        return "CalendarContainerFragment";
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // A restored value is kept as it is, so recreation never changes whether the selector
        // shows.
        if (savedInstanceState != null) {
            showAccountSelector = savedInstanceState.getBoolean(showAccountSelectorKey, false);
        } else {
            Bundle args = getArguments();
            final String url = args != null ? args.getString("atws.impact.web.relativeurl", null) : null;
            // For example, arguments with a relative URL of "search" give false, while no URL and
            // a registered descriptor give true.
            showAccountSelector = RestWebAppDescriptor.byName(RestWebAppName.CALENDAR) != null && StringUtils.isEmpty(url);
        }
        super.onCreateGuarded2(savedInstanceState);
    }

    @Override
    public boolean isAccountChooserEnabled() {
        return showAccountSelector;
    }

    @Override
    public boolean isAccountChangeEnabled() {
        return false;
    }

    @Override
    public CalendarFragment createChildFragment() {
        // The child receives the same arguments as the container, which are the activity's intent
        // extras.
        return CalendarFragment.newInstance(getArguments());
    }

    @Override
    public boolean shouldShowWatermark() {return false;}

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        bundle.putBoolean(showAccountSelectorKey, showAccountSelector); 
    }

    @Override
    public boolean startInlineSearch(Activity activity) {
        // Returns false while no child fragment exists yet.
        return currentFragment != null && currentFragment.startInlineSearch(activity);
    }
}
