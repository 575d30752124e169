/*
 * A typed session token whose bytes are kept in TokenStorage. The constructor stores the payload
 * and keeps the returned handle, getTokenBytes reads it back through TokenStorage.load, and equals
 * compares the handles' data directly. A long bit set records traits, which the static flag
 * helpers test and describeFlags renders. toPermanent and toSoftToken derive new tokens through
 * AuthenticationHandler.digestTokens with a username, and describe masks the token for logging.
 */
package com.connection.auth2;

import app.logging.EncryptedPayload;
import app.logging.LogBridge;
import app.logging.StringUtils;
import common.TokenStorage;
import java.util.Arrays;
import timing.AppState;
import timing.IndexMapper;

public class XYZSessionToken {
	public final EncryptedToken tokenData;
	public final XYZSessionTokenType tokenType;
	public final long flags;

	public XYZSessionToken(EncryptedPayload tokenData) {
		// The one-argument form defaults the type to SOFT_TOKEN with no flags.
		this(tokenData, XYZSessionTokenType.SOFT_TOKEN);
	}

	public XYZSessionToken(EncryptedPayload tokenData, XYZSessionTokenType tokenType) {
		this(tokenData, tokenType, 0L);
	}

	public XYZSessionToken(EncryptedPayload tokenData, XYZSessionTokenType tokenType, long flags) {
		this.tokenData = TokenStorage.getInstance().store(tokenData.toBytes(), XYZSessionTokenType.K_IN_MEMORY);
		this.tokenType = tokenType;
		this.flags = flags;
	}

	public static XYZSessionToken createPermToken(EncryptedPayload tokenData) {
		// Null input gives null; otherwise bit 2 is set, which hasPermFlag checks.
		return tokenData != null ? new XYZSessionToken(tokenData, XYZSessionTokenType.PERM_TOKEN, 2L) : null;
	}

	public static XYZSessionToken create(EncryptedPayload encodedBytes, XYZSessionTokenType tokenType, long tempFlags) {
		return new XYZSessionToken(encodedBytes, tokenType, tempFlags);
	}

	public static boolean hasFallbackFlag(long flags) {
		// Bits 1 and 2 are tested only inline, and 4, 8 and 16 have these helpers; each check
		// needs the whole bit set.
		return (flags & 4L) == 4L;
	}

	public static boolean hasKTokenFlag(long flags) {
		return (flags & 16L) == 16L;
	}

	public static boolean hasRemoveFlag(long flags) {
		return (flags & 8L) == 8L;
	}

	public static String describeFlags(long flags) {
		// Flags 6 give " flags(6):is SH1 converted, Fallback-encrypted", and flags 0 give only "
		// flags(0):".
		StringBuilder b = new StringBuilder(String.format(" flags(%s):", flags));
		if(flags != 0L) {
			String flagsStr = "";

			if ((flags & 1L) == 1L) {
				flagsStr += "ST from TST";
			}
			if ((flags & 2L) == 2L) {
				flagsStr += (flagsStr.length() > 0 ? ", " : "");
				flagsStr += "is SH1 converted";
			}
			
			if(hasFallbackFlag(flags)) {
				flagsStr += (flagsStr.length() > 0 ? ", " : "");
				flagsStr += "Fallback-encrypted";
			}
			
			if(hasRemoveFlag(flags)) {
				flagsStr += (flagsStr.length() > 0 ? ", " : "");
				flagsStr += "Marked for remove";
			}

			if (hasKTokenFlag(flags)) {
				flagsStr += (flagsStr.length() > 0 ? ", " : "") + "K-token (auto login)";
			}
			
			b.append(flagsStr);
		}
		
		return b.toString();
	}

	public static String maskedToken(EncryptedPayload token) {
		// Takes at most 16 characters through toShortString. A null token leaves result null, so
		// the return value is whatever orEmpty gives for null.
		String tokenPrefix = token != null ? token.toShortString(16) : null;

		String result = null;
		
		if(tokenPrefix != null) {
			try {
				final String _tokenPrefix = tokenPrefix;
				
					// keeps the first 5 chars, masks the next 5 and cuts the rest with an ellipsis
					result = AppState.transformIndices(new IndexMapper() {
					    // The flag is per mapper, so "..." appears only once.
					    private boolean ellipsisShown;
						@Override
						public Object map(Object input) {
							return maskChar((Integer)input);
						}
						
						// Indices 0-4 keep the character, 5-9 give X, the first index above 9
						// gives "...", later ones give "", and any index at or past the prefix
						// length gives null.
						public String maskChar(Integer idx) {
							if (idx >= _tokenPrefix.length()) {
								return null;
							}
							if (idx > 9) {
								if (!this.ellipsisShown) {
									this.ellipsisShown = true;
									return "...";
								}
							}
							else if (idx > 4) {
								return "X";
							}
							else {
								return String.valueOf(_tokenPrefix.charAt(idx));
							}
							return "";
						}
					});
			} catch (Exception e) {
				LogBridge.logError("Failed to mask token string!", e);
			}
		}
		return  StringUtils.orEmpty(result);
	}

	public XYZSessionToken toPermanent(String username) {
		// Only non-TST tokens without bit 2 are converted. Otherwise this same token is returned,
		// and a failed digest gives null.
		if (!this.tokenType.isTstToken() && !this.hasPermFlag()) {
			EncryptedPayload digest = AuthenticationHandler.digestTokens(getTokenBytes(), username);
			// The new token keeps the type, but its flags become exactly 2, which drops others
			// such as the K-token bit.
			return digest != null ? new XYZSessionToken(digest, this.tokenType, 2L) : null;
		}
		else {
			LogBridge.info(String.format("Unable to create permanent token: %s", this.describe()));
			return this;
		}
	}
	
	public long getFlags() {
		return this.flags;
	}

	public XYZSessionToken toSoftToken(String username) {
		XYZSessionToken softToken = null;
		// A TST-type token becomes SOFT_TOKEN with flags 3 (bits 1 and 2). A null digest gives
		// null, and a non-TST token is returned unchanged.
		if(this.tokenType.isTstToken()) {
			EncryptedPayload digest = AuthenticationHandler.digestTokens(this.getTokenBytes(), username);
			if(digest != null) {
				softToken = new XYZSessionToken(digest, XYZSessionTokenType.SOFT_TOKEN, 3L);
			}
		} else {
			LogBridge.info(String.format("Unable to create TST ST token: %s", this));
			softToken = this;
		}

		return softToken;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof XYZSessionToken)) {
			return false;
		} else {
			XYZSessionToken otherToken = (XYZSessionToken)obj;
			// Equality needs the same type and equal stored handle data; flags are ignored.
			return this.tokenType != otherToken.tokenType ? false : Arrays.equals(this.tokenData.getData(), otherToken.tokenData.getData());
		}
	}

	public boolean isKToken() {
		return hasKTokenFlag(this.flags);
	}
	
	public boolean hasPermFlag() {
		return (this.flags & 2L) == 2L;
	}

	public String describe() {
		String token = maskedToken(getTokenBytes());
		StringBuilder result = new StringBuilder(String.format("XYZSessionToken:%s type=%s", this.tokenType, token));
		if(this.flags != 0L) {
			result.append(describeFlags(this.flags));
		}
		return result.toString();
	}

	public final EncryptedPayload getTokenBytes() {
		EncryptedToken data = this.getStoredData();
		// Returns null when the storage load returns null, and each call builds a new payload.
		return data != null ? new EncryptedPayload(1, data.getData()) : null;
	}

	public EncryptedToken getStoredData() {
		// Uses the same K_IN_MEMORY selector as the store call in the constructor.
		return TokenStorage.getInstance().load(this.tokenData, XYZSessionTokenType.K_IN_MEMORY);
	}

	public EncryptedPayload getEncodedBytes() {
		return getTokenBytes();
	}

	public XYZSessionTokenType getTokenType() {
		return this.tokenType;
	}

	public XYZSessionTokenType getType() {
		return this.tokenType;
	}

	@Override
	public String toString() {
		return this.describe();
	}
}
