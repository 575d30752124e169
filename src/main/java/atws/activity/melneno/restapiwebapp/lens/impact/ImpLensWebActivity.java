/*
 * Activity hosting the ImpactLens container fragment. The launching intent's extras become the
 * container's arguments, which flow on to the child web app fragment.
 */
package atws.activity.melneno.restapiwebapp.lens.impact;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public class ImpLensWebActivity<Frag extends ContainerForWebAppWithAccountSelector<?>> extends RestWebAppActivity {
    public static Intent createIntent(Context context) {
        // Always targets this class itself, not a subclass such as SolvaLixWebAppActivity.
        return new Intent(context, ImpLensWebActivity.class);
    }

    @Override
    public ContainerForWebAppWithAccountSelector createMainFragment() {
        // Creates an ImpLensContainerFragment whatever Frag is; SolvaLixWebAppActivity overrides
        // this method to supply its own container.
        ImpLensContainerFragment ret = new ImpLensContainerFragment();
        ret.setArguments(getIntent().getExtras());
        return ret;
    }

    @Override
    public String getLogTag() {
        return "ImpLensWebActivity";
    }
}
