/*
 * Starts the markets web app: it creates a container fragment that receives the launching intent's
 * extras as its arguments, and it opts in to listening for layout changes.
 */
package atws.activity.melneno.restapiwebapp.markets;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

public final class MarketsWebAppActivity extends RestWebAppActivity {

    @Override
    public MarketsWebAppContainerFragment createMainFragment() {
        MarketsWebAppContainerFragment fragment = new MarketsWebAppContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public String getLogTag() {
        return "MarketsWebAppActivity";
    }

    @Override
    public boolean shouldListenLayoutChanges() {
        return true;
    }
}
