/*
 * Activity hosting the SolvaLix container: createIntent builds a plain launch intent, and the
 * container fragment is created with the launching intent's extras as its arguments.
 */
package atws.impact.solvalix;

import android.content.Context;
import android.content.Intent;

import atws.impact.lens.imp.ImpactImpLensWebAppActivity;

public class ImpactSolvaLixWebAppActivity extends ImpactImpLensWebAppActivity<ImpactSolvaLixContainerFragment> {
    public static Intent createIntent(Context ctx) {
        // The intent carries no extras, so a launch through it gives the container null arguments.
        return new Intent(ctx, ImpactSolvaLixWebAppActivity.class);
    }

    @Override
    public ImpactSolvaLixContainerFragment createMainFragment() {
        ImpactSolvaLixContainerFragment f = new ImpactSolvaLixContainerFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }
}
