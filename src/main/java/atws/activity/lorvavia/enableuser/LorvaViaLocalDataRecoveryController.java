/*
 * Recovery flow for the case where local data was deleted: the start screen shows that message,
 * the presenter is the RecoveryModel, and a fallback request starts the recovery activity.
 * Dismissing or backing out sets the local-data-deleted flag in ConfigStorage.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import model.RecoveryModel;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;

public class LorvaViaLocalDataRecoveryController extends RecoveryEnableUserController implements LorvaViaEnableUserInfoFragment.InfoListener {

  public LorvaViaLocalDataRecoveryController(final Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int containerId, Bundle arguments) {
    super(savedInstanceState, hostFragment, containerId, arguments);
  }

  @Override
  public LorvaViaStartRecoveryFragment createStartFragment() {
    return LorvaViaStartRecoveryFragment.createWithMessage(R.string.LORVAVIA_RECOVERY_LOCAL_DATA_DELETED);
  }

  @Override
  public RecoveryModel getPresenter() {
    return getModelProvider().getRecoveryModel(getModelKey());
  }

  @Override
  public String getFlowTag() {
    return RecoveryModel.FLOW_TAG;
  }

  @Override
  public void onFallbackRequested(boolean firstUser) {
    LorvaViaRecoveryActivity.start(getHostFragment().requireContext(), firstUser);
  }

  @Override
  public void onDismiss() {
    // The flag is set before the base dismiss runs.
    ConfigStorage.instance.setLocalDataDeleted(true);
    super.onDismiss();
  }

  @Override
  public LorvaViaFragmentController.BackPressedResult onBackPressed() {
    LorvaViaFragmentController.BackPressedResult result = super.onBackPressed();
    if (!result.m_handled) {
      // If super leaves back unhandled, the flag is set and HANDLED_AND_BACK is returned so the
      // host still goes back.
      ConfigStorage.instance.setLocalDataDeleted(true);
      result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
    }
    return result;
  }
}
