/*
 * Holds the parameters for one push connection: host, device, password, username, an auth token
 * and a suppression time. Setters return the same instance so calls can be chained. Getters return
 * the fields as stored, except getTokenId, which asks the token for its decrypted id. toString
 * builds a ";"-joined summary of the parts that are set and leaves out the password and username.
 */
package com.raltara.service;

import app.logging.StringUtils;
import com.connection.auth2.LoadedTokenData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConnectParams {

    /**
     * Formats suppressedUntil for toString as month/day, then hour:minute on a 24-hour clock.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM/dd-HH:mm", Locale.ENGLISH);   // force English Locale

    public String host;
    public String device;
    public String password;
    public LoadedTokenData authToken;
    /**
     * Epoch milliseconds until which connecting is suppressed; 0 means no suppression, and
     * toString then leaves it out.
     */
    public long suppressedUntil;
    public String username;

    public ConnectParams setDevice(String device) {
        this.device = device;
        return this;
    }

    public String getDevice() {
        return device;
    }

    public ConnectParams setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ConnectParams setAuthToken(LoadedTokenData authToken) {
        this.authToken = authToken;
        return this;
    }

    /**
     * An auth token must be set first; with none set, this call throws NullPointerException.
     */
    public String getTokenId() {
        return authToken.getDecryptedId();
    }

    public ConnectParams setHost(String host) {
        this.host = host;
        return this;
    }

    public String getHost() {
        return host;
    }

    public long getSuppressedUntil() {
        return suppressedUntil;
    }

    public ConnectParams setSuppressedUntil(long suppressedUntil) {
        this.suppressedUntil = suppressedUntil;
        return this;
    }

    public LoadedTokenData getAuthToken() {
        return authToken;
    }

    public ConnectParams setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        // Example: host "h", no token, device "d" and suppressedUntil 0 give "Host=h;device=d". A
        // ";" is added before a part only when some text already precedes it.
        StringBuilder retVal = new StringBuilder();
        if (StringUtils.isNotEmpty(host))
            retVal.append(String.format("Host=%s", host));
        if (null != authToken) {
            if (0 < retVal.length()) {
                retVal.append(";");
            }
            // The token adds its own toString text, with no label in front.
            retVal.append(authToken);
        }
        if (StringUtils.isNotEmpty(device)) {
            if (0 < retVal.length()) {
                retVal.append(";");
            }
            retVal.append("device=");
            retVal.append(device);
        }
        if (0 != suppressedUntil) {
            if (0 < retVal.length()) {
                retVal.append(";");
            }
            retVal.append("Connect suppressed until " + TIME_FORMAT.format(new Date(suppressedUntil)));
        }

        return retVal.toString();
    }

}
