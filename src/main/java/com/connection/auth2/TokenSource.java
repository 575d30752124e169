/*
 * Loads stored tokens into a given list and exposes a connection handle.
 */
package com.connection.auth2;

import com.connection.connect.ConnectionHandle;

public interface TokenSource {

    boolean loadTokens(LoadedTokenDataList loadedTokenDataList);

    ConnectionHandle getConnection();
}
