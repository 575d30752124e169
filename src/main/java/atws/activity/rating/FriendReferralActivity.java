/*
 * Hosts a referral-sharing fragment, fetches a referral code for the account held by
 * StartupIntentHolder, and hands the code out by SMS, e-mail, system chooser, clipboard or an
 * on-screen link. The fragment reports the chosen share action through onShareAction. The activity
 * keeps it in shareAction and requests the code when none is cached. The request callback posts
 * the result back to the UI thread, where shareReferralCode dispatches on shareAction and resets
 * it to 0. shareAction and referralCode are kept in the saved-state bundle, onStart resumes any
 * pending action, and extras written by putShareExtras choose the message resources and whether
 * the code is fetched as soon as the screen starts.
 */
package atws.activity.rating;

import resources.StringResources;

import account.Account;
import account.AllocationDataHolder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.text.MessageFormat;

import app.launcher.StartupIntentHolder;

import org.json.JSONException;

import app.referral.ReferralCodeRequest;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.StringCallback;

public abstract class FriendReferralActivity extends FragmentHostActivity implements FriendReferralFragment.ShareListener {

    /**
     * True only after a fresh creation with no saved state; onResumeSetup clears it on its first
     * run, so the telemetry event or warning happens at most once per fresh creation.
     */
    public boolean telemetryPending;
    public boolean telemetryEnabled;
    /**
     * Cached code, set only when the REQUEST_CODE_ON_START extra is true (see receiveCode) or
     * restored from saved state; null means a new request is needed.
     */
    public String referralCode;
    public ReferralCodeRequest referralRequest;
    /**
     * 0 means no share in progress; any other value makes onShareAction ignore new clicks until
     * shareReferralCode or showReferralError sets it back to 0.
     */
    public int shareAction = 0;
    /**
     * Null when no installed app can handle the matching smsto:/mailto: intent.
     */
    public Intent smsIntent;
    public Intent mailIntent;

    public abstract FriendReferralFragment newFragment(int menuCaps);

    /**
     * Writes the extras read later by onCreateContent, onStart, receiveCode, onShareAction and
     * shareReferralCode; the three ids are string resource ids and must be valid, since
     * shareReferralCode reads them with no fallback. Returns the same intent for chaining.
     */
    public static Intent putShareExtras(Intent intent, boolean telemetryEnabled, int messageSubjectResId, int messageContentResId, int emailContentResId, boolean requestCodeOnStart) {
        intent.putExtra("atws.activity.rating.TELEMETRY", telemetryEnabled);
        intent.putExtra("atws.activity.rating.SHARE_MESSAGE_SUBJECT_ID", messageSubjectResId);
        intent.putExtra("atws.activity.rating.SHARE_MESSAGE_CONTENT_ID", messageContentResId);
        intent.putExtra("atws.activity.rating.SHARE_EMAIL_CONTENT_ID", emailContentResId);
        intent.putExtra("atws.activity.rating.REQUEST_CODE_ON_START", requestCodeOnStart);
        return intent;
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);
        // The main fragment must be a FriendReferralFragment; registering the listener here is
        // what routes its share clicks to onShareAction.
        FriendReferralFragment referralFragment = (FriendReferralFragment) getMainFragment();
        referralFragment.setListener(this);
    }

    @Override
    public void onCreateContent(Bundle state) {
        telemetryEnabled = getIntent().getBooleanExtra("atws.activity.rating.TELEMETRY", false);
        // Each intent is kept only if resolveActivity finds a handler; a null intent later drops
        // its flag in createMainFragment.
        smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        if (smsIntent.resolveActivity(getPackageManager()) == null) {
            smsIntent = null;
        }
        mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (mailIntent.resolveActivity(getPackageManager()) == null) {
            mailIntent = null;
        }
        super.onCreateContent(state);
        // After recreation the telemetry event is not resent, and a pending action and cached code
        // are restored for onStart to resume.
        if (state != null) {
            telemetryPending = false;
            shareAction = state.getInt("FriendReferralActivity.shareAction");
            referralCode = state.getString("FriendReferralActivity.referralCode");
        } else {
            telemetryPending = true;
        }
    }

    public final void shareByEmail(String emailText, String subject) {
        // mailIntent is reused, so these extras overwrite any values from an earlier share.
        mailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(mailIntent);
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    public final void shareBySms(String text) {
        smsIntent.putExtra("sms_body", text);
        startActivity(smsIntent);
    }

    public final void copyReferralLink(String referralLink) {
        BaseUIUtil.copyToClipboard(this, referralLink, StringResources.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER));
        Toast.makeText(this, R.string.FRIEND_REFERRAL_SHARE_COPIED, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final FriendReferralFragment createMainFragment() {
        // Base flags plus one flag for each available share intent
        int menuCaps = 12;
        if (smsIntent != null) {
            menuCaps |= 1;
        }
        if (mailIntent != null) {
            menuCaps |= 2;
        }
        return newFragment(menuCaps);
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        if (telemetryPending) {
            telemetryPending = false;
            Account account = AllocationDataHolder.getMasterAccount();
            // The event is sent only when a master account exists and the telemetry extra is true;
            // otherwise only a warning is logged.
            if (account != null && telemetryEnabled) {
                Control control = Control.getInstance();
                control.getParametersSink().sendEvent("20220523", account.getAccountId());
            } else {
                getLogger().warning("Friend Referral is opened first time, but master account is null or telemetry is disabled.");
            }
        }
    }

    public final void shareReferralCode(String code) {
        getLogger().log("Referral Code is shared with shareAction = " + shareAction, true);
        Bundle bundle = getIntent().getExtras();
        String referralLink = String.format("https://broker.example/referral/%s", code);
        // The content resources are MessageFormat patterns whose {0} is replaced by the referral
        // link.
        String shareMessageContent = MessageFormat.format(StringResources.getString(bundle.getInt("atws.activity.rating.SHARE_MESSAGE_CONTENT_ID"), "${mobileTws}"), referralLink);
        String shareEmailContent = MessageFormat.format(StringResources.getString(bundle.getInt("atws.activity.rating.SHARE_EMAIL_CONTENT_ID"), "${mobileTws}"), referralLink);
        String shareMessageSubject = StringResources.getString(bundle.getInt("atws.activity.rating.SHARE_MESSAGE_SUBJECT_ID"), "${mobileTws}");
        // Share action flags: 1 message, 2 e-mail, 4 copy, 8 chooser, 16 show link
        switch (shareAction) {
            case 1:
                shareBySms(shareMessageContent);
                break;
            case 2:
                shareByEmail(shareEmailContent, shareMessageSubject);
                break;
            case 8:
                shareByChooser(shareMessageContent, shareMessageSubject);
                break;
            case 4:
                copyReferralLink(referralLink);
                break;
            case 16:
                showReferralLink(code);
                break;
            default:
                getLogger().warning("Refer a Fiend - Unknown share action (" + shareAction + ") arrived to execute sharing Referral Code.");
                break;
        }
        // Resetting to 0 re-enables onShareAction, and clearing the progress state ends the
        // loading indicator for every branch.
        shareAction = 0;
        FriendReferralFragment fragment = findActiveFragment();
        if (fragment != null) {
            fragment.setProgressState(FriendReferralFragment.ProgressIndicator.State.NONE);
        }
    }

    public final void shareByChooser(String shareMessageContent, String shareMessageSubject) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessageContent);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareMessageSubject);
        startActivity(Intent.createChooser(shareIntent, StringResources.getString(R.string.FRIEND_REFERRAL_SHARE_HEADER)));
    }

    /**
     * If no active fragment exists, nothing is shown and the progress state is left unchanged.
     */
    public final void showReferralLink(String code) {
        FriendReferralFragment fragment = findActiveFragment();
        if (fragment != null) {
            String text = String.format("https://broker.example/referral/%s", code);
            fragment.showActionLink(text);
            fragment.setProgressState(FriendReferralFragment.ProgressIndicator.State.NONE);
        }
    }

    @Override
    public void onSaveStateHook(Bundle outState) {
        super.onSaveStateHook(outState);
        // Saved so onStart can resume a share that was pending when the activity was recreated.
        outState.putInt("FriendReferralActivity.shareAction", shareAction);
        outState.putString("FriendReferralActivity.referralCode", referralCode);
    }

    public FriendReferralFragment findActiveFragment() {
        FriendReferralFragment fragment = (FriendReferralFragment) getMainFragment();
        // Returns null when the activity is destroyed or the fragment is missing or detached, so
        // callers skip UI updates instead of touching a dead view.
        if (isDestroyed() || fragment == null || fragment.isDetached()) {
            fragment = null;
        }
        return fragment;
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With REQUEST_CODE_ON_START and no pending action, a cached code is shown directly;
        // otherwise action 16 is queued. Trace: fresh start, code null → shareAction 16 → request
        // → receiveCode caches the code → shareReferralCode shows the link and resets to 0.
        if (getIntent().getBooleanExtra("atws.activity.rating.REQUEST_CODE_ON_START", false) && shareAction == 0) {
            if (referralCode != null) {
                showReferralLink(referralCode);
            } else {
                shareAction = 16;
            }
        }
        // Any pending action, including one restored from saved state, either fetches the code
        // first or is shared at once.
        if (shareAction != 0) {
            if (referralCode == null) {
                requestReferralCode();
            } else {
                shareReferralCode(referralCode);
            }
        }
    }

    public final void showReferralError() {
        shareAction = 0;
        FriendReferralFragment fragment = findActiveFragment();
        if (fragment != null) {
            fragment.setProgressState(FriendReferralFragment.ProgressIndicator.State.ERROR);
        }
    }

    public final void requestReferralCode() {
        StartupIntentHolder startupIntentHolder = new StartupIntentHolder(this);
        // Without a startup intent the feature is treated as unavailable and the error state is
        // shown.
        if (startupIntentHolder.hasIntent()) {
            FriendReferralFragment fragment = findActiveFragment();
            if (fragment != null) {
                fragment.setProgressState(FriendReferralFragment.ProgressIndicator.State.LOADING);
            }
            try {
                // The callback posts both outcomes with runOnUiThread before touching the activity
                // or fragment; the request is kept in referralRequest so onStop can unregister it.
                referralRequest = new ReferralCodeRequest(startupIntentHolder.getAllocation().getAccountId(), new StringCallback() {
                    @Override
                    public void onResult(Object result) {
                        receiveCode((String) result);
                    }

                    @Override
                    public void onError(String error) {
                        getLogger().warning("Friend Referral Code request failed. Reason = " + error);
                        runOnUiThread(this::applyError);
                    }

                    public void receiveCode(String code) {
                        if (getIntent().getBooleanExtra("atws.activity.rating.REQUEST_CODE_ON_START", false)) {
                            storeReferralCode(FriendReferralActivity.this, code);
                        }
                        runOnUiThread(() -> applyCode(code));
                    }

                    public final void applyCode(String code) {
                        handleReferralCodeReceived(FriendReferralActivity.this, code);
                    }

                    public final void applyError() {
                        handleReferralError(FriendReferralActivity.this);
                    }
                });
                getLogger().log("Referral Code is requested with shareAction = " + shareAction, true);
                RestWebAppSsoParamsMgr.requestParams(this, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, referralRequest);
            } catch (JSONException e) {
                getLogger().err("Referral Code is requested with shareAction = " + shareAction + ", feature is allowed and master is " + startupIntentHolder.getAllocation(), e);
                showReferralError();
            }
        } else {
            getLogger().warning("Referral Code is requested with shareAction = " + shareAction + ", but this feature is not allowed and master is " + startupIntentHolder.getAllocation());
            showReferralError();
        }
    }

    public static void storeReferralCode(FriendReferralActivity activity, String code) {
        activity.referralCode = code;
    }

    public final void shareStoredReferralCode() {
        shareReferralCode(referralCode);
    }

    public static void handleReferralCodeReceived(FriendReferralActivity activity, String code) {
        activity.shareReferralCode(code);
    }

    public static void handleReferralError(FriendReferralActivity activity) {
        activity.showReferralError();
    }

    @Override
    public void onShareAction(int shareAction) {
        if (this.shareAction == 0) {
            this.shareAction = shareAction;
            // A new request is made on every click unless a code is already cached, which only
            // happens when REQUEST_CODE_ON_START is true.
            if (getIntent().getBooleanExtra("atws.activity.rating.REQUEST_CODE_ON_START", false) && referralCode != null) {
                runOnUiThread(this::shareStoredReferralCode);
            } else {
                requestReferralCode();
            }
        }
    }

    @Override
    public void onStop() {
        if (referralRequest != null) {
            // Unregistering the request on stop stops its callback; if shareAction is still
            // non-zero, onStart requests the code again.
            referralRequest.unregister();
        }
        super.onStop();
    }

}
