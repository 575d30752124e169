package atws.shared.persistent;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.logging.Logger;
import app.logging.StringUtils;
import storage.AvailabilityRecord;
import storage.Persistable;
import storage.TextDeserializable;
import utils.PrefixedLogger2;

/**
 * A list of items stored encrypted as one text value. Each item is written as a row of text fields
 * (encode) and read back from one (decode); rows and fields are joined with the record delimiters
 * and the whole text is encrypted.
 */
public abstract class CryptoBase implements Persistable, TextDeserializable {

    public static final String ROW_SEPARATOR = AvailabilityRecord.DELIMITER + AvailabilityRecord.DELIMITER;

    private final List m_items = new ArrayList();
    private final Logger m_logger;

    public CryptoBase(String logPrefix) {
        m_logger = new PrefixedLogger2(StringUtils.nullToEmpty(logPrefix) + getClass().getSimpleName());
    }

    public abstract String encrypt(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    public abstract String decrypt(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * The name under which this storage is known.
     */
    public abstract String keyFor(String key);

    public abstract Object decode(List fields);

    public abstract List encode(Object item);

    public List getItems() {
        return m_items;
    }

    public Logger getLogger() {
        return m_logger;
    }

    /**
     * Null when the text cannot be encrypted; the failure is logged.
     */
    @Override
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Object item : m_items) {
            if (sb.length() > 0) {
                sb.append(ROW_SEPARATOR);
            }
            StringBuilder row = new StringBuilder();
            for (Object field : encode(item)) {
                if (row.length() > 0) {
                    row.append(AvailabilityRecord.DELIMITER);
                }
                // Every field gets a leading marker so that empty fields never make two delimiters.
                row.append('.').append(AvailabilityRecord.escape(StringUtils.nullToEmpty(field == null ? null : field.toString())));
            }
            sb.append(row);
        }
        try {
            return encrypt(sb.toString());
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            m_logger.error(".serialize " + keyFor("") + " failed: " + e);
            return null;
        }
    }

    /**
     * Replaces the items with those of the text; text that cannot be decrypted leaves none.
     */
    @Override
    public void deserialize(String text) {
        m_items.clear();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        String plain;
        try {
            plain = decrypt(text);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            m_logger.error(".deserialize " + keyFor("") + " failed: " + e);
            return;
        }
        if (StringUtils.isEmpty(plain)) {
            return;
        }
        for (String row : plain.split(ROW_SEPARATOR)) {
            List<String> fields = new ArrayList<>();
            for (String field : row.split(AvailabilityRecord.DELIMITER, -1)) {
                fields.add(AvailabilityRecord.unescape(field.isEmpty() ? field : field.substring(1)));
            }
            m_items.add(decode(fields));
        }
    }
}
