/*
 * Fetches contact HTML for a request string through the client as a named background action.
 * execute registers a handler: on success it stores the HTML and calls finish, and the notify task
 * from createNotifyTask passes contactHtml to the callback; on failure it posts the error message
 * to the UI thread. startContactAction builds the action with the default API and sets
 * contactRequest before start, because execute reads it.
 */
package atws.shared.activity.base;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import activation.HelpCallback;

import app.action.BaseModel;
import app.locale.LanguageManager;

import atws.lorvavia.LorvaViaCallbackErrorInfo;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;

import timing.NamedTask;

import utils.Logger;
import utils.StringCallback;

import core.ObservableString;

public class GetContactAction extends BaseModel.BaseAction {
    public final StringCallback callback;
    public ObservableString contactRequest;
    public String contactHtml;

    /**
     * When true, execute skips the client, sleeps one second and reports a web server error
     * instead.
     */
    public static boolean simulateFailure = false;

    public GetContactAction(LorvaViaClient alvoVik, StringCallback callback) {
        super("GetContact", alvoVik);
        this.callback = callback;
    }

    @Override
    public final NamedTask createNotifyTask() {
        return new NamedTask("GetContact notify") {
            @Override
            public void run() {
                callback.onResult(contactHtml);
            }
        };
    }

    @Override
    public void execute(LorvaViaClient lorvaViaClient) {
        Logger.logWithFlag("GetContactUsHTMLAction started", true);

        HelpCallback getContactHtmlHandler = new HelpCallback() {

            @Override
            public void onSuccess(String html) {
                Logger.logDebug("***getContactUsHtml() success with successHTML() callback***");
                // Stored before finish, so the notify task reads it.
                contactHtml = html;
                finish();
            }

            @Override
            public void onFail(final KeyCallbackError errorCode) {
                Logger.logDebug("***getContactUsHtml() fail with fail() callback***");

                BaseTwsPlatform.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failure does not call finish, so only this error callback runs, on the
                        // UI thread.
                        callback.onError2(new LorvaViaCallbackErrorInfo(errorCode).getMessage());
                    }
                });
            }
        };

        if (!simulateFailure) {
            // The request value and the app locale's language go to the client, with the handler
            // receiving the result.
            lorvaViaClient.updateKeyPair(false, contactRequest.getValue(), LanguageManager.getAppLocale().getLanguage(), getContactHtmlHandler);
        } else {
            BaseUIUtil.sleepMillis(1000);
            getContactHtmlHandler.onFail(KeyCallbackError.SE_WEB_SERVER_ERROR);
        }
    }

    public static void startContactAction(ObservableString contactRequest, StringCallback callback) {
        GetContactAction action = new GetContactAction(BaseModel.createDefaultApi(), callback);
        // Must be set before start, since execute reads its value.
        action.contactRequest = contactRequest;
        action.start();
    }
}
