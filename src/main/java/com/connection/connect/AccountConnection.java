package com.connection.connect;

import com.connection.auth2.LoadedTokenDataList;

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
}
