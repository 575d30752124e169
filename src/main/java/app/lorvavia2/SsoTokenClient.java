package app.lorvavia2;

import AlvoVik.SecondFactorType;

import app.action.BaseModel;

import java.io.IOException;

/**
 * Debug-menu calls that change a test user on the key service. They block, so they run off the
 * UI thread.
 */
public final class SsoTokenClient {
    /**
     * The second factors a test user can be switched to.
     */
    public static final String[] tokenTypes = names();

    private SsoTokenClient() {
    }

    public static String ssoToken(String user, String type) throws IOException {
        return BaseModel.createDefaultApi().resetTestSecondFactor(user, type);
    }

    public static String setPassword(String user) throws IOException {
        return BaseModel.createDefaultApi().resetTestPassword(user);
    }

    private static String[] names() {
        SecondFactorType[] types = SecondFactorType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].name();
        }
        return names;
    }
}
