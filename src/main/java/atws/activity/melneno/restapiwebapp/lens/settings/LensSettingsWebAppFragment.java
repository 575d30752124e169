/*
 * Concrete lens settings fragment opened by LensSettingsWebAppActivity; the activity's intent
 * extras become its arguments.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import android.os.Bundle;

import app.solvalix.SolvaLixSettingsSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

import implens.ImpLensSettingsSubscription;
import lenssettings.LensSettingsSubscription;

public class LensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<LensSettingsSubscription> {
    /**
     * args must hold the web app params the settings fragment reads, since getLens and the title
     * depend on them.
     */
    public static LensSettingsWebAppFragment newInstance(Bundle args) {
        LensSettingsWebAppFragment ret = new LensSettingsWebAppFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public LensSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams rpcParams) {
        // Only FIN gets the SolvaLix settings subscription. Every other lens, including one that
        // does not resolve, gets the ImpactLens one.
        return getLens() == Lens.FIN ? new SolvaLixSettingsSubscription(key, rpcParams) : new ImpLensSettingsSubscription(key, rpcParams);
    }

    @Override
    public String getLogTag() {
        return "LensSettingsWebAppFragment";
    }
}
