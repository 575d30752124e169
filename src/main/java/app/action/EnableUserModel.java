/*
 * Drives the device-enable and activation flow against the LorvaViaClient. Entry points such as
 * loginUser, chooseSecondFactor, sendSecondFactor, sendSms and activate each start an inner
 * action, and that action calls the client with a callback. The callbacks store their outcome in
 * one of five AtomicReference slots, then either finish the action or post a NamedTask to the
 * model. The notify methods later drain those slots into the attached SecondFactorCallback, and a
 * slot keeps its result while no listener is attached. The smsCode value, set through
 * setSessionToken, decides whether activation takes the primary or the secondary path.
 */
package app.action;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;
import AlvoVik.SecondFactorType;

import activation.PhoneNumberEntry;
import activation.CellPhoneCallback;
import activation.SecondFactorResponseCallback;
import activation.ActivationStartCallback;
import activation.ActivationCallback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.auth.AuthToken;

import com.ib.lorvavia.model.enableuser.PhoneNumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.auth2.ApprovalCallback;
import app.auth2.SecondFactorCallback;

import timing.NamedTask;

import util.AppSettings;
import core.ObservableString;

public abstract class EnableUserModel extends CallbackModel {
    /**
     * The id comes from BaseModel.registerId("EU") when the class initialises, and getTag returns
     * it. FLOW_TAG copies the value at that moment, so a later reassignment of region does not
     * reach FLOW_TAG.
     */
    public static String region = BaseModel.registerId("EU");
    public static final String FLOW_TAG = region;
    /**
     * Each slot holds at most one pending outcome: callbacks set it, and the matching notify
     * method takes it with getAndSet(null), so a result reaches the listener once; a newer result
     * overwrites one that was not yet read.
     */
    public final AtomicReference loginResult = new AtomicReference();
    public final AtomicReference secondFactorResult = new AtomicReference();
    public final AtomicReference multipleFactorsResult = new AtomicReference();
    public final AtomicReference sendPhoneResult = new AtomicReference();
    public final AtomicReference activateResult = new AtomicReference();
    /**
     * Receives every notification; while it is null, the notify methods leave results in their
     * slots and only write a log line.
     */
    public SecondFactorCallback listener;
    /**
     * Starts empty and is replaced as a whole by notifyLoginResult with PhoneNumber objects built
     * from a login result's users list.
     */
    public List phoneNumbers = new ArrayList();
    /**
     * Holds the SMS activation code, which is also exposed as the session token; when it is null,
     * ActivateAction uses the primary activation call.
     */
    public ObservableString smsCode = new ObservableString();

    public EnableUserModel(ModelProvider modelProvider, String session) {
        super(modelProvider, session);
    }

    /**
     * These static accessors and runNotify helpers let the inner actions and the anonymous tasks
     * reach the slots and notify methods through an explicit model reference.
     */
    public static AtomicReference getActivateResult(EnableUserModel model) {
        return model.activateResult;
    }

    public static AtomicReference getLoginResult(EnableUserModel model) {
        return model.loginResult;
    }

    public static AtomicReference getSendPhoneResult(EnableUserModel model) {
        return model.sendPhoneResult;
    }

    public static AtomicReference getMultipleFactorsResult(EnableUserModel model) {
        return model.multipleFactorsResult;
    }

    public static AtomicReference getSecondFactorResult(EnableUserModel model) {
        return model.secondFactorResult;
    }

    public static ObservableString getSmsCode(EnableUserModel model) {
        return model.smsCode;
    }

    public static void runNotifyActivate(EnableUserModel model) {
        model.notifyActivateResult();
    }

    public static void runNotifyMultipleFactors(EnableUserModel model) {
        model.notifyMultipleFactorsResult();
    }

    public static void runNotifySecondFactor(EnableUserModel model) {
        model.notifySecondFactorResult();
    }

    public static void runNotifySendPhone(EnableUserModel model) {
        model.notifySendPhoneResult();
    }

    public static void runNotifyLogin(EnableUserModel model) {
        model.notifyLoginResult();
    }

    /**
     * Base for actions whose client call reports through ActivationStartCallback. LoginUserAction
     * and SecondFactorChosenAction share this callback, so a chosen factor can lead to another
     * prompt, another choice list, a final user list or an error.
     */
    public abstract class ActivationStartAction extends BaseModel.BaseAction {
        public ActivationStartAction(String actionName, LorvaViaClient apiClient) {
            super(actionName, apiClient);
        }

        /**
         * Builds a fresh callback on each call. Terminal outcomes (error, no second factor) store
         * a UsersResult in loginResult and call finish. Prompt outcomes store a SecondFactorResult
         * or a factor list and post a notify task without calling finish.
         */
        public ActivationStartCallback createActivationStartCallback() {
            return new ActivationStartCallback() {
                @Override
                public void onError(KeyCallbackError error) {
                    EnableUserModel.this.logger.warn("activationStart fail: " + error);
                    EnableUserModel.this.loginResult.set(new UsersResult(error));
                    ActivationStartAction.this.finish();
                }

                @Override
                public void onSecondFactorBingo(boolean isRequired, String challenge, String url) {
                    EnableUserModel.this.logger.log("activationStart.onSecondFactorBingo() hasDynamicAuthenticator=" + isRequired + "; challenge=" + challenge + "; bingoUrl=" + url, true);
                    // The bingo case goes through the abstract createSecondFactorAction, so the
                    // subclass builds that result. Every other prompt case builds a
                    // SecondFactorResult directly, with no bitmap and no url.
                    EnableUserModel.this.secondFactorResult.set(EnableUserModel.this.createSecondFactorAction(SecondFactorType.BINGO, challenge, url));
                    postNotify("_bingo");
                }

                @Override
                public void onSecondFactorSMS(boolean isRequired) {
                    EnableUserModel.this.logger.log("activationStart.onSecondFactorSMS() hasDynamicAuthenticator=" + isRequired, true);
                    EnableUserModel.this.secondFactorResult.set(new SecondFactorResult(SecondFactorType.SMS));
                    postNotify("_sms");
                }

                @Override
                public void onSecondFactorTOTP(boolean isRequired) {
                    EnableUserModel.this.logger.log("activationStart.onSecondFactorTOTP() hasDynamicAuthenticator=" + isRequired, true);
                    EnableUserModel.this.secondFactorResult.set(new SecondFactorResult(SecondFactorType.TOTP));
                    postNotify("_totp");
                }

                @Override
                public void onSecondFactorSWCR(boolean isRequired, String challenge, SecondFactorType type) {
                    EnableUserModel.this.logger.log("activationStart.onSecondFactorSWCR() hasDynamicAuthenticator=" + isRequired + "; challenge=" + challenge + "; secondFactorType=" + type, true);
                    // SWCR is the only prompt case whose type arrives from the client instead of
                    // being fixed here; the challenge is kept for the prompt.
                    EnableUserModel.this.secondFactorResult.set(new SecondFactorResult(type, challenge));
                    postNotify("_swcr");
                }

                @Override
                public void onSecondFactorSWTK(boolean isRequired) {
                    EnableUserModel.this.logger.log("activationStart.onSecondFactorSWTK() hasDynamicAuthenticator=" + isRequired, true);
                    EnableUserModel.this.secondFactorResult.set(new SecondFactorResult(SecondFactorType.SWTK));
                    postNotify("_swtk");
                }

                @Override
                public void onSecondFactorIBTK(boolean isRequired) {
                    EnableUserModel.this.logger.log("activationStart.onSecondFactorIBTK() hasDynamicAuthenticator=" + isRequired, true);
                    EnableUserModel.this.secondFactorResult.set(new SecondFactorResult(SecondFactorType.IBTK));
                    postNotify("_ibtk");
                }

                @Override
                public void onMultipleSecondFactors(final ArrayList list) {
                    EnableUserModel.this.logger.log("activationStart.onMultipleSecondFactors() secondFactorTypes=" + list, true);
                    EnableUserModel.this.multipleFactorsResult.set(new SecondFactorTypesResult(list));
                    // The task name is the action name plus "_multiple", e.g.
                    // "LoginUserAction_multiple". It runs notifyMultipleFactorsResult rather than
                    // the second-factor notify that postNotify uses.
                    ActivationStartAction.this.postToModel(new NamedTask(ActivationStartAction.this.getName() + "_multiple") {
                        @Override
                        public void run() {
                            EnableUserModel.runNotifyMultipleFactors(EnableUserModel.this);
                        }
                    });
                }

                @Override
                public void onNoSecondFactor(ArrayList users) {
                    EnableUserModel.this.logger.log("activationStart.onNoSecondFactor()", true);
                    // No prompt is needed, so the user list goes straight into loginResult, where
                    // notifyLoginResult turns it into phone numbers.
                    EnableUserModel.this.loginResult.set(new UsersResult(users));
                    ActivationStartAction.this.finish();
                }

                // Posts a task named after the action plus the suffix, e.g.
                // "SecondFactorChosenAction_totp", which delivers secondFactorResult to the
                // listener.
                public final void postNotify(String suffix) {
                    ActivationStartAction.this.postToModel(new NamedTask(ActivationStartAction.this.getName() + suffix) {
                        @Override
                        public void run() {
                            EnableUserModel.runNotifySecondFactor(EnableUserModel.this);
                        }
                    });
                }
            };
        }
    }

    /**
     * Finishes activation; instances come from the subclass through createActivateAction. The
     * username and PIN are kept in ObservableStrings that are set at construction.
     */
    public abstract class ActivateAction extends BaseModel.BaseAction {
        public final ObservableString secret = new ObservableString();
        public final ObservableString username = new ObservableString();

        public ActivateAction(LorvaViaClient apiClient, String userName, String pin) {
            super("ActivateAction", apiClient);
            this.username.set(userName);
            this.secret.set(pin);
        }

        @Override
        public void execute(LorvaViaClient apiClient) {
            EnableUserModel.this.logger.log("ActivateAction started; smsActivationCode=" + EnableUserModel.getSmsCode(EnableUserModel.this), true);
            // On success the action first runs its own perform step, then publishes an empty
            // ActionResult to activateResult and finishes, and only then calls runForced with the
            // PIN. On error, the error result is published the same way, without perform or
            // runForced.
            ActivationCallback finishCallback = new ActivationCallback() {
                @Override
                public void onSuccess() {
                    EnableUserModel.this.logger.log("***activateFinish() success***", true);
                    ActivateAction.this.perform();
                    storeResult(new BaseModel.ActionResult());
                    BaseModel.runForced(ActivateAction.this.secret.get(), EnableUserModel.this.logger);
                }

                @Override
                public void onError(KeyCallbackError error) {
                    EnableUserModel.this.logger.warn("***activateFinish() fail*** error: " + error);
                    storeResult(new BaseModel.ActionResult(error));
                }

                public void storeResult(BaseModel.ActionResult result) {
                    EnableUserModel.getActivateResult(EnableUserModel.this).set(result);
                    ActivateAction.this.finish();
                }
            };
            // The SMS code is read when execute runs, not at construction, so a setSessionToken
            // call made before that still takes effect. On the secondary path the username is not
            // sent.
            String userName = this.username.get();
            String passWord = this.secret.get();
            String activationCode = EnableUserModel.getSmsCode(EnableUserModel.this).get();
            // Every client call in this file passes this busy flag, read fresh through
            // BaseModel.isBusy() at each call.
            boolean isWaiting = BaseModel.isBusy();
            // an SMS activation code switches to the secondary activation flow
            if (activationCode == null) {
                apiClient.startActivation(isWaiting, userName, passWord, finishCallback);
            } else {
                apiClient.startSecondaryActivation(isWaiting, activationCode, passWord, finishCallback);
            }
        }

        @Override
        public final NamedTask createNotifyTask() {
            return new NamedTask("ActivateAction notify") {
                @Override
                public void run() {
                    EnableUserModel.runNotifyActivate(EnableUserModel.this);
                }
            };
        }
    }

    /**
     * First step of the flow: sends the username and PIN with enableUser, reports through the
     * shared activation-start callback, and its notify task delivers loginResult.
     */
    public class LoginUserAction extends ActivationStartAction {
        public final ObservableString password = new ObservableString();
        public final ObservableString username = new ObservableString();

        public LoginUserAction(LorvaViaClient apiClient, String userName, String pin) {
            super("LoginUserAction", apiClient);
            this.username.set(userName);
            this.password.set(pin);
        }

        @Override
        public void execute(LorvaViaClient apiClient) {
            // The isUnavailable value is only logged here as firstUser; it does not change the
            // client call.
            boolean firstUser = EnableUserModel.this.isUnavailable();
            EnableUserModel.this.logger.log("LoginUserAction started; firstUser=" + firstUser, true);
            apiClient.enableUser(BaseModel.isBusy(), this.username.get(), this.password.get(), createActivationStartCallback());
        }

        @Override
        public final NamedTask createNotifyTask() {
            return new NamedTask("LoginUserAction notify") {
                @Override
                public void run() {
                    EnableUserModel.runNotifyLogin(EnableUserModel.this);
                }
            };
        }
    }

    /**
     * Outcome of sendPhoneData. The error constructor fixes validPhone to false and
     * formattedNumber to null, so callers can read both fields without first checking for an
     * error.
     */
    public static class SendPhoneResult extends BaseModel.ActionResult {
        public final String formattedNumber;
        public final boolean validPhone;

        public SendPhoneResult(boolean validPhone, String phoneNumber) {
            this.validPhone = validPhone;
            this.formattedNumber = phoneNumber;
        }

        public SendPhoneResult(KeyCallbackError error) {
            super(error);
            this.validPhone = false;
            this.formattedNumber = null;
        }

        public boolean isValidPhone() {
            return this.validPhone;
        }

        public String getFormattedNumber() {
            return this.formattedNumber;
        }
    }

    /**
     * Data for one second-factor prompt, passed field by field to showPrompt. Parts that are not
     * set stay null; for example, an SMS prompt carries only its type.
     */
    public static class SecondFactorResult extends BaseModel.ActionResult {
        public final String challenge;
        public final String bingoUrl;
        public final Bitmap bitmap;
        public final SecondFactorType type;

        public SecondFactorResult(SecondFactorType type) {
            this(type, null, null, null);
        }

        public SecondFactorResult(SecondFactorType type, String challenge) {
            this(type, challenge, null, null);
        }

        public SecondFactorResult(SecondFactorType type, String challenge, Bitmap bitmap, String bingoUrl) {
            this.type = type;
            this.challenge = challenge;
            this.bitmap = bitmap;
            this.bingoUrl = bingoUrl;
        }

        public SecondFactorType getType() {
            return this.type;
        }

        public String getChallenge() {
            return this.challenge;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public String getBingoUrl() {
            return this.bingoUrl;
        }
    }

    /**
     * The factor types offered when the client reports more than one; it holds the callback's list
     * itself, not a copy made here.
     */
    public static class SecondFactorTypesResult extends BaseModel.ActionResult {
        public final List secondFactorTypes;

        public SecondFactorTypesResult(List secondFactorTypes) {
            this.secondFactorTypes = secondFactorTypes;
        }

        public List getSecondFactorTypes() {
            return this.secondFactorTypes;
        }
    }

    /**
     * Sends the user's pick from the choices built by notifyMultipleFactorsResult. The token's
     * string form is parsed back into a SecondFactorType, so the token must render a string that
     * SecondFactorType.fromString recognises.
     */
    public class SecondFactorChosenAction extends ActivationStartAction {
        public final AuthToken secondFactorChoice;

        public SecondFactorChosenAction(LorvaViaClient apiClient, AuthToken secondFactorChoice) {
            super("SecondFactorChosenAction", apiClient);
            this.secondFactorChoice = secondFactorChoice;
        }

        @Override
        public void execute(LorvaViaClient apiClient) {
            EnableUserModel.this.logger.log("SecondFactorChosenAction started", true);
            String chosenSecondFactorType = this.secondFactorChoice.toTokenString();
            SecondFactorType secondFactorType = SecondFactorType.fromString(chosenSecondFactorType);
            BaseModel.getContext().logEvent("SecondFactorChosenAction.run() secondFactorChosen() secondFactorType=" + secondFactorType);
            // Reuses the activation-start callback, so the reply can again be a prompt, a list, a
            // user list or an error.
            apiClient.chooseSecondFactor(BaseModel.isBusy(), secondFactorType, createActivationStartCallback());
        }

        @Override
        public final NamedTask createNotifyTask() {
            return new NamedTask("SecondFactorChosenAction notify") {
                @Override
                public void run() {
                    EnableUserModel.runNotifyLogin(EnableUserModel.this);
                }
            };
        }
    }

    /**
     * Sends the user's answer to a second-factor prompt; both success and error land in
     * loginResult and finish the action.
     */
    public class SendSecondFactorAction extends BaseModel.BaseAction {
        public final ObservableString challengeText = new ObservableString();
        public final SecondFactorType secondFactorType;

        public SendSecondFactorAction(LorvaViaClient apiClient, SecondFactorType secondFactorType, String challengeText) {
            super("SendSecondFactorAction", apiClient);
            this.secondFactorType = secondFactorType;
            this.challengeText.set(challengeText);
        }

        @Override
        public void execute(LorvaViaClient apiClient) {
            EnableUserModel.this.logger.log("SendSecondFactorAction started", true);
            SecondFactorResponseCallback responseCallback = new SecondFactorResponseCallback() {
                @Override
                public void onSuccess(ArrayList users) {
                    EnableUserModel.this.logger.log("activator.secondFactor.success()", true);
                    EnableUserModel.this.loginResult.set(new UsersResult(users));
                    SendSecondFactorAction.this.finish();
                }

                @Override
                public void onError(KeyCallbackError error) {
                    EnableUserModel.this.logger.warn("activator.secondFactor.fail(): " + error);
                    EnableUserModel.this.loginResult.set(new UsersResult(error));
                    SendSecondFactorAction.this.finish();
                }
            };
            // With a type, the full requestSecondFactor call is made. A null type selects
            // requestSecondFactorLite, which carries only the text.
            if (this.secondFactorType != null) {
                apiClient.requestSecondFactor(BaseModel.isBusy(), this.challengeText.get(), this.secondFactorType, responseCallback);
            } else {
                apiClient.requestSecondFactorLite(BaseModel.isBusy(), this.challengeText.get(), responseCallback);
            }
        }

        @Override
        public final NamedTask createNotifyTask() {
            return new NamedTask("SendSecondFactorAction notify") {
                @Override
                public void run() {
                    EnableUserModel.runNotifyLogin(EnableUserModel.this);
                }
            };
        }
    }

    /**
     * Registers one phone number with the client. The model's phone type is mapped to the client's
     * PhoneType before the call, and the outcome goes to sendPhoneResult.
     */
    public class SendSmsAction extends BaseModel.BaseAction {
        public final PhoneNumber phoneNumber;

        public SendSmsAction(LorvaViaClient apiClient, PhoneNumber phoneNumber) {
            super("SendSmsAction", apiClient);
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void execute(LorvaViaClient apiClient) {
            EnableUserModel.this.logger.log("SendSmsAction started", true);
            String nickname = this.phoneNumber.getNickname();
            PhoneType phoneType = this.phoneNumber.getType().lorvaViaPhoneType();
            String number = this.phoneNumber.getNumber();
            CellPhoneCallback phoneCallback = new CellPhoneCallback() {
                @Override
                public void onSuccess(boolean phoneIsPrimary, boolean validNumber, String formattedNumber) {
                    EnableUserModel.this.logger.log("***sendCellPhoneData() success***  Cell Data Result: " + phoneIsPrimary + "; isValidPhone=" + validNumber + "; formattedNumber=" + formattedNumber, true);
                    // phoneIsPrimary is only logged; the stored result keeps the validity flag and
                    // the formatted number returned by the client.
                    EnableUserModel.getSendPhoneResult(EnableUserModel.this).set(new SendPhoneResult(validNumber, formattedNumber));
                    SendSmsAction.this.finish();
                }

                @Override
                public void onError(KeyCallbackError error) {
                    EnableUserModel.this.logger.warn("***sendCellPhoneData() fail*** error: " + error);
                    EnableUserModel.getSendPhoneResult(EnableUserModel.this).set(new SendPhoneResult(error));
                    SendSmsAction.this.finish();
                }
            };
            apiClient.sendPhoneData(BaseModel.isBusy(), nickname, phoneType, number, phoneCallback);
        }

        @Override
        public final NamedTask createNotifyTask() {
            return new NamedTask("SendSmsAction notify") {
                @Override
                public void run() {
                    EnableUserModel.runNotifySendPhone(EnableUserModel.this);
                }
            };
        }
    }

    /**
     * Result of a login or second-factor step: the users list on success and null on error.
     * notifyLoginResult reads each element of the list as a PhoneNumberEntry.
     */
    public static class UsersResult extends BaseModel.ActionResult {
        public final ArrayList users;

        public UsersResult(ArrayList users) {
            this.users = users;
        }

        public UsersResult(KeyCallbackError error) {
            super(error);
            this.users = null;
        }

        public ArrayList getUsers() {
            return this.users;
        }
    }

    /**
     * Subclass hook for the activation action, which activate starts.
     */
    public abstract ActivateAction createActivateAction(LorvaViaClient apiClient, String userName, String pin);

    /**
     * Subclass hook that builds the bingo prompt data from the challenge and the url.
     */
    public abstract SecondFactorResult createSecondFactorAction(SecondFactorType secondFactorType, String challenge, String bingoUrl);

    @Override
    public void activate(String userName, String pin) {
        createActivateAction(getApi(), userName, pin).start();
    }

    @Override
    public void attachListener(ApprovalCallback callback) {
        setListener((SecondFactorCallback) callback);
    }

    @Override
    public void loginUser(String userName, String pin) {
        isSessionActive();
        new LoginUserAction(getApi(), userName, pin).start();
    }

    /**
     * No user is activated on this device yet.
     */
    public boolean isFirstUser() {
        return isUnavailable();
    }

    /**
     * Filled by notifyLoginResult, so it stays empty until a login result has been delivered.
     */
    public List getPhoneNumbers() {
        return this.phoneNumbers;
    }

    /**
     * The outcome comes back through sendPhoneResult and the listener's showResult.
     */
    public void sendSms(PhoneNumber number) {
        new SendSmsAction(getApi(), number).start();
    }

    /**
     * Downloads an image with a no-cache header and a 10-second (10000 ms) connect timeout, then
     * decodes it. Any failure is logged and turned into null rather than an exception, including a
     * 404, another non-200 code or an empty body.
     */
    public Bitmap loadBitmap(String imageUrl) {
        try {
            this.logger.debug("loadBitmap() address=" + imageUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(imageUrl).openConnection();
            try {
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(10));
                int status = urlConnection.getResponseCode();
                this.logger.warn(" ResponseCode=" + status);
                // A 404 gets its own message; any other code except 200 throws with that code. The
                // catch below handles both.
                if (status != 404) {
                    if (status != 200) {
                        throw new IOException("HTTP response code: " + status + " for " + imageUrl);
                    }
                    InputStream is = urlConnection.getInputStream();
                    try {
                        // When verbose logging is on, every response header and the total byte
                        // count are logged.
                        boolean dumpAll = AppSettings.getInstance().isVerboseLogging();
                        if (dumpAll) {
                            for (Map.Entry elem : urlConnection.getHeaderFields().entrySet()) {
                                this.logger.verbose(" header[" + ((String) elem.getKey()) + "]=" + elem.getValue());
                            }
                        }
                        String imageType = urlConnection.getContentType();
                        int imageLen = urlConnection.getContentLength();
                        this.logger.debug(" ContentType=" + imageType + "; ContentLength=" + imageLen);
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        byte[] byteChunk = new byte[1024];
                        int totalBytesRead = 0;
                        int bytesRead = 0;
                        // Reads in 1024-byte chunks until read returns -1. For example, a
                        // 2500-byte body could take reads of 1024, 1024 and 452, giving a
                        // totalBytesRead of 2500, which matches the buffer size.
                        while (bytesRead != -1) {
                            bytesRead = is.read(byteChunk, 0, 1024);
                            if (bytesRead > 0) {
                                totalBytesRead += bytesRead;
                                result.write(byteChunk, 0, bytesRead);
                            }
                        }
                        if (dumpAll) {
                            this.logger.verbose("Image totalBytesRead=" + totalBytesRead);
                        }
                        // A body with no bytes counts as a failure even though the status was 200.
                        if (totalBytesRead <= 0) {
                            throw new IOException("Empty content (len=" + imageLen + ") for " + imageUrl);
                        }
                        Bitmap bmpBingo = BitmapFactory.decodeByteArray(result.toByteArray(), 0, totalBytesRead);
                        this.logger.verbose("bingo image loaded=" + bmpBingo + "; width=" + bmpBingo.getWidth() + "; height=" + bmpBingo.getHeight());
                        return bmpBingo;
                    } finally {
                        is.close();
                    }
                } else {
                    throw new IOException("HTTP_NOT_FOUND for: " + imageUrl);
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            String str = "load image error: " + e;
            this.logger.error(str, e);
            return null;
        }
    }

    /**
     * While the platform is inactive, the listener is rejected and the stored one is left
     * unchanged. Attaching a non-null listener replays the pending login, send-phone and
     * activation results; second-factor and factor-list results are not replayed here.
     */
    public void setListener(SecondFactorCallback callback) {
        if (isPlatformInactive()) {
            this.logger.warn("Attempt to register to deactivated model!" + getSession());
            return;
        }
        this.listener = callback;
        if (callback != null) {
            // Login is replayed first, so phoneNumbers is already updated when the send-phone and
            // activation results arrive.
            notifyLoginResult();
            notifySendPhoneResult();
            notifyActivateResult();
        }
    }

    /**
     * Takes the pending login result. When it is non-null and hasResult() is false, each
     * PhoneNumberEntry is converted and phoneNumbers is replaced; for example, two entries give a
     * new two-element list. The result is then passed to onApprove, even when it is null.
     */
    public final void notifyLoginResult() {
        if (this.listener != null) {
            UsersResult result = (UsersResult) this.loginResult.getAndSet(null);
            if (!(result == null || result.hasResult())) {
                List parsedPhoneNumbers = new ArrayList();
                List enableUserPhones = result.getUsers();
                // A null users list still replaces phoneNumbers, with an empty list.
                if (enableUserPhones != null) {
                    Iterator it = enableUserPhones.iterator();
                    while (it.hasNext()) {
                        PhoneNumberEntry entry = (PhoneNumberEntry) it.next();
                        parsedPhoneNumbers.add(new PhoneNumber(entry.number, entry.formattedNumber, PhoneNumber.PhoneType.get(entry.typeCode)));
                    }
                }
                this.phoneNumbers = parsedPhoneNumbers;
            }
            this.listener.onApprove(result);
        } else if (this.loginResult.get() != null) {
            this.logger.log("Login result notification skipped due to missing listener." + getSession(), true);
        }
    }

    public void chooseSecondFactor(AuthToken option) {
        new SecondFactorChosenAction(getApi(), option).start();
    }

    public void sendSecondFactor(SecondFactorType type, String userInput) {
        new SendSecondFactorAction(getApi(), type, userInput).start();
    }

    /**
     * Reads the listener once, so the check and the call use the same reference. Each offered type
     * is mapped to an AuthToken using its getType value and the context's providers. The choices
     * keep the client's order, and a null result sends nothing.
     */
    public final void notifyMultipleFactorsResult() {
        SecondFactorCallback callback = this.listener;
        if (callback != null) {
            SecondFactorTypesResult result = (SecondFactorTypesResult) this.multipleFactorsResult.getAndSet(null);
            if (result != null) {
                List onlineSecondFactorTypes = result.getSecondFactorTypes();
                this.logger.log("notifyMultipleSecondFactorsResult. secondFactorTypes=" + onlineSecondFactorTypes + ", " + getSession(), true);
                ArrayList choices = new ArrayList(onlineSecondFactorTypes.size());
                Map providers = BaseModel.getContext().getSecondFactorProviders();
                for (SecondFactorType typeAvailable : (List<SecondFactorType>) onlineSecondFactorTypes) {
                    choices.add(AuthToken.parse(typeAvailable.getType(), providers));
                }
                callback.showItems(choices);
            }
        } else if (this.multipleFactorsResult.get() != null) {
            this.logger.log("notifyMultipleSecondFactorsResult notification skipped due to missing listener." + getSession(), true);
        }
    }

    /**
     * A null result sends nothing. Unlike the send-phone and activation notifies, an empty slot
     * never produces a call to the listener.
     */
    public final void notifySecondFactorResult() {
        SecondFactorCallback callback = this.listener;
        if (callback != null) {
            SecondFactorResult result = (SecondFactorResult) this.secondFactorResult.getAndSet(null);
            if (result != null) {
                AppSettings.getInstance().logEvent("LorvaViaEnableUserModel.notifySecondFactorResult() secondFactor=" + result.getType());
                callback.showPrompt(result.getType(), result.getChallenge(), result.getBitmap(), result.getBingoUrl());
            }
        } else if (this.secondFactorResult.get() != null) {
            this.logger.log("notifySecondFactorResult notification skipped due to missing listener." + getSession(), true);
        }
    }

    /**
     * Calls showResult even when the slot is empty and passes null, which happens on every
     * setListener.
     */
    public final void notifySendPhoneResult() {
        if (this.listener != null) {
            this.listener.showResult((SendPhoneResult) this.sendPhoneResult.getAndSet(null));
        } else if (this.sendPhoneResult.get() != null) {
            this.logger.log("notifySendPhoneResult notification skipped due to missing listener." + getSession(), true);
        }
    }

    /**
     * Both success and error results go to onReject; null is passed when nothing is pending, as on
     * each setListener replay.
     */
    public final void notifyActivateResult() {
        if (this.listener != null) {
            this.listener.onReject((BaseModel.ActionResult) this.activateResult.getAndSet(null));
        } else if (this.activateResult.get() != null) {
            this.logger.log("notifyActivateResult notification skipped due to missing listener." + getSession(), true);
        }
    }

    /**
     * The session token and the SMS code are one value; setting it to non-null switches
     * ActivateAction to the secondary path.
     */
    public String getSessionToken() {
        return this.smsCode.get();
    }

    public void setSessionToken(String token) {
        this.smsCode.set(token);
    }

    @Override
    public String getTag() {
        return region;
    }
}
