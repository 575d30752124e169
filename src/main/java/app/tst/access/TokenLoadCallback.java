/*
 * Turns a token list and login display settings into UserCredentials and hands them to a subclass
 * through deliverResult on the UI thread. loadTokens picks the thread that builds the request: the
 * worker subsystem while the app is active, otherwise the caller's thread. postTokens builds the
 * credentials and then posts delivery to the UI thread. postRefresh delivers NULL_CREDENTIALS
 * instead.
 */
package app.tst.access;

import app.login.UserCredentials;

import androidx.fragment.app.FragmentActivity;

import atws.shared.app.WorkerSubsystem;
import atws.shared.util.BaseUIUtil;

import com.connection.auth2.LoadedTokenDataList;

import timing.AppState;

/**
 * Wrapper class for login callback with additional data.
 */
public abstract class TokenLoadCallback {
    public final LoadedTokenDataList tokenList;
    public final FragmentActivity activity;
    public boolean refreshing;
    public String title;
    public String subtitle;
    public boolean silent;

    public TokenLoadCallback(LoadedTokenDataList tokens, FragmentActivity fragmentActivity) {
        // A null list becomes an empty one, so this constructor never leaves tokenList null.
        tokenList = tokens == null ? new LoadedTokenDataList() : tokens;
        activity = fragmentActivity;
    }
    public TokenLoadCallback(TokenLoadCallback other) {
        tokenList = other.getTokens();
        activity = other.getActivity();
        silent = other.silent;
        title = other.title;
        subtitle = other.subtitle;
    }

    public final void postTokens(LoadedTokenDataList list) {
        UserCredentials userCredentials = createRequest(list);
        // The credentials are built before the UI post, so they capture title, subtitle, silent
        // and refreshing as they are at posting time.
        BaseUIUtil.runOnUiThread(() -> TokenLoadCallback.this.handleRequest(userCredentials));
    }

    public void postRefresh() {
        BaseUIUtil.runOnUiThread(() -> TokenLoadCallback.this.handleEmpty());
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public final UserCredentials createRequest(LoadedTokenDataList list) {
        LoadedTokenDataList tcl = new LoadedTokenDataList(list);
        // title and subtitle hold text encrypted by setTitle and setSubtitle, so they are
        // decrypted here for the request.
        return new UserCredentials(UserCredentials.decryptLogin(title), UserCredentials.decryptLogin(subtitle), tcl, silent, refreshing);
    }

    public final void handleRequest(UserCredentials userCredentials) {
        deliverResult(userCredentials);
    }

    public final void handleEmpty() {
        deliverResult(UserCredentials.NULL_CREDENTIALS);
    }

    public abstract void deliverResult(UserCredentials userCredentials);

    public final void postTokensOnUi(LoadedTokenDataList list) {
        postTokens(list);
    }

    public void setTitle(String text) {
        title = UserCredentials.encryptLogin(text);
    }

    public void setSubtitle(String text) {
        subtitle = UserCredentials.encryptLogin(text);
    }

    public void loadTokens(LoadedTokenDataList list) {
        WorkerSubsystem workerSubsystem = WorkerSubsystem.getInstance();
        // If no worker subsystem exists, the request is built on the caller's thread, even while
        // the app is active.
        if (AppState.isAppActive() && workerSubsystem != null) {
            workerSubsystem.post(() -> postTokensOnUi(list));
        } else {
            postTokens(list);
        }
    }

    public void setSilent(boolean isSilent) {
        this.silent = isSilent;
    }

    public LoadedTokenDataList getTokens() {
        return tokenList;
    }

}
