/*
 * Gives read access to a session's id, token and state, the state typed as a ComboContract.
 */
package control;

import app.contracts.ComboContract;

public interface SessionInfo {

    String getSessionId();

    String getSessionToken();

    ComboContract getSessionState();
}
