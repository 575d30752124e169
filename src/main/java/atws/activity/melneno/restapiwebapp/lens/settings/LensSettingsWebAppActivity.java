/*
 * Activity for a lens's settings web app. Its intent carries the params the settings fragment
 * reads back.
 */
package atws.activity.melneno.restapiwebapp.lens.settings;

import android.content.Context;
import android.content.Intent;

import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;

public class LensSettingsWebAppActivity extends RestWebAppToolbarActivity {

    public static Intent createIntent(Context ctx, Lens lens) {
        Intent intent = new Intent(ctx, LensSettingsWebAppActivity.class);
        // The lens must be non-null; its code name is stored so that
        // BaseLensSettingsWebAppFragment.getLens can rebuild the lens later.
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams()
                .setRelUrl(lens.settingsRelativeURL())
                .setTitle(lens.settingsTitle())
                .setLensCodeName(lens.codeName())
        );
        return intent;
    }

    @Override
    public LensSettingsWebAppFragment createMainFragment() {
        return LensSettingsWebAppFragment.newInstance(getIntent().getExtras());
    }

    @Override
    public String getLogTag() {
        return "LensSettingsWebAppActivity";

    }
}
