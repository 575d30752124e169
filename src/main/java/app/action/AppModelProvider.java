/*
 * Builds the authenticator's models from a tag string and supplies the checks for what the user
 * types. createModel compares the tag with each model class's tag constant in turn and returns a
 * new model bound to this provider and the given session; a tag that matches none throws. The
 * enable-user model comes from createEnableUserModel, so its two overridden factories apply
 * wherever it is made. createResourceStore ignores its Resources argument and returns an
 * InputChecks, whose validators answer with a LorvaViaPresetText value in which NO_TEXT means the
 * input passed.
 */
package app.action;

import AlvoVik.LorvaViaClient;
import AlvoVik.SecondFactorType;

import android.content.res.Resources;

import app.session.SessionActivation;

import authorization.AuthorizationCallback;

import cardmodel.AccountController;
import cardmodel.DebitCardModel;

import directdebit.DirectDebitModel;

import ibkeycheck.LorvaViaCheckModel;

import model.RecoveryModel;

import atws.lorvavia.LorvaViaPresetText;
import atws.shared.persistent.ConfigStorage;

import keyapi.callback.RenderedValue;
import keyapi.callback.ValueFactory;

import phone.PhoneModel;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app's models: each kind by its tag, the enable-user model whose activation clears a pending
 * device-identity recovery and whose picture challenge is downloaded, and the checks of what the
 * user types.
 */
class AppModelProvider extends ModelProvider {
    /**
     * The resources go to the superclass unchanged; nothing in this class keeps them.
     */
    AppModelProvider(Resources resources) {
        super(resources);
    }

    /**
     * The model is bound to the provider passed in, not necessarily to this one; createModel
     * builds its SmsModel directly, so overriding this method does not change what createModel
     * returns.
     */
    @Override
    public SmsModel createSmsModel(ModelProvider modelProvider, String sessionId) {
        return new SmsModel(modelProvider, sessionId);
    }

    @Override
    public SecondFactorModel createSecondFactorModel(ModelProvider modelProvider, String sessionId) {
        return new SecondFactorModel(modelProvider, sessionId);
    }

    @Override
    public EnableUserModel createEnableUserModel(ModelProvider modelProvider, String sessionId) {
        // The anonymous subclass changes only how the activation action and the second-factor
        // result are made; everything else comes from EnableUserModel.
        return new EnableUserModel(modelProvider, sessionId) {
            @Override
            public ActivateAction createActivateAction(LorvaViaClient apiClient, String userName, String pin) {
                return new ActivateAction(apiClient, userName, pin) {
                    @Override
                    public void perform() {
                        // perform here only resets the changed-device-identity flag, and skips
                        // even that while ConfigStorage has no instance.
                        if (ConfigStorage.instance != null) {
                            ConfigStorage.instance.setUuidChanged(false);
                        }
                    }
                };
            }

            @Override
            public SecondFactorResult createSecondFactorAction(SecondFactorType secondFactorType, String challenge, String bingoUrl) {
                // The picture is loaded from the URL while the result is built, and the URL is
                // kept alongside the bitmap.
                return new SecondFactorResult(secondFactorType, challenge, loadBitmap(bingoUrl), bingoUrl);
            }
        };
    }

    @Override
    public BaseModel createModel(String tag, String sessionId) {
        // A null tag throws NullPointerException here, since equals is called on it; the first
        // matching branch wins, so if two constants were equal the later model could never be
        // made.
        if (tag.equals(EnableUserModel.region)) {
            return createEnableUserModel(this, sessionId);
        } else if (tag.equals(ChangePinModel.tag)) {
            return new ChangePinModel(this, sessionId);
        } else if (tag.equals(CustomerVerificationModel.tag)) {
            return new CustomerVerificationModel(this, sessionId);
        } else if (tag.equals(RequestPushModel.tag)) {
            return new RequestPushModel(this, sessionId);
        } else if (tag.equals(SessionActivation.SESSION_ID_KEY)) {
            return new SessionActivation(this, sessionId);
        } else if (tag.equals(PhoneModel.CONTROLLER_ID)) {
            return new PhoneModel(this, sessionId);
        } else if (tag.equals(LorvaViaNewPasswordCallbacks.SCREEN_ID)) {
            return new LorvaViaNewPasswordCallbacks(this, sessionId);
        } else if (tag.equals(AuthorizationCallback.UUID_RECOVERY_KEY)) {
            return new AuthorizationCallback(this, sessionId);
        } else if (tag.equals(WelcomeCallbacks.TYPE)) {
            return new WelcomeCallbacks(this, sessionId);
        } else if (tag.equals(SmsModel.TAG)) {
            return new SmsModel(this, sessionId);
        } else if (tag.equals(SecondFactorModel.TAG)) {
            return new SecondFactorModel(this, sessionId);
        } else if (tag.equals(PhoneNumberModel.TAG)) {
            return new PhoneNumberModel(this, sessionId);
        } else if (tag.equals(DebitCardModel.TAG)) {
            return new DebitCardModel(this, sessionId);
        } else if (tag.equals(AccountController.TAG)) {
            return new AccountController(this, sessionId);
        } else if (tag.equals(DirectDebitModel.NAME)) {
            return new DirectDebitModel(this, sessionId);
        } else if (tag.equals(LorvaViaCheckModel.NAME)) {
            return new LorvaViaCheckModel(this, sessionId);
        } else if (tag.equals(RecoveryModel.FLOW_TAG)) {
            return new RecoveryModel(this, sessionId);
        }
        // Unknown tags fail loudly rather than yielding null, so a caller never gets a model of
        // the wrong kind.
        throw new IllegalArgumentException("No model kind has the tag " + tag);
    }

    @Override
    public ValueFactory createResourceStore(Resources resources) {
        // Each call returns a new InputChecks; it holds no state, so any of these instances gives
        // the same answers.
        return new InputChecks();
    }

    /**
     * PINs have 4 to 16 characters (digits only when the setting asks for it); user names letters,
     * digits and . _ - @; challenges 4 to 16 digits; activation codes and session ids letters,
     * digits and -; responses anything but blank.
     */
    static final class InputChecks implements ValueFactory {
        /**
         * The hyphen is last in the class, so it is a literal: "j.doe@x-1" matches, while "j doe"
         * fails because of the space.
         */
        private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9._@-]+");
        private static final Pattern DIGITS = Pattern.compile("\\d+");
        /**
         * Unlike USER_NAME, dots, underscores and @ are refused: "AB-12" matches, "AB_12" does
         * not.
         */
        private static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9-]+");

        @Override
        public RenderedValue forInt(int value) {
            // The value is captured now and turned into text only when the rendered value is asked
            // for it.
            return () -> String.valueOf(value);
        }

        @Override
        public RenderedValue forName(String value) {
            return () -> value;
        }

        @Override
        public RenderedValue forKey(String value) {
            return () -> value;
        }

        @Override
        public RenderedValue forValue(String value) {
            return () -> value;
        }

        @Override
        public RenderedValue forDouble(double doubleValue) {
            // Locale.US fixes the decimal point as a dot regardless of the device language, and
            // %.2f rounds to two places: 3.14159 gives "3.14", 2.5 gives "2.50".
            return () -> String.format(Locale.US, "%.2f", doubleValue);
        }

        @Override
        public RenderedValue forText(String value) {
            return () -> value;
        }

        @Override
        public RenderedValue forSymbol(String value) {
            return () -> value;
        }

        @Override
        public RenderedValue forPath(String value) {
            return () -> value;
        }

        @Override
        public RenderedValue forUrl(String value) {
            return () -> value;
        }

        @Override
        public RenderedValue validateUsername(String value) {
            // Surrounding spaces are trimmed before both checks: " bob " passes, "   " is EMPTY.
            if (value == null || value.trim().isEmpty()) {
                return LorvaViaPresetText.EMPTY;
            }
            return USER_NAME.matcher(value.trim()).matches() ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.INVALID_CHARACTERS;
        }

        @Override
        public RenderedValue validatePassword(String value) {
            // Only emptiness is checked and nothing is trimmed, so a password of spaces passes.
            return value == null || value.isEmpty() ? LorvaViaPresetText.EMPTY : LorvaViaPresetText.NO_TEXT;
        }

        @Override
        public RenderedValue validatePin(String value) {
            // Length is checked before characters and without trimming: "ab" is PIN_TOO_SHORT
            // rather than INVALID_CHARACTERS, and 17 digits give PIN_TOO_LONG.
            if (value == null || value.isEmpty()) {
                return LorvaViaPresetText.EMPTY;
            }
            if (value.length() < 4) {
                return LorvaViaPresetText.PIN_TOO_SHORT;
            }
            if (value.length() > 16) {
                return LorvaViaPresetText.PIN_TOO_LONG;
            }
            // Without a ConfigStorage instance the stricter digits-only rule is used; then "12a4"
            // is INVALID_CHARACTERS, while with the setting off it passes.
            boolean digitsOnly = ConfigStorage.instance == null || ConfigStorage.instance.isLorvaViaPinNumersOnly();
            if (digitsOnly && !DIGITS.matcher(value).matches()) {
                return LorvaViaPresetText.INVALID_CHARACTERS;
            }
            return LorvaViaPresetText.NO_TEXT;
        }

        @Override
        public RenderedValue getRenderedValue(String response) {
            // A response of spaces counts as empty.
            return response == null || response.trim().isEmpty() ? LorvaViaPresetText.EMPTY : LorvaViaPresetText.NO_TEXT;
        }

        @Override
        public RenderedValue validateActivationCode(String code) {
            if (code == null || code.trim().isEmpty()) {
                return LorvaViaPresetText.EMPTY;
            }
            // The code is trimmed first, so " AB-12 " passes.
            return ALPHANUMERIC.matcher(code.trim()).matches() ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.INVALID_CHARACTERS;
        }

        @Override
        public RenderedValue validateSessionId(String sessionId) {
            // Session ids follow exactly the activation-code rules.
            return validateActivationCode(sessionId);
        }

        @Override
        public RenderedValue findRenderedValue(String challenge) {
            // The challenge is not trimmed and every failure is one result: "123" and " 1234" both
            // give INVALID_CHALLENGE, "12345" gives NO_TEXT; \d here matches only ASCII 0-9.
            if (challenge == null || challenge.isEmpty()) {
                return LorvaViaPresetText.EMPTY;
            }
            return DIGITS.matcher(challenge).matches() && challenge.length() >= 4 && challenge.length() <= 16
                    ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.INVALID_CHALLENGE;
        }
    }
}
