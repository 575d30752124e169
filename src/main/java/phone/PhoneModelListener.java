package phone;

import app.action.BaseModel;

/**
 * Receives the results of the challenge model's actions; each may be null when nothing is pending.
 */
public interface PhoneModelListener {
    void onChallengeResult(ChallengeModel.ChallengeResult result);

    void onStartSeamlessResult(PhoneModel.SeamlessResult result);

    void onFinishSeamless(BaseModel.ActionResult result);
}
