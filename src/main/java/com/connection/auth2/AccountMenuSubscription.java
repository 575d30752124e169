package com.connection.auth2;

import app.auth.AuthToken;
import app.logging.Logger;
import app.logging.StringSplitter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * XYZ message of the password phase of the authentication (id 773). A client whose phase is set
 * asks with a request (type 1, no fields of its own); after the password of the login request the
 * server sends the result (type 2) unasked. A result that passed carries the password level the
 * server accepted (the phase), the second factors it offers the session (the config's syntax,
 * "5.2a,4.2") and the session token embedded with the key of the protocol start (pc:
 * SessionCoding.embedSessionBytes, 64 bytes): the key becomes the conversion key and the token is
 * taken out of the bytes with it (convertTokenToK).
 */
public class AccountMenuSubscription extends XyzMessage {

    public static final int MESSAGE_ID = 773;

    public int phase;
    public String tokens;
    public byte[] tokenData;

    public AccountMenuSubscription(int messageType, Logger logger) {
        super(messageType, logger);
    }

    /** A message of this id as parsed from received bytes. */
    public AccountMenuSubscription(Logger logger) {
        super(logger);
    }

    @Override
    public int getMessageId() {
        return MESSAGE_ID;
    }

    @Override
    public void process(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
        if (getMessageType() == TYPE_RESULT && "PASSED".equals(result)) {
            protocol.setPhase(phase);
            if (tokens != null && !tokens.isEmpty()) {
                List offered = new ArrayList();
                List named = protocol.getPermissions() != null ? protocol.getPermissions() : Collections.emptyList();
                StringSplitter splitter = new StringSplitter(tokens, ",");
                while (splitter.hasNext()) {
                    AuthToken token = AuthToken.parse(splitter.next(), Collections.<String, String>emptyMap());
                    // a factor the protocol start named keeps its name
                    offered.add(named.contains(token) ? named.get(named.indexOf(token)) : token);
                }
                protocol.setPermissions(offered);
            }
            if (tokenData != null) {
                // the token of this login replaces any token of an earlier one
                protocol.setToken(null);
                protocol.setConversionKey(protocol.getClientKey());
                protocol.setLoadedToken(new LoadedTokenData(protocol.userId,
                        new TokenByteData(tokenData, TokenByteData.ENCRYPTION.PC_READY), XYZSessionTokenType.SOFT_TOKEN));
                protocol.convertTokenToK();
            }
        }
        super.process(protocol, callback);
    }

    @Override
    public void readFields(ByteArrayInputStream bais) throws IOException {
        if (getMessageType() == TYPE_RESULT) {
            phase = readInt(bais);
            tokens = readString(bais);
            int len = readInt(bais);
            if (len > bais.available()) {
                throw new IOException("XYZ token data longer than the message: " + len);
            }
            tokenData = len < 0 ? null : new byte[len];
            if (tokenData != null) {
                bais.read(tokenData, 0, len);
            }
        }
    }
}
