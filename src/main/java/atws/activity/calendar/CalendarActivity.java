/*
 * Activity hosting the calendar web app inside a CalendarContainerFragment. start and startWithUrl
 * put WebAppParams, with an optional relative URL, into the intent. createMainFragment hands all
 * intent extras to the fragment as its arguments. The search button forwards to the container's
 * inline search.
 */
package atws.activity.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.shared.web.WebAppParams;

public class CalendarActivity extends RestWebAppActivity {

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The container type must be chosen before super.onCreateContent builds the content.
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(savedInstanceState);
    }

    public static void start(Context context){
        startWithUrl(context, null);
    }

    /**
     * A null url yields params with no relative path, so the calendar opens on its default page.
     */
    public static void startWithUrl(Context context, String url){
        Intent intent = new Intent(context, CalendarActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", 
                new WebAppParams().setRelUrl(url));
        context.startActivity(intent);
    }

    @Override
    public boolean hasNavMenuSupport() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    private void onSearchClicked(View v) {
        // The cast holds because createMainFragment always builds a CalendarContainerFragment.
        CalendarContainerFragment cFragment = (CalendarContainerFragment) getMainFragment();
        cFragment.startInlineSearch(this);
    }

    @Override
    public View.OnClickListener createSearchClickListener() {
        return this::onSearchClicked;
    }

    @Override
    public String getSubscriptionName() {
        return "CalendarActivity";
    }

    @Override
    public CalendarContainerFragment createMainFragment() {
        CalendarContainerFragment fragment = new CalendarContainerFragment();
        Bundle extras = getIntent().getExtras();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onMainFragmentSet(BaseFragmentHost mainFragment) {
        super.onMainFragmentSet(mainFragment);
        // The search state is reset each time a main fragment is attached.
        onSearchReset();
    }
}
