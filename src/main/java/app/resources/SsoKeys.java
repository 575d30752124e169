package app.resources;

import atws.app.R;

import resources.StringResources;

/**
 * The SSO targets that the welcome screen sends in paper mode for login and sign-up. They are
 * string resources of the build, so a build without them leaves them empty.
 */
public final class SsoKeys {

    public static final String LOGIN_SSO_KEY = StringResources.getString(R.string.login_sso_key);
    public static final String SIGNUP_SSO_KEY = StringResources.getString(R.string.signup_sso_key);

    private SsoKeys() {
    }
}
