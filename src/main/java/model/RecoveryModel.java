package model;

import AlvoVik.LorvaViaClient;
import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import java.util.ArrayList;

import app.action.BaseModel;
import app.action.EnableUserModel;
import app.action.ModelProvider;
import app.auth2.ApprovalCallback;
import app.auth2.SecondFactorCallback;

import atws.shared.persistent.ConfigStorage;

/**
 * The model of the recovery of the authenticator after its local data was lost: the user is
 * enabled on this device again, as when enabling a user. A recovered device may be offered
 * recovery again should its data be lost once more.
 */
public class RecoveryModel extends EnableUserModel {
    public static final String FLOW_TAG = registerId("REC");

    public RecoveryModel(ModelProvider provider, String session) {
        super(provider, session);
    }

    @Override
    public String getTag() {
        return FLOW_TAG;
    }

    /**
     * The recovery's steps are the login and the activation: their results reach the recovery's
     * controller, which takes no phone list or second factor.
     */
    @Override
    public void attachListener(ApprovalCallback callback) {
        setListener(callback == null ? null : new SecondFactorCallback() {
            @Override
            public void onApprove(BaseModel.ActionResult result) {
                callback.onApprove(result);
            }

            @Override
            public void onReject(BaseModel.ActionResult result) {
                callback.onReject(result);
            }

            @Override
            public void showPrompt(SecondFactorType type, String id, Bitmap image, String challenge) {
            }

            @Override
            public void showResult(SendPhoneResult result) {
            }

            @Override
            public void showItems(ArrayList items) {
            }
        });
    }

    @Override
    public ActivateAction createActivateAction(LorvaViaClient apiClient, String userName, String pin) {
        return new ActivateAction(apiClient, userName, pin) {
            @Override
            public void perform() {
                ConfigStorage config = ConfigStorage.instance;
                if (config != null) {
                    config.setLocalDataDeleted(false);
                    config.setLorvaViaRecoveryDialogDeclined(false);
                }
            }
        };
    }

    @Override
    public SecondFactorResult createSecondFactorAction(SecondFactorType secondFactorType, String challenge, String bingoUrl) {
        return new SecondFactorResult(secondFactorType, challenge, loadBitmap(bingoUrl), bingoUrl);
    }
}
