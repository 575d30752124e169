package atws.activity.melneno.restapiwebapp.lens.fin;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;

/**
 * Activity hosting the SolvaLix container fragment
 */
public class SolvaLixWebAppActivity extends ImpLensWebActivity<SolvaLixContainerFragment> {
    public static Intent createIntent(Context context) {
        return new Intent(context, SolvaLixWebAppActivity.class);
    }

    @Override
    public SolvaLixContainerFragment createMainFragment() {
        // Intent extras become the container's arguments, which the container forwards to its
        // SolvaLix child fragment.
        SolvaLixContainerFragment ret = new SolvaLixContainerFragment();
        ret.setArguments(getIntent().getExtras());
        return ret;
    }
}
