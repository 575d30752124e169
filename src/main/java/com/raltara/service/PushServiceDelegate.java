package com.raltara.service;

import com.connection.connect.ConnectionInfo;

import java.util.List;

/**
 * What the push service needs from the app: where the push farm is, the logon parameters of the
 * device, the store of the push request ids already handled, and what to do with push data.
 */
public interface PushServiceDelegate {

    /** The address of the push farm (IB_PUSH_SERVICE_FARM), null when none is configured. */
    ConnectionInfo getConnectionInfo();

    /** Device, push token and app version for the logon; null while the device has no token. */
    ConnectParams getConnectParams();

    /** The push request ids handled most recently, oldest first. */
    List getRequestIds();

    void saveRequestIds(List requestIds);

    /** The data of a push message, after it was acknowledged to the server. */
    void onPushData(String data);
}
