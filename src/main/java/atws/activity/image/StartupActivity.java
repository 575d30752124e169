/*
 * Startup screen activity that keeps StartupActivity2's content setup, then loads the load-screen
 * drawable as background, hosts a StartupFragment, applies the login theme and reports
 * "StartupActivity" as its subscription name.
 */
package atws.activity.image;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.app.R;

import startup.StartupActivity2;

public class StartupActivity extends StartupActivity2
{

    @Override
    public void onCreateContent(Bundle savedInstanceState)
    {
        super.onCreateContent(savedInstanceState);
        getBackgroundDrawable(R.drawable.loadscreen);
    }

    @Override
    public Fragment createFragment()
    {
        return new StartupFragment();
    }

    @Override
    public int getThemeResId()
    {
        return R.style.Theme_IBKR_Login;
    }

    @Override
    public String getSubscriptionName()
    {
        return "StartupActivity";
    }
}
