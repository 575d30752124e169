/*
 * Base for the one-time-code step handed to the callback. It keeps the token info it was created
 * with and leaves the three channel requests and the blocked check to subclasses, as
 * runSecurityCodeFlow supplies them.
 */
package com.connection.auth2;

import java.util.List;

public abstract class OtpProcessor extends AuthProcessor {


    public final AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo;

    public OtpProcessor(List authorizations,
                        AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo,
                        String id) {
        super(authorizations, id);
        this.tokenInfo = tokenInfo;
    }

    @Override
    public String getProcessorName() {
        return "OneTimePassCodeProcessor";
    }

    public abstract void sendSmsCode();

    public abstract void sendVoiceCode();

    public abstract void sendEmailCode();

    public abstract boolean isChannelBlocked();

    public AuthenticationMessageSWTK.SwtkTokenInfo getTokenInfo() {
        return tokenInfo;
    }

}
