package ibkeyplatform;

import android.content.Context;
import android.content.Intent;

import app.action.BaseModel;

import lorvavia.platform.LorvaViaAuthRegistry;

/**
 * Intents into the authenticator's screens.
 */
public final class LorvaViaIntents {
    private LorvaViaIntents() {
    }

    /**
     * The challenge screen when a user is activated on this device, else null.
     */
    public static Intent requestOrderHistoryIntent(Context context) {
        return BaseModel.isSupported() ? LorvaViaAuthRegistry.newAuthIntent(context) : null;
    }
}
