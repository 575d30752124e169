/*
 * Opens a lens's settings web app. createIntent packs the lens's relative settings URL, title and
 * code name into WebAppParams under one extra key, and createMainFragment hands all the intent
 * extras to the settings fragment.
 */
package atws.impact.lens;

import android.content.Context;
import android.content.Intent;

import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;

public class ImpactLensSettingsWebAppActivity extends RestWebAppToolbarActivity {

    public static Intent createIntent(Context context, Lens lens) {
        Intent intent = new Intent(context, ImpactLensSettingsWebAppActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().setRelUrl(lens.settingsRelativeURL()).setTitle(lens.settingsTitle()).setLensCodeName(lens.codeName()));
        return intent;
    }

    @Override
    public ImpactLensSettingsWebAppFragment createMainFragment() {
        return ImpactLensSettingsWebAppFragment.newInstance(getIntent().getExtras());
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactLensSettingsWebAppActivity";
    }
}
