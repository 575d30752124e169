package atws.activity.melneno.restapiwebapp.priteno;

import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;

/**
 * The open lots web app of a contract, with its account chooser. The intent carries the web app
 * params and the close-lots flag, which the container and its web app fragment read.
 */
public class PriteNoWebAppActivity extends RestWebAppActivity {
    @Override
    public BaseFragmentHost createMainFragment() {
        PriteNoContainerFragment fragment = new PriteNoContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public String getSubscriptionName() {
        return "PriteNoWebAppActivity";
    }
}
