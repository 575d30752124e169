/*
 * Holds one session token as a record of string fields on top of EncryptedStorage. encode and
 * toRecord turn a LoadedTokenData into seven strings, and decode turns a record back, with default
 * values for the trailing fields when they are absent. The token is item 0 of getItems. storeToken
 * replaces that list and calls notifySaved, which runs the save action supplied by the owner.
 * Clearing and timestamp updates build a new token and store it through storeTokenSafely.
 */
package atws.shared.persistent;

import android.util.Base64;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import app.logging.StringUtils;

import atws.shared.app.AppPlatformInfo;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

public class TokenStorage extends EncryptedStorage {

    public final Runnable saveAction;

    public TokenStorage(final String logPrefix, final Runnable saveAction) {
        super(logPrefix);
        this.saveAction = saveAction;
    }

    @Override
    public String keyFor(final String key) {
        // Prefixes every key, so "abc" becomes "TokenStorage:abc".
        return "TokenStorage:" + key;
    }

    @Override
    public LoadedTokenData decode(final List dataElements) {
        // Fields are read in the order id, type, Base64 data and timestamp, followed by optional
        // flags, label and role. An empty list gives an empty token with a null type, while any
        // non-empty list must hold at least four fields for the get calls to succeed.
        int size = dataElements.size();
        if (size == 0) {
            getLogger().debug(".decodeRecord no items to decode. Using dummy token");
            return LoadedTokenData.empty(null);
        }

        String id = (String) dataElements.get(0);
        String typeStr = (String) dataElements.get(1);
        String dataStr = (String) dataElements.get(2);
        String timestampStr = (String) dataElements.get(3);
        String flagsStr = dataElements.size() > 4 ? (String) dataElements.get(4) : null;
        String label = dataElements.size() > 5 ? (String) dataElements.get(5) : "";
        String roleStr = dataElements.size() > 6 ? (String) dataElements.get(6) : "";
        XYZSessionTokenType type = null;

        try {
            // A type that is not a number is logged and left null instead of failing the decode.
            type = XYZSessionTokenType.byId(Integer.parseInt(typeStr));
        } catch (NumberFormatException e) {
            getLogger().warn("decodeRecord. Failed to decode token type:" + typeStr);
        }
        // An empty id still gives an empty token, but one that keeps the parsed type.
        if (StringUtils.isEmpty(id)) {
            getLogger().debug(".decodeRecord user is empty. Using dummy token");
            return LoadedTokenData.empty(type);
        }
        // A missing timestamp or flags value becomes 0, and missing data becomes a zero-length
        // array. The data is marked with STORAGE encryption, so storeToken accepts it.
        long timestamp = StringUtils.isEmpty(timestampStr) ? 0 : Long.parseLong(timestampStr);
        byte[] data = StringUtils.isEmpty(dataStr) ? new byte[0] : Base64.decode(dataStr, Base64.NO_WRAP);
        long flags = !StringUtils.isEmpty(flagsStr) ? Long.parseLong(flagsStr) : 0;
        return new LoadedTokenData(id, new TokenByteData(data, TokenByteData.ENCRYPTION.STORAGE), type, timestamp, flags, label, roleStr);
    }

    @Override
    public List encode(final Object token) {
        return toRecord((LoadedTokenData) token);
    }

    @SuppressWarnings("unchecked")
    public List toRecord(final LoadedTokenData token) {
        final List result = new ArrayList();
        result.add(token.getDecryptedId());
        result.add(String.valueOf(token.getType().id()));
        result.add(token.getData().isEmpty() ? "" : Base64.encodeToString(token.getData().getData(), Base64.NO_WRAP));
        long timestamp = token.getTimestamp();
        result.add(CommonUtils2.isZeroOrMaxLong(timestamp) ? "0" : String.valueOf(timestamp));
        long flags = token.getFlags();
        result.add(!CommonUtils2.isZeroOrMaxLong(flags) ? String.valueOf(flags) : "0");
        result.add(token.getLabel());
        result.add(StringUtils.nullToEmpty(token.getRegion()));
        return result;
    }

    public boolean hasValidToken() {
        LoadedTokenData token = getToken();
        // True only when a token is present, isNameValid returns false and the data is not empty.
        return token != null && !token.isNameValid() && !token.getData().isEmpty();
    }

    public final void notifySaved() {
        // Runs the owner's save action, then logs the token only when white label or debug logging
        // is on.
        saveAction.run();
        if (AppPlatformInfo.isWhiteLabelEnabled() || AuthenticationHandler.isDebugLogging()) {
            getLogger().info(".saveMe Saved: " + getToken(), true);
        }
    }

    /**
     * Logs the token read from storage, like notifySaved does for a save.
     */
    public final void notifyLoaded() {
        if (AppPlatformInfo.isWhiteLabelEnabled() || AuthenticationHandler.isDebugLogging()) {
            getLogger().info(".load Loaded: " + getToken(), true);
        }
    }

    public void clearToken() {
        clearTokenData(getToken());
    }

    public void clearTokenData(final LoadedTokenData currentToken) {
        // A null token does nothing. Otherwise the id and type are kept while the data is emptied
        // and the timestamp set to 0.
        if (currentToken == null) {
            return;
        }
        storeTokenSafely(new LoadedTokenData(currentToken.getDecryptedId(), TokenByteData.EMPTY, currentToken.getType(), 0L), "Failed to clear token data!");
    }

    public void updateTimestamp(final long timestamp) {
        LoadedTokenData token = getToken();
        if (token == null) {
            getLogger().warn(".timestamp Attempt to set timestamp while data is null!");
            return;
        }
        // Keeps the id, data, type and label and only changes the timestamp; with no token it logs
        // and returns.
        storeTokenSafely(new LoadedTokenData(token.getDecryptedId(), token.getData(), token.getType(), timestamp, token.getLabel()), "Failed to update timestamp!");
    }

    public LoadedTokenData getToken() {
        return getItems().size() > 0 ? (LoadedTokenData) getItems().get(0) : null;
    }

    public void storeToken(final LoadedTokenData tokenData) {
        // Rejects data not marked with STORAGE encryption. IllegalAccessError is an Error, so the
        // Exception catch in storeTokenSafely does not stop it.
        if (tokenData.getData().getEncryption() != TokenByteData.ENCRYPTION.STORAGE) {
            throw new IllegalAccessError("Attempt to store non encrypted data!");
        }
        getItems().clear();
        getItems().add(tokenData);
        notifySaved();
    }

    public final void storeTokenSafely(final LoadedTokenData token, final String errorMessage) {
        try {
            storeToken(token);
        } catch (Exception e) {
            getLogger().error(".tokenDataInt " + errorMessage, e);
        }
    }

    public String getUsername() {
        // Null when no token is stored.
        LoadedTokenData token = getToken();
        return token == null ? null : token.getDecryptedId();
    }
}
