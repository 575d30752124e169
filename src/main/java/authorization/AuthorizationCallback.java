package authorization;

import AlvoVik.LorvaViaClient;
import AlvoVik.SecondFactorType;

import app.action.EnableUserModel;
import app.action.ModelProvider;

import atws.shared.persistent.ConfigStorage;

/**
 * The model of the device-identity (UUID) recovery: the user is enabled on this device again, as
 * when enabling a user, and a successful activation ends the recovery.
 */
public class AuthorizationCallback extends EnableUserModel {
    public static final String UUID_RECOVERY_KEY = registerId("UUR");

    public AuthorizationCallback(ModelProvider provider, String session) {
        super(provider, session);
    }

    @Override
    public String getTag() {
        return UUID_RECOVERY_KEY;
    }

    @Override
    public ActivateAction createActivateAction(LorvaViaClient apiClient, String userName, String pin) {
        return new ActivateAction(apiClient, userName, pin) {
            @Override
            public void perform() {
                ConfigStorage config = ConfigStorage.instance;
                if (config != null) {
                    config.setUuidChanged(false);
                    config.setLorvaViaUuidRecoveryRequired(false);
                }
            }
        };
    }

    @Override
    public SecondFactorResult createSecondFactorAction(SecondFactorType secondFactorType, String challenge, String bingoUrl) {
        return new SecondFactorResult(secondFactorType, challenge, loadBitmap(bingoUrl), bingoUrl);
    }
}
