/*
 * Decides whether DSA ads may be shown and launches an external DSA app, then turns what that app
 * sends back into a passcode or a change-device action. The ad decision uses an allow flag, a show
 * counter and a last-shown time kept in ConfigStorage. onPaidUserAuthStarted sets the allow and
 * second-factor flags first, and the canShowDsaAds methods later read and record against them.
 * startSdsa resolves a VIEW intent, starts the matching activity and tells the shared
 * backgroundDisconnectTracker. handleSdsaResponse decodes the returned URI path from Base64 JSON
 * and hands a passcode to submitPasscodeToActivity, which resumes the auth timeout monitor before
 * calling the callback.
 */
package atws.shared.auth;

import resources.StringResources;
import app.action.BaseModel;
import app.action.ModelProvider;
import app.nav.AppFacade;
import app.resources.StringIds;
import app.logging.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.PlatinumProcessor;

import com.connection.connect.AuthTimeoutMonitor;

import control.Control;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

import background.BackgroundDisconnectTracker;

/**
 * Android-specific part of DSA
 */
public abstract class ADsaManager {
    /**
     * Not assigned in this class; onPaidUserAuthStarted ORs it with the server eligibility flag,
     * so setting it true allows ads unless the config reports a special feature.
     */
    public static boolean sDsaAdsAllowed;
    public static final PrefixedLogger2 logger = new PrefixedLogger2("ADsaManager: ");
    /**
     * Shared by startSdsa, which marks a start, and by the background-disconnect methods below,
     * which read and clear it.
     */
    public static final BackgroundDisconnectTracker backgroundDisconnectTracker = new BackgroundDisconnectTracker();

    /**
     * Checks first without recording, so the counter and date advance only when the last login was
     * also not second factor; the second call then records the show.
     */
    public static boolean canShowDsaAdsOnLogin() {
        boolean canShow = canShowDsaAds(false) && !ConfigStorage.INSTANCE.isLastLoginSecondFactor();
        if (canShow) {
            canShowDsaAds(true);
        }
        logDsaAdsState("canShowDsaAdsOnLogin");
        return canShow;
    }

    /**
     * Records at once, so a true result here uses up one of the allowed shows.
     */
    public static boolean canShowDsaAdsOnSecondFactorAuth() {
        boolean canShow = canShowDsaAds(true);
        logDsaAdsState("canShowDsaAdsOnSecondFactorAuth");
        return canShow;
    }

    /**
     * Example: counter 5 and last show 21 h ago gives true; recording sets the date to now and the
     * counter to 6, so the next call fails because 6 > 5. With counter starting at 0, at most six
     * shows pass. Exactly 20 h (72,000,000 ms) is not enough because the test is strictly greater.
     */
    public static boolean canShowDsaAds(boolean isRecord) {
        if (BaseUIUtil.isAmazonBuild()) {
            return false;
        }
        // DSA ads are shown only when allowed, at most while the counter is <= 5, and at least 20h apart

        final long cur_time = System.currentTimeMillis();
        final ConfigStorage config = ConfigStorage.INSTANCE;

        final boolean canShow = config.isDsaAdsAllowed() &&
                (config.getDsaAdsShownCounter() <= 5) &&
                (cur_time - config.getDsaAdsShownDate() > (20 * 60 * 60 * 1000)); // 20 h

        if (canShow && isRecord) {
            config.setDsaAdsShownDate(cur_time);
            config.setDsaAdsShownCounter(config.getDsaAdsShownCounter() + 1);
        }
        return canShow;
    }


    /**
     * Uses the URL-safe alphabet; malformed input is logged and yields null, which callers must
     * check, as handleSdsaResponse does.
     */
    public static String decodeBase64(final String encoded) {
        String result = null;
        try {
            result = new String(Base64.decode(encoded, Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            logger.error("Failed to decode: " + encoded);
        }
        return result;
    }


    /**
     * Bytes come from the platform default charset; null is returned if the UTF-8 conversion of
     * the encoded bytes fails.
     */
    public static String encodeBase64(final String decoded) {
        String result = null;
        try {
            result = new String(Base64.encode(decoded.getBytes(), Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("Failed to decode: " + decoded);
        }
        return result;
    }


    /**
     * 6 is one above the limit of 5 in canShowDsaAds, so no more ads pass until the counter is
     * lowered elsewhere; logDsaAdsState then reports a diff of -1.
     */
    public static void resetDsaAdsCounter() {
        ConfigStorage.INSTANCE.setDsaAdsShownCounter(6);
    }

    /**
     * A non-empty passcode wins even when the change-device button was also pressed; with neither,
     * the user is sent back to the login screen.
     */
    public static void handlePasscode(final boolean changeDeviceClicked, final String passcode, final DsaAuthCallback authCallback) {
        if (StringUtils.isNotEmpty(passcode)) {
            submitPasscodeToActivity(passcode, authCallback);
        } else if (changeDeviceClicked) {
            authCallback.onChangeDevice();
        } else {
            logger.debug("Passcode from Native DSA is null or empty AND changeDeviceClicked is false, so exiting to login screen", true);
            AppFacade.getUiAccess().getLoginNavigation().openLoginScreen();
        }
    }

    /**
     * A special feature overrides both eligibility sources and also exhausts the counter.
     */
    public static void onPaidUserAuthStarted(final AuthenticationHandler2.AuthConfig authConfig) {
        final ConfigStorage configStorage = ConfigStorage.INSTANCE;
        boolean allowDsaAds = sDsaAdsAllowed || authConfig.hasElig4sdsa();
        if (authConfig.hasSpecialFeature()) {
            resetDsaAdsCounter();
            allowDsaAds = false;
        }
        configStorage.setDsaAdsAllowed(allowDsaAds);

        // A non-zero feature id marks the login as second factor; otherwise only a password-based
        // config clears the mark, and any other config leaves the stored value unchanged.
        if (0 != authConfig.getCurrentFeatureId()) {
            configStorage.setLastLoginSecondFactor(true);
        } else if (authConfig.needsPassword()) {
            configStorage.setLastLoginSecondFactor(false);
        }

        logDsaAdsState("onPaidUserAuthStarted " + authConfig);
    }

    /**
     * @param passcode - passcode which was entered in LorvaVia(STANDALONE or MERGED).
     * @param authCallback - receives the passcode.
     */
    public static void submitPasscodeToActivity(final String passcode, final DsaAuthCallback authCallback) {
        // The monitor may be absent, so it is resumed only when present, always before the
        // passcode is handed to the callback.
        final AuthTimeoutMonitor monitor = Control.getInstance().getConnectionInfo();
        if (null != monitor) {
            monitor.resume();
        }
        authCallback.submitPasscode(passcode);
    }

    /**
     * The in-app model takes priority: when supported, the result is MERGED or a mismatch
     * depending on verifyChallenge. Only without it does an empty-path intent probe look for an
     * external handler, giving STANDALONE or MERGED_NOT_ACTIVATED.
     */
    public static DsaChallengeProcessor selectChallengeProcessor(String connectorId, String destination) {
        if (BaseModel.isSupported()) {
            boolean verify = BaseModel.createDefaultApi().verifyChallenge(ModelProvider.isFeatureEnabled(), connectorId, destination);
            return verify ? DsaChallengeProcessor.MERGED : DsaChallengeProcessor.MERGED_CHALLENGE_MISSMATCH;
        }

        final Intent resolvedViewIntent = resolveDsaIntent("");
        boolean isDsaHandyInstalled = resolvedViewIntent != null;
        if (isDsaHandyInstalled) {
            return DsaChallengeProcessor.STANDALONE;
        }

        logger.debug("SdsaIntent is not available", true);
        return DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
    }

    public static void logDsaAdsState(String caller) {
        final ConfigStorage configStorage = ConfigStorage.INSTANCE;
        // Hours since the last show, truncated by integer division (90 minutes gives 1); -1 marks
        // an exhausted counter.
        final long diff = (configStorage.getDsaAdsShownCounter() > 5) ? -1 : (System.currentTimeMillis() - configStorage.getDsaAdsShownDate()) / (60 * 60 * 1000);
        logger.debug(caller + " allowDsaAds:" + configStorage.isDsaAdsAllowed() + " lastLoginSecFactor:" + configStorage.isLastLoginSecondFactor() + " counter:" + configStorage.getDsaAdsShownCounter() + " diffFromNow:" + diff + "h Amazon:" + BaseUIUtil.isAmazonBuild(), true);
    }

    /**
     * Only platinum level 2 counts as a second-factor token; every other level returns false.
     */
    public static boolean isSecondFactorToken(final PlatinumProcessor platinumProcessor) {
        boolean secondFactor = false;
        final int tokenSubType = platinumProcessor.getPlatinumLevel();
        logger.debug(" tokenSubType=" + tokenSubType, true);

        if (tokenSubType == 2) {
            secondFactor = true;
        }
        return secondFactor;
    }

    /**
     * handleSdsaResponse passes an AuthLogic.AuthLogicHost here, so that host type must also
     * implement this callback.
     */
    public interface DsaAuthCallback {
        void submitPasscode(String passcode);

        void onChangeDevice();
    }


    /**
     * More than one matching activity opens a chooser; none, or any exception from the query or
     * start, returns false.
     */
    public static boolean startSdsaActivity(final Activity context, final Intent intent) {
        try {
            final List<ResolveInfo> resolvedViewIntents = context.getPackageManager().queryIntentActivities(intent, 0);

            if (resolvedViewIntents.size() > 1) {
                // "Multiple resolved activities, select one"
                context.startActivity(Intent.createChooser(intent, "Select"));
                return true;
            }
            if (resolvedViewIntents.size() == 1) {
                // "Resolved to only one activity"
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            logger.error("startActivity error: " + e, e);
        }
        return false;
    }

    /**
     * Accepts a URI whose path is Base64 of a JSON object. Example: decoded {"pc":"123456"} has no
     * chgdev key, matches the pattern and submits "123456".
     */
    public static void handleSdsaResponse(final Uri data, final AuthLogic.AuthLogicHost authHost) {
        logger.info("processSdsaResponse() data=" + data);

        final String path = data.getPath();
        if (path == null) {
            logger.error("processSdsaResponse: no path in " + data);
            return;
        }

        final String encodedB64 = path.startsWith("/") ? path.substring(1) : path;
        final String decodedStr = decodeBase64(encodedB64);
        logger.info(" decodedStr=" + decodedStr);
        if (decodedStr == null) {
            return;
        }

        // A JSON parse failure only logs and leaves the map empty; the passcode pattern is still
        // tried on the raw decoded text.
        final Map<String, String> map = new HashMap<>();
        try {
            final JSONObject decodedJson = new JSONObject(decodedStr);
            for (final Iterator it = decodedJson.keys(); it.hasNext(); ) {
                final String key = (String) it.next();
                final String value = decodedJson.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            logger.error(String.format("ADsaManager.processSdsaResponse failed to parse %s", decodedStr), e);
        }

        // Only "pressed", in any letter case, triggers the change-device path and returns. Any
        // other non-empty value is logged and falls through to passcode parsing.
        final String chgDeviceKey = map.get("chgdev");
        if (StringUtils.isNotEmpty(chgDeviceKey)) {
            if (CommonUtils2.equalsIgnoreCase(chgDeviceKey, "pressed")) {
                authHost.onChangeDevice();
                logger.info(String.format("ADsaManager.processSdsaResponse: handled '%s'.", chgDeviceKey));
                if (map.size() > 1) {
                    logger.error(String.format("ADsaManager.processSdsaResponse: recieved more than one response keys '%s'.", decodedStr));
                }
                return;
            } else {
                logger.error(String.format("ADsaManager.processSdsaResponse: unexpected response '%s' ( whole resp '%s')", chgDeviceKey, decodedStr));
            }
        }
        // Matched against the raw decoded text, so it accepts only one key with a digits-only
        // value and no spaces: {"k":"4711"} yields 4711, while {"k": "4711"} or a second key
        // fails.
        final Pattern p = Pattern.compile("\\{\\\"\\w+\\\"\\:\\\"(\\d+)\\\"\\}"); // single key with a numeric passcode value
        final Matcher matcher = p.matcher(decodedStr);
        if (matcher.matches()) {
            submitPasscodeToActivity(matcher.group(1), authHost);
        } else {
            logger.error("can not parse response: " + encodedB64);
        }
    }

    /**
     * @param fromUrl - passcode which server want to provide to INDIVIDUAL DSA.
     * @return Intent for opening INDIVIDUAL DSA
     */
    public static Intent resolveDsaIntent(String fromUrl) {
        boolean tryInitialIntent = Control.isPaperMode();

        Intent intent = buildDsaUriIntent("ibtwsdsa", fromUrl);
        List<ResolveInfo> resolvedViewIntents = getPackageManager().queryIntentActivities(intent, 0);

        logger.verbose(String.format("queryIntentActivities(whiteLabeled= %s, intent='%s')=%s", tryInitialIntent, intent, resolvedViewIntents));

        // A null return tells callers, such as selectChallengeProcessor and startSdsa, that no
        // activity can handle the intent.
        if (resolvedViewIntents.isEmpty()) {
            intent = buildDsaUriIntent("ibtwsdsa", fromUrl);
            resolvedViewIntents = getPackageManager().queryIntentActivities(intent, 0);
            logger.verbose(" queryIntentActivities(whiteLabeled=false)=" + resolvedViewIntents);
            if (!resolvedViewIntents.isEmpty()) {
                logger.info("handyDSA is not available - will be used available IB Key(sDSA)");
            }
        }

        return resolvedViewIntents.isEmpty() ? null : intent;
    }

    public static PackageManager getPackageManager() {
        return AppFacade.getPlatformAccess().getContext().getPackageManager();
    }

    /**
     * Builds a VIEW intent for the given scheme with the "TWS" host and the given path.
     */
    public static Intent buildDsaUriIntent(final String scheme, final String fromUrl) {
        final Uri dsaUri = Uri.parse(scheme + "://TWS/" + fromUrl);
        final Intent browseIntent = new Intent(Intent.ACTION_VIEW, dsaUri);
        // setFlags replaces any flags already on the intent with just this one.
        browseIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return browseIntent;
    }

    /**
     * @param dsaActivity Activity which starts DSA.
     * @param fromUrl     - passcode which server want to provide to INDIVIDUAL DSA.
     */
    public static boolean startSdsa(final Activity dsaActivity, final String fromUrl) {
        // The tracker is told about the start only when an activity actually launched.
        logger.debug("ADsaManager.startSdsa() " + fromUrl, true);
        final Intent dsaIntent = resolveDsaIntent(fromUrl);
        boolean result = false;
        if (dsaIntent != null) {
            result = startSdsaActivity(dsaActivity, dsaIntent);
            logger.debug(" Sdsa started=" + result, true);
            if (result) {
                backgroundDisconnectTracker.onSdsaStarted(dsaActivity);
            }
        } else {
            logger.warning("IB Key(DSA) not available");
        }

        return result;
    }

    public static void clearBackgroundDisconnect() {
        backgroundDisconnectTracker.clear();
    }

    /**
     * Returns the message once and clears the tracker, so a second call returns null until another
     * background disconnect is recorded.
     */
    public static String getBackgroundDataDisabledMessage() {
        if (backgroundDisconnectTracker.isDisconnected()) {
            logger.debug("ADsaManager.verifyDisconnectedInBackground() with wasDisconnectedInBackground - show BACKGROUND_DATA_DISABLED_MSG", true);
            backgroundDisconnectTracker.clear();
            // Fills the format string with the opening link tag, the closing tag and the localized
            // setting name, in that order.
            Object[] messageParams = {
                    "<a href='" + "datausage://x" + "'>",
                    "</a>",
                    StringResources.getString(StringIds.data_usage_setting)
            };
            // Newlines become <br/> because the text is wrapped as HTML.
            return "<html>" + StringResources.getFormattedString(StringIds.background_data_disabled_msg, messageParams).replace("\n", "<br/>") + "</html>";
        } else {
            return null;
        }
    }

    public static boolean isDisconnectedInBackground() {
        return backgroundDisconnectTracker.isDisconnected();
    }

    /**
     * The two constants without arguments use the no-arg constructor, so only MERGED and
     * STANDALONE report a verified challenge.
     */
    public enum DsaChallengeProcessor {
        MERGED_NOT_ACTIVATED,
        MERGED_CHALLENGE_MISSMATCH,
        MERGED(true),
        STANDALONE(true);

        private final boolean m_verified;

        DsaChallengeProcessor(boolean verified) {
            m_verified = verified;
        }

        DsaChallengeProcessor() {
            this(false);
        }

        public boolean challengeVerified() {
            return m_verified;
        }
    }
}
