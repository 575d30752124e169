/*
 * Wraps a session token with an expiry time in epoch milliseconds. Long.MAX_VALUE means no expiry,
 * and getTokenIfValid returns null once the current time reaches expiresAt.
 */
package com.connection.auth2;

public class ExpiringToken {


    public final XYZSessionToken token;
    public long expiresAt;

    public ExpiringToken(XYZSessionToken token) {
        expiresAt = Long.MAX_VALUE;
        this.token = token;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void clearExpiry(){
        expiresAt = Long.MAX_VALUE;
    }

    public XYZSessionToken getTokenIfValid(){
        long currentTime = System.currentTimeMillis();
        return currentTime < expiresAt ? token : null;
    }

}
