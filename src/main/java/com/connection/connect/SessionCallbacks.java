package com.connection.connect;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

/**
 * What a session without a user form (the push session) tells the authentication code about
 * itself.
 */
public interface SessionCallbacks extends AccountConnection {

    String getHostName();

    void setAccount(String account);

    String getAccountId();

    String getUserName();

    void setUserName(String userName);

    boolean isDemo();

    boolean isReadOnly();

    LoadedTokenDataList getAvailableTokens();

    LoadedTokenData getCurrentToken();

    void onSessionClosed();

    boolean isAutoLogin();

    /** The token of the session: the current one, else the first of the available tokens. */
    @Override
    default LoadedTokenData getToken() {
        LoadedTokenData token = getCurrentToken();
        if (token == null) {
            LoadedTokenDataList tokens = getAvailableTokens();
            token = tokens != null ? tokens.first() : null;
        }
        return token;
    }

    @Override
    default String getLoginName() {
        return getUserName();
    }

    @Override
    default LoadedTokenDataList getTokenDataList() {
        return getAvailableTokens();
    }

    @Override
    default String getOriginalUser() {
        return getUserName();
    }

    @Override
    default void setDemoUser(String demoUser) {
        setUserName(demoUser);
    }

    @Override
    default void setPaperUser(String paperUser) {
        setUserName(paperUser);
    }
}
