package com.connection.connect;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

import java.util.Locale;

/**
 * The account an authentication runs for: its login name, password and stored tokens, and the
 * demo or paper user name the server maps the login to.
 */
public interface AccountConnection extends ConnectionHandle {

    String getLoginName();

    String getPassword();

    LoadedTokenDataList getTokenDataList();

    /** The login the user typed, before any demo/paper mapping. */
    String getOriginalUser();

    void setDemoUser(String demoUser);

    void setPaperUser(String paperUser);

    /** The stored token the login uses (a permanent token before a TST), null without one. */
    LoadedTokenData getToken();

    /** The region the user picked for the login (the partner region setting). */
    default String getRegion() {
        return atws.shared.persistent.ConfigStorage.instance.getPartnerRegion();
    }

    /** The region the server assigned to the session at login, null before. */
    default String getAlternateRegion() {
        return control.Control.getInstance().regionCode;
    }

    default boolean isAlternateRegion() {
        String alternate = getAlternateRegion();
        return alternate != null && !alternate.isEmpty() && !alternate.equalsIgnoreCase(getRegion());
    }

    /** The country of the device's locale. */
    default String getDeviceRegion() {
        return Locale.getDefault().getCountry();
    }

    /** Ends the session of this account. */
    default void close() {
        control.Control.getInstance().disconnect();
    }
}
