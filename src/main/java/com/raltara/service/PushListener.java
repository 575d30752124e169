package com.raltara.service;

/**
 * Told by the push service what arrives on the push socket.
 */
public interface PushListener {

    /** The data of a push message (tag 58 of a "U" message). */
    void onPushData(String data);

    /** A status text of the push session (connecting, logged on, errors). */
    void onPushStatus(String status);
}
