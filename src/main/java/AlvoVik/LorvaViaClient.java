package AlvoVik;

import activation.ActivationCallback;
import activation.ActivationStartCallback;
import activation.CellPhoneCallback;
import activation.CheckScanAccount;
import activation.EligibilityListener;
import activation.HelpCallback;
import activation.PhoneNumberEntry;
import activation.PushCallback;
import activation.ReportCallback;
import activation.SecondFactorResponseCallback;

import android.util.Base64;

import atws.lorvavia.LorvaViaStoreAccessor;
import atws.shared.persistent.ConfigStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppSettings;
import utils.CommonUtils2;

/**
 * Client of the authenticator (LorvaVia) key service. The authenticator's own work is done here on
 * the device: the device key is made and sealed under the PIN on activation, the PIN is checked
 * by opening that key, and challenges are signed with it (see LorvaViaStoreAccessor). The service
 * is asked only for what it decides.
 *
 * <p>The service's base address is the setting {@code LORVAVIA_SERVER_URL_<environment>} of
 * ConfigStorage (for instance LORVAVIA_SERVER_URL_PROD), else {@code LORVAVIA_SERVER_URL}. Every
 * request is {@code POST <base>/<path>} with a JSON object body that holds at least {@code uid},
 * this device's id, and {@code environment}; every reply is a JSON object. A reply with
 * {@code "error": "<KeyCallbackError name>"} fails the request with that error; a non-200 status
 * fails it with SE_WEB_SERVER_ERROR. Signatures are SHA256withECDSA over the UTF-8 text named,
 * Base64; public keys are X.509 in Base64.
 *
 * <pre>
 * device/report        {includeAccounts, endpoint, pushState, users[], signature? (of uid)}
 *                      -> {hasAssociatedDebitCard, debitCards[{id,prn,status}],
 *                          debitCardMerchants[{id,name,period,standard}], debitCardSpending?,
 *                          hasDirectDebit, directDebitEnabled, directDebitAccounts[{id,bank,number,currency}],
 *                          hasCheckScan, scanAccounts[{id,title,currency,limit?}], checkScanDisclaimer?,
 *                          captureKey?, extra}
 *                      (cards, merchants, scan accounts, the disclaimer (HTML) and the licence key of
 *                      the cheque capture are kept on the device until the next report)
 * device/features      {users[]} -> {sessionEnable, debitCard, checkScan, directDebit}
 * device/push-test     {user, signature (of uid)} -> {}
 * activation/start     {user, password} -> one of: {secondFactor: {type, required, challenge?, url?}},
 *                      {secondFactors: [type...]}, {phones: [{number, formatted, type}]}
 * activation/choose    {user, type} -> as activation/start
 * activation/response  {user, type?, response} -> {phones: [...]}
 * activation/phone     {user, nickname, phoneType, number} -> {primary, valid, formatted}
 * activation/finish    {user, publicKey, smsCode?} -> {user}
 * activation/qr        {session, publicKey, addUser} -> {user}
 * pin/change           {user, password, signature (of uid)} -> {}
 * user/verify          {newPassword, comment, activationCode, signature (of uid)} -> {}
 * recovery/eligibility {users[]} -> {eligible}
 * recovery/start      {user, password} -> {result}       (debug menu; an SMS code is sent)
 * recovery/finish     {user, smsCode, publicKey} -> {user}
 * help/contact         {topic, language} -> {html}
 * password/challenge   {user} -> {challenge}
 * password/response    {challenge, signature (of challenge)} -> {token}
 * password/new         {token} -> {password}
 * test/second-factor   {user, type} -> {result}          (debug menu, test users)
 * test/password        {user} -> {password}              (debug menu, test users)
 * challenge/seamless   {url} -> {challenge}
 * challenge/response   {challenge, response, user} -> {}
 * card/merchants       {user} -> {merchants[{id,name,period,standard}]}
 * card/balance         {prn, signature (of uid)} -> {amount, currency, timestamp}
 *                      (how much the card can spend; timestamp in epoch ms)
 * card/preauthorize    {cardId, paymentType (IN_PERSON or ONLINE), amount, currency, merchantId?,
 *                      merchantName?, signature (of uid)} -> {validUntil}
 *                      (validUntil: epoch ms the pre-authorisation lasts until)
 * card/disable         {cardId, disable, signature (of uid)} -> {status}  (ACTIVE or DISABLED)
 * directdebit/requests {types, count, session? | signature (of uid)} -> {session, accounts[account]}
 * directdebit/request  {id, session? | signature (of uid)} -> {session, request}
 * directdebit/check    {id, session? | signature (of uid)} -> {session, check, frontImage?, backImage?}
 * directdebit/authorize {id, authorize, session? | signature (of uid)} -> {session, csrReview}
 * deposit/submit       {account, amount, front, back (JPEG, Base64), signature (of uid)} -> {deposit}
 * deposit/scan         {deposit} -> {accepted, check?, reasons[]}
 * </pre>
 * In the direct debit requests, types is a bit set (1 direct debit requests, 2 deposited checks);
 * a request signed with the PIN opens a session that the following ones may give instead; an
 * expired one fails with SESSION_EXPIRED. An account is {id, name, currency, supported, limit?,
 * requests[request], checks[check]}; a request is {id, account, amount, currency, bank,
 * bankAccount, info, error?, date, enabledUntil, updateRequired, denyAvailable, linked[request]}
 * (linked: the requests of further accounts the same authorisation covers); a check is {id,
 * account, requestId, amount, currency, date, status, statusMessage?, rejected, routingNumber?,
 * accountNumber?} (the numbers only with its details, from directdebit/check, whose images are
 * JPEG in Base64). Dates are epoch milliseconds.
 * Type codes are SecondFactorType.getType(); phone types are PhoneType names.
 */
public class LorvaViaClient {
    private static final String UID = "lorvavia.uid";
    private static final String USERS = "lorvavia.users";
    private static final String HAS_DEBIT_CARD = "lorvavia.hasDebitCard";
    private static final String HAS_CHECK_SCAN = "lorvavia.hasCheckScan";
    private static final String HAS_DIRECT_DEBIT = "lorvavia.hasDirectDebit";
    private static final String SESSION_ENABLE = "lorvavia.sessionEnable";
    private static final String PENDING_USER = "lorvavia.pendingUser";
    private static final String DEBIT_CARDS = "lorvavia.debitCards";
    private static final String DEBIT_CARD_MERCHANTS = "lorvavia.debitCardMerchants";
    private static final String DEBIT_CARD_SPENDING = "lorvavia.debitCardSpending";
    private static final String SCAN_ACCOUNTS = "lorvavia.scanAccounts";
    private static final String CHECK_SCAN_DISCLAIMER = "lorvavia.checkScanDisclaimer";
    private static final String CAPTURE_KEY = "lorvavia.captureKey";
    private static final int TIMEOUT_MS = 30000;

    private final ServerEnvironment environment;
    private final IPlatformAccessor platform;
    private final LorvaViaStoreAccessor store;

    public LorvaViaClient(ServerEnvironment environment, IPlatformAccessor platform) {
        this.environment = environment;
        this.platform = platform;
        this.store = new LorvaViaStoreAccessor(platform);
    }

    // ---- what the device knows without asking the service

    /**
     * A user is activated on this device and its key exists; a blocked authenticator counts as
     * not activated.
     */
    public static boolean isAppActivatedLite2(boolean blocked, IPlatformAccessor platform) {
        return !blocked && new LorvaViaStoreAccessor(platform).isEnabled() && getUsers(platform).length() > 0;
    }

    /**
     * Users are recorded as activated on this device (whether or not the device key is there).
     */
    public static boolean hasActivatedUsers(IPlatformAccessor platform) {
        return getUsers(platform).length() > 0;
    }

    public static String getOrCreateUid(IPlatformAccessor platform) {
        String uid = platform.getStoredString(UID);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            platform.setStoredString(UID, uid);
        }
        return uid;
    }

    /**
     * The last device report said a debit card is tied to a user here; never in a demo session.
     */
    public static boolean hasAssociatedDebitCard(boolean demo, IPlatformAccessor platform) {
        return !demo && platform.getStoredBoolean(HAS_DEBIT_CARD);
    }

    public static boolean isCheckScanEnabled2(boolean demo, IPlatformAccessor platform) {
        return !demo && platform.getStoredBoolean(HAS_CHECK_SCAN);
    }

    public static boolean isDirectDebitEnabled2(boolean demo, IPlatformAccessor platform) {
        return !demo && platform.getStoredBoolean(HAS_DIRECT_DEBIT);
    }

    public static boolean isSessionEnabled(IPlatformAccessor platform) {
        return platform.getStoredBoolean(SESSION_ENABLE);
    }

    /**
     * A challenge may be answered here: the feature is on, the device is activated and the
     * challenge's user (its verifier) is one of its users.
     */
    public boolean verifyChallenge(boolean enabled, String challenge, String user) {
        return enabled && challenge != null && !challenge.isEmpty() && user != null && isAppActivatedLite2(false, platform) && hasUser(user);
    }

    public boolean hasUser(String user) {
        JSONArray users = getUsers(platform);
        for (int i = 0; i < users.length(); i++) {
            if (users.optString(i).equalsIgnoreCase(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first activated user, or null.
     */
    public String getFirstUser() {
        JSONArray users = getUsers(platform);
        return users.length() > 0 ? users.optString(0) : null;
    }

    /**
     * A report is due in a test environment or when the push state changed since the last one.
     */
    public boolean checkDeviceSupport(boolean sandbox, IPlatformAccessor platform) {
        IPlatformAccessor.PushNotificationEnabledState state = platform.getPushState();
        boolean changed = state != null && (!platform.getStoredBoolean("IB_KEY_PUSH_STATUS_REPORTED")
                || platform.getStoredInt("IB_KEY_LAST_PUSH_STATUS", -1) != state.bitMask());
        return sandbox || changed;
    }

    /**
     * Forgets the activated users and what the service offered them; with removeKey, the device
     * key too.
     */
    public void resetActivationData2(boolean removeKey) {
        platform.putString(USERS, null);
        platform.putString(PENDING_USER, null);
        platform.setStoredBoolean(HAS_DEBIT_CARD, false);
        platform.setStoredBoolean(HAS_CHECK_SCAN, false);
        platform.setStoredBoolean(HAS_DIRECT_DEBIT, false);
        platform.setStoredBoolean(SESSION_ENABLE, false);
        platform.putString(DEBIT_CARDS, null);
        platform.putString(DEBIT_CARD_MERCHANTS, null);
        platform.putString(SCAN_ACCOUNTS, null);
        platform.putString(CAPTURE_KEY, null);
        platform.setStoredInt(DEBIT_CARD_SPENDING, -1);
        platform.putString(CHECK_SCAN_DISCLAIMER, null);
        if (removeKey) {
            store.reset();
        }
    }

    // ---- device

    /**
     * Reports this device (push endpoint and state, users); signed with the device key when pin
     * opens it.
     */
    public void reportToServer2(boolean includeAccounts, String pin, ReportCallback callback) {
        try {
            IPlatformAccessor.PushNotificationEnabledState state = platform.getPushState();
            JSONObject reply = post("device/report", request()
                    .put("includeAccounts", includeAccounts)
                    .put("endpoint", platform.getEndpointUrl())
                    .put("pushState", state == null ? -1 : state.bitMask())
                    .put("users", getUsers(platform))
                    .put("signature", signQuietly(pin)));
            boolean hasDebitCard = reply.optBoolean("hasAssociatedDebitCard");
            boolean hasDirectDebit = reply.optBoolean("hasDirectDebit");
            boolean hasCheckScan = reply.optBoolean("hasCheckScan");
            platform.setStoredBoolean(HAS_DEBIT_CARD, hasDebitCard);
            platform.setStoredBoolean(HAS_DIRECT_DEBIT, hasDirectDebit);
            platform.setStoredBoolean(HAS_CHECK_SCAN, hasCheckScan);
            platform.putString(DEBIT_CARDS, array(reply, "debitCards").toString());
            platform.putString(DEBIT_CARD_MERCHANTS, array(reply, "debitCardMerchants").toString());
            platform.putString(SCAN_ACCOUNTS, array(reply, "scanAccounts").toString());
            if (reply.has("debitCardSpending")) {
                platform.setStoredInt(DEBIT_CARD_SPENDING, reply.optBoolean("debitCardSpending") ? 1 : 0);
            }
            if (reply.has("checkScanDisclaimer")) {
                platform.putString(CHECK_SCAN_DISCLAIMER, reply.optString("checkScanDisclaimer", null));
            }
            if (reply.has("captureKey")) {
                platform.putString(CAPTURE_KEY, reply.optString("captureKey", null));
            }
            JSONArray ddJson = array(reply, "directDebitAccounts");
            DirectDebitAccount[] ddAccounts = new DirectDebitAccount[ddJson.length()];
            for (int i = 0; i < ddAccounts.length; i++) {
                ddAccounts[i] = new DirectDebitAccount(ddJson.getJSONObject(i));
            }
            JSONArray scanJson = array(reply, "scanAccounts");
            CheckScanAccount[] scanAccounts = new CheckScanAccount[scanJson.length()];
            for (int i = 0; i < scanAccounts.length; i++) {
                scanAccounts[i] = new CheckScanAccount(scanJson.getJSONObject(i));
            }
            callback.success(hasDebitCard, toList(array(reply, "debitCards")), toList(array(reply, "debitCardMerchants")), hasDirectDebit,
                    reply.optBoolean("directDebitEnabled"), ddAccounts, hasCheckScan, scanAccounts, reply.optString("extra", null));
        } catch (KeyServiceException e) {
            callback.failure(e.error);
        } catch (JSONException e) {
            callback.failure(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    public void updateAllowedFeatures(boolean busy, Consumer<KeyCallbackError> onError) {
        if (busy) {
            onError.accept(KeyCallbackError.DEVICE_LOCKED);
            return;
        }
        try {
            JSONObject reply = post("device/features", request().put("users", getUsers(platform)));
            platform.setStoredBoolean(SESSION_ENABLE, reply.optBoolean("sessionEnable"));
            platform.setStoredBoolean(HAS_DEBIT_CARD, reply.optBoolean("debitCard"));
            platform.setStoredBoolean(HAS_CHECK_SCAN, reply.optBoolean("checkScan"));
            platform.setStoredBoolean(HAS_DIRECT_DEBIT, reply.optBoolean("directDebit"));
        } catch (KeyServiceException e) {
            onError.accept(e.error);
        } catch (JSONException e) {
            onError.accept(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Asks the service to send a test push to this device, signed with the key the PIN opens.
     */
    public void runDeviceCheck(boolean busy, String pin, PushCallback callback) {
        try {
            refuseIfBusy(busy);
            post("device/push-test", request().put("user", getFirstUser()).put("signature", signUid(pin)));
            callback.success(true);
        } catch (KeyServiceException e) {
            callback.failure(e.error);
        } catch (JSONException e) {
            callback.failure(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    // ---- enabling a user on this device

    public void enableUser(boolean busy, String user, String password, ActivationStartCallback callback) {
        try {
            refuseIfBusy(busy);
            platform.putString(PENDING_USER, user);
            deliverStart(post("activation/start", request().put("user", user).put("password", password)), callback);
        } catch (KeyServiceException e) {
            callback.onError(e.error);
        } catch (JSONException e) {
            callback.onError(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    public void chooseSecondFactor(boolean busy, SecondFactorType type, ActivationStartCallback callback) {
        try {
            refuseIfBusy(busy);
            deliverStart(post("activation/choose", request().put("user", platform.getString(PENDING_USER)).put("type", type.getType())), callback);
        } catch (KeyServiceException e) {
            callback.onError(e.error);
        } catch (JSONException e) {
            callback.onError(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    public void requestSecondFactor(boolean busy, String response, SecondFactorType type, SecondFactorResponseCallback callback) {
        sendSecondFactorResponse(busy, response, type, callback);
    }

    public void requestSecondFactorLite(boolean busy, String response, SecondFactorResponseCallback callback) {
        sendSecondFactorResponse(busy, response, null, callback);
    }

    public void sendPhoneData(boolean busy, String nickname, PhoneType phoneType, String number, CellPhoneCallback callback) {
        try {
            refuseIfBusy(busy);
            JSONObject reply = post("activation/phone", request().put("user", platform.getString(PENDING_USER))
                    .put("nickname", nickname).put("phoneType", phoneType.name()).put("number", number));
            callback.onSuccess(reply.optBoolean("primary"), reply.optBoolean("valid"), reply.optString("formatted", number));
        } catch (KeyServiceException e) {
            callback.onError(e.error);
        } catch (JSONException e) {
            callback.onError(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Makes the device key under the PIN and registers it for the user being enabled, with the
     * activation code the service sent by SMS to the phone chosen (activation/phone).
     */
    public void startActivation(boolean busy, String activationCode, String pin, ActivationCallback callback) {
        finishActivation(busy, platform.getString(PENDING_USER), activationCode, pin, callback);
    }

    /**
     * As startActivation, for the user being enabled, with the activation code the service sent
     * by SMS.
     */
    public void startSecondaryActivation(boolean busy, String smsCode, String pin, ActivationCallback callback) {
        finishActivation(busy, platform.getString(PENDING_USER), smsCode, pin, callback);
    }

    public void activateWithQrCode(boolean busy, String sessionId, String pin, ActivationCallback callback) {
        activateSession(busy, sessionId, pin, false, callback);
    }

    public void addUserWithQrCode(boolean busy, String sessionId, String pin, ActivationCallback callback) {
        activateSession(busy, sessionId, pin, true, callback);
    }

    // ---- PIN, password, recovery, help

    /**
     * Checks the current PIN on the device key, lets the service confirm the user's password, then
     * seals the key under the new PIN.
     */
    public void changePin(boolean busy, String user, String password, String pin, String newPin, PushCallback callback) {
        try {
            refuseIfBusy(busy);
            post("pin/change", request().put("user", user).put("password", password).put("signature", signUid(pin)));
            store.changePin(pin, newPin);
            pinAccepted();
            callback.success(true);
        } catch (KeyServiceException e) {
            callback.failure(e.error);
        } catch (GeneralSecurityException e) {
            callback.failure(keyError(e));
        } catch (JSONException e) {
            callback.failure(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Sets a new password for the activated user, proven by the device key.
     */
    public void custVerify2(boolean busy, String pin, String newPassword, String newPasswordConfirm, String comment, String activationCode, PushCallback callback) {
        try {
            refuseIfBusy(busy);
            if (newPassword == null || !newPassword.equals(newPasswordConfirm)) {
                throw new KeyServiceException(KeyCallbackError.INVALID_CREDENTIALS);
            }
            post("user/verify", request().put("newPassword", newPassword).put("comment", comment)
                    .put("activationCode", activationCode).put("signature", signUid(pin)));
            callback.success(true);
        } catch (KeyServiceException e) {
            callback.failure(e.error);
        } catch (JSONException e) {
            callback.failure(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Starts the recovery of the user's key on this device with the password; the service sends
     * an SMS code that finishRecovery2 answers.
     */
    public void startRecovery2(boolean busy, String user, String password, PushCallback callback) {
        try {
            refuseIfBusy(busy);
            platform.putString(PENDING_USER, user);
            callback.success(post("recovery/start", request().put("user", user).put("password", password)).optBoolean("result"));
        } catch (KeyServiceException e) {
            callback.failure(e.error);
        } catch (JSONException e) {
            callback.failure(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Ends the recovery with the SMS code: the device key under the PIN is registered for the user
     * the recovery was started for.
     */
    public void finishRecovery2(boolean busy, String smsCode, String pin, PushCallback callback) {
        try {
            refuseIfBusy(busy);
            String user = platform.getString(PENDING_USER);
            if (user == null) {
                throw new KeyServiceException(KeyCallbackError.INVALID_CREDENTIALS);
            }
            addUser(post("recovery/finish", request().put("user", user).put("smsCode", smsCode).put("publicKey", publicKeyFor(pin))).optString("user", user));
            platform.putString(PENDING_USER, null);
            callback.success(true);
        } catch (KeyServiceException e) {
            callback.failure(e.error);
        } catch (JSONException e) {
            callback.failure(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    public void checkRecoveryEligibility2(boolean fromStandalone, EligibilityListener listener) {
        try {
            JSONObject reply = post("recovery/eligibility", request().put("users", getUsers(platform)));
            listener.onEligibilityResult(reply.optBoolean("eligible"), fromStandalone);
        } catch (KeyServiceException e) {
            listener.onEligibilityFailed(e.error);
        } catch (JSONException e) {
            listener.onEligibilityFailed(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * The contact-us help page for a topic, in the language given.
     */
    public void updateKeyPair(boolean busy, String topic, String language, HelpCallback callback) {
        try {
            refuseIfBusy(busy);
            callback.onSuccess(post("help/contact", request().put("topic", topic).put("language", language)).optString("html"));
        } catch (KeyServiceException e) {
            callback.onFail(e.error);
        } catch (JSONException e) {
            callback.onFail(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    // ---- new password

    /**
     * The challenge that a new password for the user is answered with.
     */
    public void requestPasswordChallenge(boolean busy, String user, HelpCallback callback) {
        try {
            refuseIfBusy(busy);
            callback.onSuccess(post("password/challenge", request().put("user", user)).getString("challenge"));
        } catch (KeyServiceException e) {
            callback.onFail(e.error);
        } catch (JSONException e) {
            callback.onFail(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Answers the password challenge with the device key; the service returns a one-time token.
     */
    public void sendPasswordResponse(boolean busy, String pin, String challenge, HelpCallback callback) {
        try {
            refuseIfBusy(busy);
            JSONObject body = request().put("challenge", challenge).put("signature", sign(pin, challenge));
            callback.onSuccess(post("password/response", body).getString("token"));
        } catch (KeyServiceException e) {
            callback.onFail(e.error);
        } catch (JSONException e) {
            callback.onFail(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * The new password the token stands for.
     */
    public void fetchNewPassword(boolean busy, String token, HelpCallback callback) {
        try {
            refuseIfBusy(busy);
            callback.onSuccess(post("password/new", request().put("token", token)).getString("password"));
        } catch (KeyServiceException e) {
            callback.onFail(e.error);
        } catch (JSONException e) {
            callback.onFail(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    // ---- test users (debug menu)

    /**
     * Switches a test user's second factor to the type given.
     *
     * @return the service's answer, "true" when it was applied
     */
    public String resetTestSecondFactor(String user, String type) throws IOException {
        try {
            return post("test/second-factor", request().put("user", user).put("type", type)).optString("result");
        } catch (KeyServiceException e) {
            throw new IOException(e.error.getDescription());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sets a new password for a test user.
     *
     * @return the new password
     */
    public String resetTestPassword(String user) throws IOException {
        try {
            return post("test/password", request().put("user", user)).optString("password");
        } catch (KeyServiceException e) {
            throw new IOException(e.error.getDescription());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ---- challenges

    /**
     * The response to a challenge: its signature with the device key that the PIN opens.
     */
    public void generateResponse(boolean busy, String pin, String challenge, HelpCallback callback) {
        try {
            refuseIfBusy(busy);
            callback.onSuccess(sign(pin, challenge));
        } catch (KeyServiceException e) {
            callback.onFail(e.error);
        }
    }

    /**
     * Fetches the challenge of a seamless (push) approval.
     */
    public void startSeamless(boolean busy, String url, HelpCallback callback) {
        try {
            refuseIfBusy(busy);
            callback.onSuccess(post("challenge/seamless", request().put("url", url)).getString("challenge"));
        } catch (KeyServiceException e) {
            callback.onFail(e.error);
        } catch (JSONException e) {
            callback.onFail(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Sends the response of a seamless approval to the service.
     */
    public void finishSeamless(boolean busy, String challenge, String response, PushCallback callback) {
        try {
            refuseIfBusy(busy);
            post("challenge/response", request().put("challenge", challenge).put("response", response).put("user", getFirstUser()));
            callback.success(true);
        } catch (KeyServiceException e) {
            callback.failure(e.error);
        } catch (JSONException e) {
            callback.failure(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * Opens the device key with the PIN: null when it opens, else the error.
     */
    public KeyCallbackError checkPin(String pin) {
        try {
            store.unlock(pin);
            pinAccepted();
            return null;
        } catch (GeneralSecurityException e) {
            return keyError(e);
        }
    }

    // ---- what the last device report said about cards, merchants and cheque deposit

    /**
     * The debit cards of the last device report, each {id, prn, status}.
     */
    public static JSONArray getDebitCards(IPlatformAccessor platform) {
        return storedArray(platform, DEBIT_CARDS);
    }

    /**
     * The merchants a card may be pre-authorised for, each {id, name, period, standard}.
     */
    public static JSONArray getDebitCardMerchants(IPlatformAccessor platform) {
        return storedArray(platform, DEBIT_CARD_MERCHANTS);
    }

    /**
     * The service offers how much a card can spend; until a report says, the default.
     */
    public static boolean isDebitCardSpendingEnabled(IPlatformAccessor platform, boolean defaultValue) {
        int value = platform.getStoredInt(DEBIT_CARD_SPENDING, -1);
        return value < 0 ? defaultValue : value == 1;
    }

    /**
     * The accounts cheques may be deposited to, each {id, title, currency, limit?}.
     */
    public static JSONArray getScanAccounts(IPlatformAccessor platform) {
        return storedArray(platform, SCAN_ACCOUNTS);
    }

    /**
     * The disclaimer (HTML) the user accepts before the first cheque deposit, or null.
     */
    public static String getCheckScanDisclaimer(IPlatformAccessor platform) {
        return platform.getString(CHECK_SCAN_DISCLAIMER);
    }

    /**
     * The licence key of the cheque capture, or null before a report returned one.
     */
    public static String getCaptureKey(IPlatformAccessor platform) {
        return platform.getString(CAPTURE_KEY);
    }

    // ---- debit card

    public void requestMerchants(boolean busy, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "card/merchants", null, null, body -> body.put("user", getFirstUser()), onReply, onError);
    }

    /**
     * How much the card can spend now.
     */
    public void requestCardBalance(boolean busy, String pin, String prn, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "card/balance", pin, null, body -> body.put("prn", prn), onReply, onError);
    }

    /**
     * Pre-authorises a payment with the card; payment holds the payment's fields as the request
     * names them.
     */
    public void preAuthorizeCard(boolean busy, String pin, String cardId, JSONObject payment, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "card/preauthorize", pin, null, body -> {
            body.put("cardId", cardId);
            JSONArray names = payment.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                body.put(names.getString(i), payment.get(names.getString(i)));
            }
        }, onReply, onError);
    }

    public void disableCard(boolean busy, String pin, String cardId, boolean disable, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "card/disable", pin, null, body -> body.put("cardId", cardId).put("disable", disable), onReply, onError);
    }

    // ---- direct debit and deposited cheques (a PIN, else the session of an earlier request)

    public void requestDirectDebits(boolean busy, String pin, String session, int types, int count, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "directdebit/requests", pin, session, body -> body.put("types", types).put("count", count), onReply, onError);
    }

    public void requestDirectDebit(boolean busy, String pin, String session, long id, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "directdebit/request", pin, session, body -> body.put("id", id), onReply, onError);
    }

    public void requestDepositedCheck(boolean busy, String pin, String session, long id, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "directdebit/check", pin, session, body -> body.put("id", id), onReply, onError);
    }

    /**
     * Authorises (or, with authorize false, denies) a direct debit request.
     */
    public void authorizeDirectDebit(boolean busy, String pin, String session, long id, boolean authorize, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "directdebit/authorize", pin, session, body -> body.put("id", id).put("authorize", authorize), onReply, onError);
    }

    // ---- cheque deposit

    /**
     * Sends a cheque (both sides, JPEG) for deposit to the account; the reply names the deposit.
     */
    public void submitDeposit(boolean busy, String pin, String accountId, double amount, byte[] front, byte[] back, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "deposit/submit", pin, null, body -> body.put("account", accountId).put("amount", amount)
                .put("front", Base64.encodeToString(front, Base64.NO_WRAP)).put("back", Base64.encodeToString(back, Base64.NO_WRAP)), onReply, onError);
    }

    /**
     * The outcome of the service's reading of a submitted cheque.
     */
    public void scanDeposit(boolean busy, String depositId, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        call(busy, "deposit/scan", null, null, body -> body.put("deposit", depositId), onReply, onError);
    }

    // ---- helpers

    /**
     * Fills in a request's own fields.
     */
    private interface BodyFiller {
        void fill(JSONObject body) throws JSONException;
    }

    /**
     * Sends a request signed with the device key that the PIN opens, or given the session, or
     * neither; hands the reply or the error on.
     */
    private void call(boolean busy, String path, String pin, String session, BodyFiller filler, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        JSONObject reply;
        try {
            refuseIfBusy(busy);
            JSONObject body = request();
            filler.fill(body);
            if (pin != null) {
                body.put("signature", signUid(pin));
            } else if (session != null) {
                body.put("session", session);
            }
            reply = post(path, body);
        } catch (KeyServiceException e) {
            onError.accept(e.error);
            return;
        } catch (JSONException e) {
            onError.accept(KeyCallbackError.INVALID_RESPONSE);
            return;
        }
        onReply.accept(reply);
    }

    private static JSONArray storedArray(IPlatformAccessor platform, String key) {
        String value = platform.getString(key);
        try {
            return value == null ? new JSONArray() : new JSONArray(value);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void sendSecondFactorResponse(boolean busy, String response, SecondFactorType type, SecondFactorResponseCallback callback) {
        try {
            refuseIfBusy(busy);
            JSONObject body = request().put("user", platform.getString(PENDING_USER)).put("response", response);
            if (type != null) {
                body.put("type", type.getType());
            }
            callback.onSuccess(phones(post("activation/response", body)));
        } catch (KeyServiceException e) {
            callback.onError(e.error);
        } catch (JSONException e) {
            callback.onError(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    private void deliverStart(JSONObject reply, ActivationStartCallback callback) throws JSONException {
        boolean required = false;
        JSONObject factor = reply.optJSONObject("secondFactor");
        if (factor != null) {
            required = factor.optBoolean("required");
            SecondFactorType type = SecondFactorType.fromString(factor.optString("type"));
            if (type == null) {
                callback.onError(KeyCallbackError.INVALID_RESPONSE);
                return;
            }
            switch (type) {
                case BINGO:
                    callback.onSecondFactorBingo(required, factor.optString("challenge"), factor.optString("url"));
                    break;
                case SMS:
                    callback.onSecondFactorSMS(required);
                    break;
                case TOTP:
                    callback.onSecondFactorTOTP(required);
                    break;
                case SWTK:
                    callback.onSecondFactorSWTK(required);
                    break;
                case IBTK:
                    callback.onSecondFactorIBTK(required);
                    break;
                default:
                    callback.onSecondFactorSWCR(required, factor.optString("challenge"), type);
                    break;
            }
        } else if (reply.has("secondFactors")) {
            JSONArray types = reply.getJSONArray("secondFactors");
            ArrayList<SecondFactorType> list = new ArrayList<>();
            for (int i = 0; i < types.length(); i++) {
                SecondFactorType type = SecondFactorType.fromString(types.getString(i));
                if (type != null) {
                    list.add(type);
                }
            }
            callback.onMultipleSecondFactors(list);
        } else {
            callback.onNoSecondFactor(phones(reply));
        }
    }

    private void finishActivation(boolean busy, String user, String smsCode, String pin, ActivationCallback callback) {
        try {
            refuseIfBusy(busy);
            if (user == null) {
                throw new KeyServiceException(KeyCallbackError.INVALID_CREDENTIALS);
            }
            JSONObject body = request().put("user", user).put("publicKey", publicKeyFor(pin));
            if (smsCode != null) {
                body.put("smsCode", smsCode);
            }
            addUser(post("activation/finish", body).optString("user", user));
            platform.putString(PENDING_USER, null);
            callback.onSuccess();
        } catch (KeyServiceException e) {
            callback.onError(e.error);
        } catch (JSONException e) {
            callback.onError(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    private void activateSession(boolean busy, String sessionId, String pin, boolean addUser, ActivationCallback callback) {
        try {
            refuseIfBusy(busy);
            JSONObject reply = post("activation/qr", request().put("session", sessionId).put("publicKey", publicKeyFor(pin)).put("addUser", addUser));
            addUser(reply.getString("user"));
            callback.onSuccess();
        } catch (KeyServiceException e) {
            callback.onError(e.error);
        } catch (JSONException e) {
            callback.onError(KeyCallbackError.INVALID_RESPONSE);
        }
    }

    /**
     * The first user makes the device key under the PIN; a further user needs the PIN that opens
     * the existing one.
     */
    private String publicKeyFor(String pin) throws KeyServiceException {
        try {
            if (isAppActivatedLite2(false, platform)) {
                store.unlock(pin);
                pinAccepted();
                return store.getPublicKey();
            }
            return store.createKey(pin);
        } catch (GeneralSecurityException e) {
            throw new KeyServiceException(keyError(e));
        }
    }

    private void addUser(String user) {
        if (!hasUser(user)) {
            JSONArray users = getUsers(platform);
            users.put(user);
            platform.putString(USERS, users.toString());
        }
    }

    private String signUid(String pin) throws KeyServiceException {
        return sign(pin, getOrCreateUid(platform));
    }

    private String sign(String pin, String text) throws KeyServiceException {
        if (!store.isEnabled()) {
            throw new KeyServiceException(KeyCallbackError.NOT_ACTIVATED);
        }
        try {
            String signature = store.sign(pin, text);
            pinAccepted();
            return signature;
        } catch (GeneralSecurityException e) {
            throw new KeyServiceException(keyError(e));
        }
    }

    /**
     * The signature of the uid when the text opens the device key, else null; a text that does
     * not open it is not counted as a wrong PIN.
     */
    private String signQuietly(String pin) {
        if (pin == null || !store.isEnabled()) {
            return null;
        }
        try {
            return store.sign(pin, getOrCreateUid(platform));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * A seal that does not open means a wrong PIN; each one in a row is counted, and
     * AppSettings.MAX_PIN_FAILURES of them lock the authenticator.
     */
    private KeyCallbackError keyError(GeneralSecurityException e) {
        if (e instanceof AEADBadTagException) {
            platform.setStoredInt(AppSettings.PIN_FAILURES, platform.getStoredInt(AppSettings.PIN_FAILURES, 0) + 1);
            return KeyCallbackError.INVALID_PIN;
        }
        return KeyCallbackError.KEY_STORE_ERROR;
    }

    private void pinAccepted() {
        platform.setStoredInt(AppSettings.PIN_FAILURES, 0);
    }

    private static void refuseIfBusy(boolean busy) throws KeyServiceException {
        if (busy) {
            throw new KeyServiceException(KeyCallbackError.DEVICE_LOCKED);
        }
    }

    private static JSONArray getUsers(IPlatformAccessor platform) {
        String users = platform.getString(USERS);
        try {
            return users == null ? new JSONArray() : new JSONArray(users);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static ArrayList phones(JSONObject reply) throws JSONException {
        JSONArray phones = array(reply, "phones");
        ArrayList<PhoneNumberEntry> list = new ArrayList<>();
        for (int i = 0; i < phones.length(); i++) {
            list.add(new PhoneNumberEntry(phones.getJSONObject(i)));
        }
        return list;
    }

    private static JSONArray array(JSONObject reply, String name) {
        JSONArray array = reply.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }

    private static ArrayList toList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    private JSONObject request() throws JSONException {
        return new JSONObject().put("uid", getOrCreateUid(platform)).put("environment", environment.name());
    }

    private String baseUrl() {
        ConfigStorage config = ConfigStorage.instance;
        if (config == null) {
            return null;
        }
        String url = config.getString("LORVAVIA_SERVER_URL_" + environment.name());
        return url != null ? url : config.getString("LORVAVIA_SERVER_URL");
    }

    private JSONObject post(String path, JSONObject body) throws KeyServiceException {
        String base = baseUrl();
        if (base == null || base.isEmpty()) {
            throw new KeyServiceException(KeyCallbackError.NO_SERVER_ADDRESS);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                CommonUtils2.logError("LorvaViaClient " + path + ": HTTP " + status);
                throw new KeyServiceException(KeyCallbackError.SE_WEB_SERVER_ERROR);
            }
            JSONObject reply = new JSONObject(read(connection.getInputStream()));
            if (reply.has("error")) {
                throw new KeyServiceException(KeyCallbackError.fromName(reply.getString("error")));
            }
            return reply;
        } catch (UnknownHostException | ConnectException e) {
            throw new KeyServiceException(KeyCallbackError.NO_NETWORK_CONNECTIVITY);
        } catch (IOException e) {
            CommonUtils2.logError("LorvaViaClient " + path + ": " + e);
            throw new KeyServiceException(KeyCallbackError.SE_WEB_SERVER_ERROR);
        } catch (JSONException e) {
            throw new KeyServiceException(KeyCallbackError.INVALID_RESPONSE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * A failed request and its error.
     */
    private static final class KeyServiceException extends Exception {
        final KeyCallbackError error;

        KeyServiceException(KeyCallbackError error) {
            super(error.name());
            this.error = error;
        }
    }
}
