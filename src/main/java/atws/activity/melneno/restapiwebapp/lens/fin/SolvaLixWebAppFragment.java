/*
 * Reuses the ImpactLens fragment behaviour for SolvaLix, swapping in a SolvaLixWebAppSubscription
 * and an app-type-dependent title.
 */
package atws.activity.melneno.restapiwebapp.lens.fin;

import android.os.Bundle;

import app.solvalix.SolvaLixWebAppSubscription;
import resources.StringResources;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.AppType;
import control.Control;

/**
 * Fragment for the SolvaLix App
 */
public class SolvaLixWebAppFragment extends ImpLensWebAppFragment<SolvaLixWebAppSubscription> {
    /**
     * The bundle given here is the container's arguments, which in turn come from the hosting
     * activity's intent extras.
     */
    public static SolvaLixWebAppFragment newInstance2(Bundle args) {
        SolvaLixWebAppFragment ret = new SolvaLixWebAppFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public String getTitle() {
        // Empty title in the impact app type; otherwise the SolvaLix string resource.
        return AppType.impact() ? "" : StringResources.getString(R.string.FIN_LENS);
    }

    @Override
    public SolvaLixWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams rpcParams) {
        // The subscription is bound to whichever account is selected at the moment it is created,
        // not to later selections.
        return new SolvaLixWebAppSubscription(key, rpcParams, Control.getInstance().getSelectedAccount());
    }

    @Override
    public String getLogTag() {
        return "SolvaLixWebAppFragment";
    }
}
