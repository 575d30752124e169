package com.connection.auth2;

import java.nio.charset.StandardCharsets;

/**
 * The first packet of the challenge authentication (class id 1690): the login name, as a 4-byte
 * length and its UTF-8 bytes.
 */
public class AuthenticationRequest {

    public final String loginName;

    public AuthenticationRequest(String loginName) {
        this.loginName = loginName != null ? loginName : "";
    }

    public byte[] encode() {
        byte[] name = loginName.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[4 + name.length];
        System.arraycopy(ByteEncoder.fromInt(name.length), 0, result, 0, 4);
        System.arraycopy(name, 0, result, 4, name.length);
        return result;
    }
}
