package app.action;

import AlvoVik.LorvaViaClient;
import AlvoVik.SecondFactorType;

import android.content.res.Resources;

import atws.lorvavia.LorvaViaPresetText;
import atws.shared.persistent.ConfigStorage;

import keyapi.callback.RenderedValue;
import keyapi.callback.ValueFactory;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app's models: the enable-user model whose activation clears a pending device-identity
 * recovery and whose picture challenge is downloaded, and the checks of what the user types.
 */
class AppModelProvider extends ModelProvider {
    AppModelProvider(Resources resources) {
        super(resources);
    }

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
        return new EnableUserModel(modelProvider, sessionId) {
            @Override
            public ActivateAction createActivateAction(LorvaViaClient apiClient, String userName, String pin) {
                return new ActivateAction(apiClient, userName, pin) {
                    @Override
                    public void perform() {
                        if (ConfigStorage.instance != null) {
                            ConfigStorage.instance.setUuidChanged(false);
                        }
                    }
                };
            }

            @Override
            public SecondFactorResult createSecondFactorAction(SecondFactorType secondFactorType, String challenge, String bingoUrl) {
                return new SecondFactorResult(secondFactorType, challenge, loadBitmap(bingoUrl), bingoUrl);
            }
        };
    }

    @Override
    public ValueFactory createResourceStore(Resources resources) {
        return new InputChecks();
    }

    /**
     * PINs have 4 to 16 characters (digits only when the setting asks for it); user names letters,
     * digits and . _ - @; challenges 4 to 16 digits.
     */
    static final class InputChecks implements ValueFactory {
        private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9._@-]+");
        private static final Pattern DIGITS = Pattern.compile("\\d+");

        @Override
        public RenderedValue forInt(int value) {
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
            if (value == null || value.trim().isEmpty()) {
                return LorvaViaPresetText.EMPTY;
            }
            return USER_NAME.matcher(value.trim()).matches() ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.INVALID_CHARACTERS;
        }

        @Override
        public RenderedValue validatePassword(String value) {
            return value == null || value.isEmpty() ? LorvaViaPresetText.EMPTY : LorvaViaPresetText.NO_TEXT;
        }

        @Override
        public RenderedValue validatePin(String value) {
            if (value == null || value.isEmpty()) {
                return LorvaViaPresetText.EMPTY;
            }
            if (value.length() < 4) {
                return LorvaViaPresetText.PIN_TOO_SHORT;
            }
            if (value.length() > 16) {
                return LorvaViaPresetText.PIN_TOO_LONG;
            }
            boolean digitsOnly = ConfigStorage.instance == null || ConfigStorage.instance.isLorvaViaPinNumersOnly();
            if (digitsOnly && !DIGITS.matcher(value).matches()) {
                return LorvaViaPresetText.INVALID_CHARACTERS;
            }
            return LorvaViaPresetText.NO_TEXT;
        }

        @Override
        public RenderedValue findRenderedValue(String challenge) {
            if (challenge == null || challenge.isEmpty()) {
                return LorvaViaPresetText.EMPTY;
            }
            return DIGITS.matcher(challenge).matches() && challenge.length() >= 4 && challenge.length() <= 16
                    ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.INVALID_CHALLENGE;
        }
    }
}
