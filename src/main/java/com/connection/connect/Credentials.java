package com.connection.connect;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

/**
 * The user's login data as the connection and the authentication code read it.
 */
public interface Credentials extends AccountConnection {

    String getLogin();

    String getPassword();

    String getSecondaryLogin();

    void setSecondaryLogin(String login);

    boolean hasSecondaryLogin();

    boolean isPaper();

    boolean hasPaperUserName();

    void setPaperUserName(String username);

    LoadedTokenData getToken();

    LoadedTokenDataList getLoadedTokenDataList();

    /** Key under which the user's stored data is kept. */
    String getStorageKey();

    /** Replaces the session key used for the next login. */
    void refreshSessionKey();

    @Override
    default String getLoginName() {
        return getLogin();
    }

    @Override
    default LoadedTokenDataList getTokenDataList() {
        return getLoadedTokenDataList();
    }

    @Override
    default String getOriginalUser() {
        return getLogin();
    }

    /** The server maps the login to a demo user: it becomes the secondary login. */
    @Override
    default void setDemoUser(String demoUser) {
        setSecondaryLogin(demoUser);
    }

    @Override
    default void setPaperUser(String paperUser) {
        setPaperUserName(paperUser);
    }
}
