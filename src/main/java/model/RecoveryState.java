package model;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;

import app.action.BaseModel;

import atws.lorvavia.LorvaViaStoreAccessor;
import atws.shared.persistent.ConfigStorage;

/**
 * Whether the authenticator needs recovering on this device: after the device's identity changed
 * (UUID recovery), or when users are recorded as activated here but the device key they were
 * activated with is gone (recovery). Recovery is offered once per run of the app.
 */
public final class RecoveryState {
    /**
     * Recovery may still be offered in this run of the app.
     */
    public static boolean canOfferRecovery = true;

    private RecoveryState() {
    }

    public static boolean isUuidRecoveryNeeded() {
        ConfigStorage config = ConfigStorage.instance;
        return config != null && config.isUuidChanged();
    }

    /**
     * Users are recorded but their device key is gone (or the debug setting simulates that), and
     * the loss was not dealt with yet.
     */
    public static boolean isRecoveryNeeded() {
        ConfigStorage config = ConfigStorage.instance;
        if (config == null || config.getBoolean("LOCAL_DATA_DELETED", false)) {
            return false;
        }
        if (config.isLorvaViaSimulateLegacyLorvaviaPresent()) {
            return true;
        }
        IPlatformAccessor platform = BaseModel.getContext().getAccessor();
        return LorvaViaClient.hasActivatedUsers(platform) && !new LorvaViaStoreAccessor(platform).isEnabled();
    }
}
