package fix.session;

import app.logging.Logger;

import fix.session.FixMessageParser.ParsedFixMessage;

public class SecureConnectionHandler {

    public com.connection.jauthentication.crypt.MessageCipher encryptor;
    public com.connection.jauthentication.crypt.MessageCipher decryptor;
    public final com.connection.jauthentication.crypt.DhParams cipherContext;
    public final SslListener listener;
    public final Logger logger;
    public static boolean debugEnabled;
    public final String sessionName;

    public SecureConnectionHandler(SslListener l, String name, com.connection.connect.ConnectionInfo ci, Logger log) {
        sessionName = name;
        logger = log;
        // The cipher context is built once per handler from the connection info and is reused by
        // verify and by both ciphers.
        cipherContext = com.connection.jauthentication.crypt.CipherFactory.createAlgorithm(ci, log);
        listener = l;
    }

    public void handleErrorResponse(ParsedFixMessage parsedMessage) {
        // The code field comes before the text field; a non-numeric code throws
        // NumberFormatException before the listener is told.
        int errCode = Integer.parseInt(parsedMessage.getFields().nextToken());
        String errorMessageText = parsedMessage.getFields().nextToken();
        logger.warning(sessionName + ": Received NS_ERROR_RESPONSE type=" + errCode + "  msg=" + errorMessageText);
        listener.onSecureFailed();
    }

    public void handleRedirect(ParsedFixMessage parsedMessage) {
        String redirectUrl = parsedMessage.getFields().nextToken();
        logger.log(sessionName + ": NS_SECURE_REDIRECT redirect " + redirectUrl);
        listener.onRedirect(redirectUrl);
    }

    public void handleSecureStart(ParsedFixMessage parsedMessage) {
        if (parsedMessage.getPosition() >= 0) {
            // The text after the ";type;" delimiter is what gets verified.
            String str = parsedMessage.getText().substring(parsedMessage.getPosition() + parsedMessage.getDelimiter().length());
            com.connection.jauthentication.crypt.AuthResult authResult = cipherContext.verify(str);

            if (authResult.isSuccess()) {
                this.encryptor = com.connection.jauthentication.crypt.CipherFactory.createCipher(cipherContext, true, logger);
                this.decryptor = com.connection.jauthentication.crypt.CipherFactory.createCipher(cipherContext, false, logger);
                // Unready ciphers are only logged: the listener still receives
                // onSecureEstablished, and getCipher keeps returning null until the encryptor is
                // ready.
                if (!this.encryptor.isReady() || !this.decryptor.isReady()) {
                    logger.log(sessionName + ": Decryptor or Encryptor is not valid");
                }
                listener.onSecureEstablished();
            } else {
                logger.warning(sessionName + ": Cannot init CipherContext for:" + parsedMessage);
                listener.onInvalidCertificate(authResult.getValidity());
            }
        } else {
            logger.error(sessionName + ": Cannot parse NS_SECURE_CONNECTION_START for:" + parsedMessage);
            listener.onSecureFailed();
        }
    }

    public void handleSecureError(ParsedFixMessage parsedMessage) {
        String warning = parsedMessage.getFields().nextToken();
        // Only the exact field "1" lets the session proceed; "0" or any other value fails it.
        boolean okToProceed = "1".equals(parsedMessage.getFields().nextToken());
        logger.warning(sessionName + ".NS_SECURE_ERROR: " + warning + "; okToProceed: " + okToProceed);
        if (okToProceed) {
            listener.onSecureEstablished();
        } else {
            listener.onSecureFailed();
        }
    }

    public void handleUnknown(ParsedFixMessage parsedMessage) {
        logger.warning(sessionName + ": Unknown message in:" + parsedMessage);
    }

    /**
     * This message type only produces an error log here, and the listener is not told.
     */
    public void handleUnexpected(ParsedFixMessage line) {
        logger.error(sessionName + ": Received NS_SECURE_MESSAGE in unexpected context:" + line);
    }

    public com.connection.jauthentication.crypt.MessageCipher getDecryptor() {
        return decryptor;
    }

    public com.connection.jauthentication.crypt.MessageCipher getEncryptor() {
        return encryptor;
    }

    /**
     * The cipher for outgoing messages once the secure session is up and ready, null before.
     */
    public com.connection.jauthentication.crypt.MessageCipher getCipher() {
        com.connection.jauthentication.crypt.MessageCipher e = encryptor;
        return e != null && e.isReady() ? e : null;
    }

    public com.connection.jauthentication.crypt.DhParams getCipherContext() {
        return cipherContext;
    }
}
