/*
 * Drives the landing fragment without a model: createModel returns null, and the update and detach
 * hooks do nothing. The constructor supplies the fragment arguments, attachFragment sets this
 * controller as the fragment's listener, and the three panel callbacks become login subscription
 * calls or a migration start. A back press the base class doesn't handle cancels login and ends
 * auth.
 */
package atws.activity.lorvavia.landing;

import app.attrs.Client;

import control.Control;

import app.nav.AppFacade;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.shared.app.BaseClient;
import atws.shared.auth.AuthLogic;
import atws.shared.persistent.ConfigStorage;

import app.action.BaseModel;

import app.lorvavia2.LorvaViaFragmentSetup;

public class LorvaViaLandingController extends LorvaViaFragmentSetup implements LorvaViaLandingFragment.LorvaViaLandingListener {

    public LorvaViaLandingController(Bundle savedInstanceState, LorvaViaHostFragment ownerFragment, int modelState) {
        // The read-only panel flag is fixed here from canBypassTwoFactor, so the fragment offers
        // read-only only when bypass is possible.
        super(savedInstanceState, ownerFragment, modelState, LorvaViaLandingFragment.createArguments(BaseClient.getInstance().canBypassTwoFactor()));
    }

    public static final String tag = BaseModel.registerId("LND");

    @Override
    public String getPageTitle() {
        return tag;
    }

    @Override
    public BaseModel createModel() {
        return null;
    }

    @Override
    public void detachView() {
    }

    @Override
    public LorvaViaLandingFragment createFragment() {
        return new LorvaViaLandingFragment();
    }

    @Override
    public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
        // createFragment only ever creates LorvaViaLandingFragment instances.
        attachFragment((LorvaViaLandingFragment) fragment, savedInstanceState);
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed() {
        LorvaViaFragmentController.BackPressedResult result = super.onBackPressed();
        // Only an unhandled back cancels the pending login and ends auth with false, and it is
        // then reported as HANDLED_AND_BACK.
        if (!result.m_handled) {
            Client.getInstance2().getLoginSubscription().cancelLogin();
            AuthLogic.finishAuth(false);
            result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return result;
    }

    @Override
    public void updateFromModel() {

    }

    /**
     * Base setup runs first, then the listener is set. Until then the fragment's click handlers do
     * nothing, because its controller is null.
     */
    public void attachFragment(LorvaViaLandingFragment fragment, Bundle args) {
        super.onFragmentCreated(fragment, args);
        fragment.setController(this);
    }

    @Override
    public void onReadOnly() {
        // The read-only role flag is set before read-only login starts.
        Control.getInstance().roleFlag.setReadOnly(true);
        Client.getInstance2().getLoginSubscription().startReadOnly();
    }

    @Override
    public void onTwoFactor() {
        // Read-only chart access is cleared before two-factor login starts.
        ConfigStorage.ChartPreferencesHolder.setReadOnlyAccess(false);
        Client.getInstance2().getLoginSubscription().startTwoFactor();
    }

    @Override
    public void onMigrate() {
        AppFacade.getOptionsIntents().startMigration(hostActivity(), true);
    }
}
