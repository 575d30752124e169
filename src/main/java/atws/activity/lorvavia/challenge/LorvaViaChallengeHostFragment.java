/*
 * Host fragment for the challenge screen that turns the activity's launching intent into a
 * ConfigBuilder for LorvaViaChallengeController. A seamless authentication URL takes priority,
 * then a challenge with its verifier and flags. With neither, the config has no challenge and
 * carries only the contact-us PIN flag. For an ACTION_VIEW deep link the URL comes from
 * parseSeamlessUrl; for other intents it is read from an extra.
 */
package atws.activity.lorvavia.challenge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import atws.activity.lorvavia.LorvaViaHostFragment;

import java.nio.charset.StandardCharsets;

import app.options.ConfigBuilder;

import app.logging.StringUtils;

import app.push.PushMessageHandler;

import org.json.JSONObject;

import phone.PhoneModel;

public class LorvaViaChallengeHostFragment extends LorvaViaHostFragment<LorvaViaChallengeController, PhoneModel> {

    public static Bundle createArguments(Intent intent) {
        Bundle bundle = new Bundle();
        // The whole intent is stored as a Parcelable, so createController2 can read its action,
        // data and extras whenever the controller is built from these arguments.
        bundle.putParcelable("atws.activity.lorvavia.challenge.Arguments", intent);
        return bundle;
    }

    @Override
    public LorvaViaChallengeController createController2(Bundle savedInstanceState, int containerViewId) {
        Intent intent = getArguments().getParcelable("atws.activity.lorvavia.challenge.Arguments");
        String seamlessAuthUrl;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            log.info(getClass().getSimpleName() + ".createController(...) - Implicit intent - uri=" + uri);
            seamlessAuthUrl = parseSeamlessUrl(uri);
        } else {
            seamlessAuthUrl = intent.getStringExtra("atws.auth.seamless.auth_url");
            log.info(getClass().getSimpleName() + ".createController(...) - Explicit intent - seamlessAuthUrl=" + seamlessAuthUrl);
        }
        ConfigBuilder config;
        // A deep link whose payload fails to parse yields null, so it falls through to the
        // challenge and contact-us checks below.
        if (StringUtils.isNotEmpty(seamlessAuthUrl)) {
            // Without the notification-time extra, the current time is used as the timeout value.
            long timeout = intent.getLongExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
            config = new ConfigBuilder(null).setSeamlessUrl(seamlessAuthUrl).setTimeout(timeout);
        } else {
            String challenge = intent.getStringExtra("atws.auth.challenge");
            if (StringUtils.isNotEmpty(challenge)) {
                String verifier = intent.getStringExtra("atws.auth.verifier");
                boolean readOnlyPresented = intent.getBooleanExtra("atws.form.login.ro", false);
                boolean multipleSecondFactor = intent.getBooleanExtra("atws.auth.multiplesecondfactor", false);
                boolean cachedChallenge = intent.getBooleanExtra("atws.lorvavia.pushless", false);
                // Missing boolean extras default to false, and a missing verifier extra is null.
                config = new ConfigBuilder(challenge)
                        .setVerifier(verifier)
                        .setReadOnly(readOnlyPresented)
                        .setMultipleSecondFactor(multipleSecondFactor)
                        .setCached(cachedChallenge);
            } else {
                boolean isContactUsPin = intent.getBooleanExtra("atws.auth.contact.us.pin", false);
                config = new ConfigBuilder(null).setContactUsPin(isContactUsPin);
            }
        }
        return new LorvaViaChallengeController(savedInstanceState, this, containerViewId, config);
    }

    /**
     * Reads query parameter "S", decodes it as URL-safe Base64, parses the bytes as UTF-8 JSON and
     * returns the auth URL that PushMessageHandler.getAuthUrl finds in it. A null URI, a missing
     * parameter, invalid Base64, or JSON for which parseJson returns null all end at the error log
     * and return null.
     */
    public final String parseSeamlessUrl(Uri deepLinkUri) {
        if (deepLinkUri != null) {
            String encodedPayload = deepLinkUri.getQueryParameter("S");
            if (encodedPayload != null) {

                // Malformed Base64 falls through to the log below.
                byte[] decodedPayload;
                try {
                    decodedPayload = Base64.decode(encodedPayload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE);
                } catch (IllegalArgumentException e) {
                    decodedPayload = null;
                }

                JSONObject jsonObject = decodedPayload == null ? null : PushMessageHandler.parseJson(new String(decodedPayload, StandardCharsets.UTF_8));
                if (jsonObject != null) {
                    String authUrl = PushMessageHandler.getAuthUrl(jsonObject);
                    return authUrl;
                }
            }
        }

        log.err("Failed to extract seamlessAuthUrl from DeepLink. Uri=" + deepLinkUri);
        return null;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaChallengeHostFragment";
    }
}
