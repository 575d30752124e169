/*
 * Builds the key exchange message from the cipher parameters: the header, then padding, a key
 * version, the generator and the prime, each followed by ';'. getMessage and toString both return
 * this same text. The message is flagged as an NS message that is not sensitive and never times
 * out.
 */
package fix.session;

import app.logging.StringUtils;
import com.connection.auth2.TokenCodingUtil;
import com.connection.connect.HandshakeMessage;
import com.connection.connect.OutgoingMessage;

import java.math.BigInteger;

public class KeyExchangeRequest extends FixMessageBase implements HandshakeMessage, OutgoingMessage {

    public final BigInteger publicKey;
    public final BigInteger sharedKey;
    public final int keyVersion;

    public KeyExchangeRequest(com.connection.jauthentication.crypt.DhParams cipherContext) {
        // The superclass takes the version first, so NS_KEY_EXCHANGE_REQUEST becomes versionMajor
        // and 0x26 becomes msgType.
        super(NS_KEY_EXCHANGE_REQUEST, 0x26);
        // With the default version 0x33 and msgType 0x26 the two parts differ, so keyVersion is
        // 0x33.
        keyVersion = compareVersionPart(getVersion(), getMsgType());
        publicKey = cipherContext.getGenerator();
        sharedKey = cipherContext.getPrime();
    }

    @Override
    public long getTimeout() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isSensitive() {
        return false;
    }

    @Override
    public boolean isLogon() {
        return false;
    }

    @Override
    public boolean isNsMessage() {
        return true;
    }

    @Override
    public String getRequestId() {
        return null;
    }

    public String toString() {
        return buildHeader();
    }

    @Override
    public String getMessage() {
        return buildHeader();
    }

    @Override
    public void markSent(boolean v) {

    }

    @Override
    public String textFor(String in) {
        return in;
    }

    @Override
    public boolean isChallenge() {
        return false;
    }

    @Override
    public String buildHeader() {
        StringBuilder line = new StringBuilder(super.buildHeader());
        line.append(getPadding()).append(';');
        line.append(keyVersion).append(';');
        // The generator bytes, and the prime bytes with leading zeros stripped, are fitted to 32
        // and 128 bytes before conversion to text.
        line.append(StringUtils.bytesToString(StringUtils.fitToLength(publicKey.toByteArray(), 32))).append(';');
        line.append(StringUtils.bytesToString(StringUtils.fitToLength(TokenCodingUtil.stripLeadingZeros(sharedKey.toByteArray()), 128))).append(';');
        return line.toString();
    }

    public final int getPadding() {
        return 0;
    }
}
