package atws.activity.lorvavia.enableuser.sessionid;

import android.net.Uri;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.melneto.LorvaViaEnableUserController;

import app.session.SessionActivation;

/**
 * Fragment arguments go unchanged to LorvaViaEnableUserController. Starter bundles are built only by
 * that controller's factory methods, so its argument format stays in one place.
 */
public class LorvaViaSIdEnableUserHostFragment extends LorvaViaHostFragment<LorvaViaEnableUserController, SessionActivation> {

    @Override
    public LorvaViaEnableUserController createController(Bundle savedInstanceState, int modelState) {
        return new LorvaViaEnableUserController(savedInstanceState, this, modelState, getArguments());
    }

    public static Bundle argumentsFromUri(Uri uri) {
        return LorvaViaEnableUserController.createStarterArgsFromUri(uri);
    }

    public static Bundle argumentsFromSessionId(String token) {
        return LorvaViaEnableUserController.createStarterArgs(token);
    }

    @Override
    public String loggerName() {
        return "LorvaViaSIdEnableUserHostFragment";
    }
}
