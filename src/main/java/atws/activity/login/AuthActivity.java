package atws.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.attrs.Client;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.auth.AuthLogic;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.OtpProcessor;

import control.Control;

/**
 * The second factor's code screen: it hosts AuthLogic for the code that the login waits for (the
 * login's pending processor): the code typed goes to the login (submitPasscode), a code that was
 * sent (SMS, voice, e-mail) can be asked again by the channel picked in the delivery choice.
 */
public class AuthActivity extends BaseActivity implements AuthLogic.AuthLogicHost {

    /** The delivery choice of a new code (AuthLogic.createDialog). */
    private static final int DELIVERY_DIALOG_ID = 143;

    private AuthLogic m_authLogic;
    private int m_challengeType;

    /**
     * A code sent by a channel the server names (SMS, voice, e-mail) is type 8, with its delivery
     * choice; another code (the authenticator app's) is type 7.
     */
    static int challengeType(AuthProcessor processor) {
        return processor instanceof OtpProcessor && ((OtpProcessor) processor).getTokenInfo().isRegionalOtp() ? 8 : 7;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.auth_activity);
        AuthProcessor processor = getAuthProcessor();
        if (AuthLogic.abortIfInvalid(processor, this)) {
            return;
        }
        m_challengeType = challengeType(processor);
        int[] hidden = m_challengeType == 8 ? new int[] {R.id.resendButton} : new int[] {R.id.resendButton, R.id.deliveryMethodButton};
        m_authLogic = new AuthLogic(this, savedInstanceState, hidden, new int[0], m_challengeType, true, false, this::onBackPressed);
        m_authLogic.setResendVisible(processor.getItems().size() > 1);
        m_authLogic.updateHint(m_challengeType, false);
        m_authLogic.initChallenge2();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onResumeSetup() {
        // the login went on (or ended) without this screen: it closes
        if (!AuthLogic.abortIfInvalid(getAuthProcessor(), this)) {
            super.onResumeSetup();
        }
    }

    /** The code typed was refused: the field is emptied and its hint says so. */
    public void onCodeRefused() {
        if (m_authLogic != null) {
            m_authLogic.m_codeInput.setText("");
            m_authLogic.updateHint(m_challengeType, true);
        }
    }

    /** Leaving the code screen ends the login. */
    @Override
    public void onBackPressed() {
        Client.getInstance2().getLoginSubscription().cancelLogin();
        AuthLogic.finishAuthActivity(false, this);
    }

    /**
     * AuthLogic's dialogs. The delivery choice that AuthLogic's constructor asks for (no channel
     * picked yet) comes before the host holds it, so it shows on Request new code only.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = m_authLogic != null ? m_authLogic.createDialog(id) : null;
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public void onSaveStateHook(Bundle outState) {
        if (m_authLogic != null) {
            m_authLogic.saveState(outState);
        }
    }

    // ===== AuthLogicHost =====

    @Override
    public int getFirstInputId() {
        return R.id.codeInput;
    }

    @Override
    public int getSecondInputId() {
        return R.id.secondCodeInput;
    }

    @Override
    public View getRootView2() {
        return getWindow().getDecorView();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    @Override
    public AuthProcessor getAuthProcessor() {
        return Client.getInstance2().getLoginSubscription().getAuthState();
    }

    /** Challenges with an image or a text go to their own screens; this one takes codes only. */
    @Override
    public int getBingoImageId() {
        return View.NO_ID;
    }

    @Override
    public int getChallengeLabelId() {
        return View.NO_ID;
    }

    /** A new code: the delivery choice. */
    @Override
    public void onAuthRetry() {
        showDialog(DELIVERY_DIALOG_ID);
    }

    @Override
    public void submitPasscode(String passcode) {
        Client.getInstance2().getLoginSubscription().submitPasscode(passcode);
    }

    @Override
    public void onChangeDevice() {
        Control.getInstance().changeDevice();
    }
}
