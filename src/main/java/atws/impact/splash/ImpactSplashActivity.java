/*
 * Splash screen activity that chooses its window background and theme from the running app type
 * and hosts ImpactSplashFragment as its content. The startup flow itself stays in
 * StartupActivity2; this class only supplies the fragment, theme, subscription name and
 * background.
 */
package atws.impact.splash;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.app.R;

import control.AppType;

import startup.StartupActivity2;

public final class ImpactSplashActivity extends StartupActivity2 {

    @Override
    public void onCreateContent(Bundle bundle) {
        super.onCreateContent(bundle);
        if (AppType.globalTrader()) {
            if (isIlFlavor()) {
                getBackgroundDrawable(R.drawable.gt_splashscreen);
            } else {
                // If the splash drawable can't be found, the catch falls back to the plain splash
                // background, so the window still gets a background.
                try {
                    getWindow().setBackgroundDrawableResource(R.drawable.gt_splashscreen);
                } catch (Resources.NotFoundException e) {
                    getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
                }
            }
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.impact_gradient);
        }
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public Fragment createFragment() {
        return new ImpactSplashFragment();
    }

    @Override
    public int getThemeResId() {
        // Each of two specific app types gets its own theme, and every other app falls through to
        // the dark default.
        if (AppType.currentApp() == AppType.HSBC) {
            return R.style.Theme_ImpactBase_Light_HSBC_Login;
        } else if (AppType.currentApp() == AppType.GLOBAL_TRADER) {
            return R.style.Theme_ImpactBase_Dark_GlobalTrader;
        } else {
            return R.style.Theme_ImpactBase_Dark_Impact;
        }
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactSplashActivity";
    }
}
