/*
 * Drives the start of a login from a server-supplied auth config. parseConfig turns the start
 * parameters into an AuthConfig, and startAuth compares that config with the session token
 * currently held. From that comparison it chooses a token migration, a fingerprint prompt, a plain
 * doAuth or an error reported through the abstract notify methods. The held token lives in an
 * ExpiringToken whose expiry can be set or cleared, and key state sits beside it until resetKeys
 * drops both. Subclasses supply the actual auth, migration, logging and notification steps.
 */
package com.connection.auth2;

import app.auth.AuthToken;
import app.logging.EncryptedPayload;
import app.logging.LogEntry;
import app.logging.Logger;
import app.logging.StringSplitter;
import app.logging.StringUtils;
import control.ControlMessages;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import utils.DateUtils2;
import utils.PrefixedLogger2;

public abstract class AuthenticationHandler2 {
	public static final Logger logger = new PrefixedLogger2("BaseAuthenticationHandler");
	/**
	 * Null until setToken or startLongTermAuth runs, and null again after resetKeys; token reads
	 * go through its getTokenIfValid.
	 */
	public ExpiringToken tokenManager;
	public EncryptedPayload keyState;
	/**
	 * Set true by startAuth just before doAuth; otherwise it changes only through setAuthStarted.
	 */
	public boolean authStarted;
	/**
	 * Read by parseConfig: when true, a soft level in an extended config is replaced by the
	 * fast-login code.
	 */
	public static boolean fastLogin = false;
	public static boolean sessionActive;

	/**
	 * Parsed auth start config: password and soft levels, the second-factor tokens with a cursor
	 * into them, and optional extra feature names and user names set after parsing.
	 */
	public static class AuthConfig {
		public final int protocolVersion;
		public final int pwdLevel;
		public final int softLevel;
		public final List features;
		/**
		 * Index used by getCurrentFeature; it starts at 0 and nothing in this class changes it.
		 */
		public int featureIndex;
		public List extraFeatures;
		public String demoUserName;
		public String paperUserName;

		/**
		 * Legacy form, which unpacks one int into three 4-bit fields from low to high. Example:
		 * 801 (0x321) gives pwdLevel 801&15 = 1, softLevel (801/16 = 50)&15 = 2 and a single
		 * feature of token 801/256 = 3.
		 */
		public AuthConfig(int protocolVersion, int packedLevels, Map map) {
			this.features = new ArrayList();
			this.featureIndex = 0;
			this.protocolVersion = protocolVersion;
			this.pwdLevel = packedLevels & 15;
			this.softLevel = (packedLevels / 16) & 15;
			this.features.add(new AuthToken(15 & (packedLevels / 256), 0, "", map));
		}

		/**
		 * Extended form: the levels arrive separately and the feature tokens are copied into this
		 * config's own list.
		 */
		public AuthConfig(int protocolVersion, int pwdLevel, int softLevel, List<AuthToken> list) {
			this.features = new ArrayList();
			this.featureIndex = 0;
			this.protocolVersion = protocolVersion;
			this.pwdLevel = pwdLevel;
			this.softLevel = softLevel;
			this.features.addAll(list);
		}

		/**
		 * Any level of 1 or more demands a password; startAuth will not go on without one.
		 */
		public boolean needsPassword() {
			return this.pwdLevel >= 1;
		}

		public int getPwdLevel() {
			return this.pwdLevel;
		}

		public int getSoftLevel() {
			return this.softLevel;
		}

		public List getFeatures() {
			return this.features;
		}

		public int getConfigId() {
			return this.protocolVersion;
		}

		public int getCurrentFeatureId() {
			return getCurrentFeature().getToken();
		}

		/**
		 * Throws when featureIndex is outside the list, for example when an extended config was
		 * built from an empty list.
		 */
		public AuthToken getCurrentFeature() {
			return (AuthToken) this.features.get(this.featureIndex);
		}

		public boolean hasSpecialFeature() {
			// Membership uses AuthToken equality, not identity.
			return this.features.contains(AuthToken.TOKEN_5_2_A) || this.features.contains(AuthToken.TOKEN_5_2_I);
		}

		public String getPaperUserName() {
			return this.paperUserName;
		}

		public void setPaperUserName(String str) {
			this.paperUserName = str;
		}

		public String getDemoUserName() {
			return this.demoUserName;
		}

		public void setDemoUserName(String str) {
			this.demoUserName = str;
		}

		public void setExtraFeatures(List<String> list) {
			this.extraFeatures = list;
		}

		/**
		 * Exact, case-sensitive match against extraFeatures; false whenever StringUtils.isEmpty
		 * reports that list empty.
		 */
		public final boolean hasFeature(String str) {
			return !StringUtils.isEmpty(this.extraFeatures) && this.extraFeatures.contains(str);
		}

		public boolean hasB2fro() {
			return hasFeature("B2FRO");
		}

		public boolean hasElig4sdsa() {
			return hasFeature("ELIG4SDSA");
		}

		public boolean hasOtpWay() {
			return hasFeature("OTPWAY");
		}

		/** The session key of a soft or TST login lives until the logoff time the server sends. */
		public boolean isLogoffLimited() {
			return FarmState.isSoft(this.softLevel) || FarmState.isTst(this.softLevel);
		}

		/** The second factors bound to the user (the features other than the empty one). */
		public List getActiveBindings() {
			// A new list is built on each call, so callers may change it without affecting
			// features.
			List bindings = new ArrayList();
			for (Object feature : this.features) {
				if (!AuthToken.EMPTY.equals(feature)) {
					bindings.add(feature);
				}
			}
			return bindings;
		}

		/** The extra feature names of the config, as they moved from the server. */
		public List getMovingTokens() {
			// Returns a copy, so the caller's changes never reach extraFeatures; a null list
			// yields an empty list rather than null.
			return this.extraFeatures != null ? new ArrayList(this.extraFeatures) : new ArrayList();
		}

		/** Mask bit of the token kind this config authenticates with; 0 for a password login. */
		public int getXyzMaskId() {
			// Checks soft, then permanent, then TST, and the first match wins; any other level
			// leaves type null and returns 0.
			XYZSessionTokenType type = null;
			if (FarmState.isSoft(this.softLevel)) {
				type = XYZSessionTokenType.SOFT_TOKEN;
			} else if (FarmState.isPermanent(this.softLevel)) {
				type = XYZSessionTokenType.PERM_TOKEN;
			} else if (FarmState.isTst(this.softLevel)) {
				type = XYZSessionTokenType.TST_TOKEN;
			}
			return type != null ? (int) type.xyzMaskId() : 0;
		}

		@Override
		public String toString() {
			// User names are appended only when non-empty.
			return "AuthConfig [pwd=" + this.pwdLevel + ", soft=" + this.softLevel + ", " + this.features + " , extraFeatures=" + this.extraFeatures + "]" + (StringUtils.isNotEmpty(this.paperUserName) ? ", paperUserName=" + this.paperUserName : "") + (StringUtils.isNotEmpty(this.demoUserName) ? ", demoUserName=" + this.demoUserName : "");
		}
	}

	/**
	 * Versions 10 and above read three fields in order: password level, comma-separated feature
	 * list, soft level. Older versions read at most one numeric password level, which defaults to
	 * 1 when absent. Example (legacy): a field "1" becomes the packed value 1, so pwdLevel is 1,
	 * softLevel 0 and the single feature has token 0.
	 */
	public static AuthConfig parseConfig(int i, StringSplitter stringSplitter, Map map) {
		ArrayList arrayList = new ArrayList();
		int pwdLevel = 1;
		int softLevel = 0;
		if (isExtendedVersion(i)) {
			boolean keepEmpty = stringSplitter.isKeepEmpty();
			// Empty fields are kept so that an empty feature list still takes its place and the
			// soft level is read from the third field instead of shifting forward.
			stringSplitter.setKeepEmpty(true);
			pwdLevel = AuthToken.parseToken(stringSplitter.nextToken());
			String featureList = stringSplitter.nextToken();
			if (featureList.length() > 0) {
				StringSplitter stringSplitter2 = new StringSplitter(featureList, ",");
				while (stringSplitter2.hasMoreTokens()) {
					arrayList.add(AuthToken.parse(stringSplitter2.nextToken(), map));
				}
			} else {
				// An empty feature field stands for one EMPTY token rather than no features.
				arrayList.add(AuthToken.EMPTY);
			}
			softLevel = AuthToken.parseToken(stringSplitter.nextToken());
			if (FarmState.isSoft(softLevel) && fastLogin) {
				softLevel = FarmState.FAST_LOGIN.getCode();
			}
			// Restores the caller's keep-empty setting before returning.
			stringSplitter.setKeepEmpty(keepEmpty);
		} else {
			if (stringSplitter.hasMoreTokens()) {
				// Integer.parseInt throws NumberFormatException on a non-numeric field.
				pwdLevel = Integer.parseInt(stringSplitter.nextToken());
			}
		}
		// The legacy path passes the password level as the packed int, so a value above 15 spills
		// into the other fields: 17 gives pwdLevel 1 and softLevel 1.
		return isExtendedVersion(i) ? new AuthConfig(i, pwdLevel, softLevel, arrayList) : new AuthConfig(i, pwdLevel, map);
	}

	public XYZSessionToken getCurrentToken() {
		ExpiringToken expiringToken = this.tokenManager;
		if (expiringToken != null) {
			// The validity check is left to the ExpiringToken.
			return expiringToken.getTokenIfValid();
		}
		return null;
	}

	public XYZSessionToken startLongTermAuth(EncryptedPayload encryptedPayload) {
		return setToken(new XYZSessionToken(encryptedPayload));
	}

	public XYZSessionToken setToken(XYZSessionToken xYZSessionToken) {
		// Replacing the manager drops any expiry that was set on the previous token.
		this.tokenManager = new ExpiringToken(xYZSessionToken);
		return this.tokenManager.getTokenIfValid();
	}

	public EncryptedPayload getKeyState() {
		return this.keyState;
	}

	public EncryptedPayload setKeyState(EncryptedPayload encryptedPayload) {
		this.keyState = encryptedPayload;
		return encryptedPayload;
	}

	/**
	 * Does nothing when no token is held; the time is epoch milliseconds, as passed to Date.
	 */
	public void setTokenExpiry(long timeInMillis) {
		ExpiringToken expiringToken = this.tokenManager;
		if (expiringToken != null) {
			Logger logger2 = logger;
			StringBuilder sb = new StringBuilder();
			sb.append("k token expiry time is set to: ");
			sb.append(DateUtils2.formatTimestamp(new Date(timeInMillis)));
			logger2.debug(sb.toString());
			expiringToken.setExpiresAt(timeInMillis);
		}
	}

	public void resetTokenExpiry() {
		ExpiringToken expiringToken = this.tokenManager;
		if (expiringToken != null) {
			logger.debug("k token expiry time is reset");
			expiringToken.clearExpiry();
		}
	}

	public abstract void doAuth(int i, EncryptedPayload encryptedPayload, AuthConfig authConfig);

	public abstract boolean tryFingerprint(int i, AuthConfig authConfig, EncryptedPayload encryptedPayload);

	public static boolean isExtendedVersion(int i) {
		return i >= 10;
	}

	public abstract void migrateToSoft(int i, AuthConfig authConfig, EncryptedPayload encryptedPayload);

	public abstract void migrateToTst(int i, AuthConfig authConfig, EncryptedPayload encryptedPayload);

	public abstract void downgradeToPermanent(int i, AuthConfig authConfig, EncryptedPayload encryptedPayload);

	/**
	 * Checks run in this order. A missing required password ends the call first. A permanent-token
	 * request that the config does not meet goes to the mismatch branch at the bottom. Otherwise
	 * the held token type and the config's soft level choose a migration, a fingerprint attempt
	 * (TST with no token) or doAuth. Example: holding a soft token under a TST config calls
	 * migrateToTst and never reaches doAuth.
	 */
	public void startAuth(int i, AuthConfig authConfig, EncryptedPayload encryptedPayload, MobileAuthParams mobileAuthParams, boolean jamOnMismatch, boolean checkDuplicatePwd) {
		XYZSessionTokenType tokenType;
		getLogger().debug("NS_AUTH_START config: " + authConfig + ", initialToken=" + mobileAuthParams);
		if (authConfig.needsPassword() && !mobileAuthParams.hasPassword()) {
			logger.err(String.format("Config \"%s\" said to login with pwd, but it is missing", authConfig));
			// The missing-password case goes out through notifySuccess with a control message, not
			// through notifyError.
			notifySuccess(ControlMessages.PASSWORD_MISSING);
			return;
		}
		// Entered unless a permanent token was requested and the config's soft level is not
		// permanent.
		if (!mobileAuthParams.requestsPermanentToken() || FarmState.isPermanent(authConfig.getSoftLevel())) {
			XYZSessionToken currentToken = getCurrentToken();
			if (currentToken != null) {
				tokenType = currentToken.getTokenType();
			} else {
				tokenType = null;
			}
			int softLevel = authConfig.getSoftLevel();
			// Each branch moves between two different token kinds. A held token that already
			// matches the config level, or a level of none of the three kinds, fails all three
			// checks and falls through to doAuth.
			if (tokenType != null) {
				if ((tokenType.isSoft() || tokenType.isPermanentToken()) && FarmState.isTst(softLevel)) {
					getLogger().log(String.format("NS_AUTH_START config: migrating from %s to %s", tokenType, XYZSessionTokenType.TST_TOKEN), true);
					migrateToTst(i, authConfig, encryptedPayload);
					return;
				} else if ((tokenType.isTstToken() || tokenType.isSoft()) && FarmState.isPermanent(softLevel)) {
					getLogger().log(String.format("NS_AUTH_START config: downgrading from %s to %s", tokenType, XYZSessionTokenType.PERM_TOKEN), true);
					downgradeToPermanent(i, authConfig, encryptedPayload);
					return;
				} else if ((tokenType.isPermanentToken() || tokenType.isTstToken()) && FarmState.isSoft(softLevel)) {
					getLogger().log(String.format("NS_AUTH_START config: migrating from %s to %s", tokenType, XYZSessionTokenType.SOFT_TOKEN), true);
					migrateToSoft(i, authConfig, encryptedPayload);
					return;
				}
			} else if (FarmState.isTst(softLevel) && tryFingerprint(i, authConfig, encryptedPayload)) {
				getLogger().log(String.format("NS_AUTH_START config: Started from scratch with %s and asked for Fingerprint input.", XYZSessionTokenType.TST_TOKEN), true);
				return;
			}
			// A TST request goes ahead only when the config is TST; otherwise the mismatch
			// handling below runs.
			if (!mobileAuthParams.requestsTstToken() || FarmState.isTst(authConfig.getSoftLevel())) {
				// Reporting the concurrent disconnect does not end the call: authStarted is still
				// set and doAuth still runs.
				if (checkDuplicatePwd && getCurrentToken() != null && authConfig.needsPassword()) {
					getLogger().warning("Interrupting session due to duplicate PWD auth requested !");
					notifyError(AuthenticationProtocol.AuthenticationErrorCode.DISCONNECTED_BY_CONCURRENT);
				}
				// The flag is raised before doAuth, so it already reads true while the subclass
				// authenticates.
				this.authStarted = true;
				doAuth(i, encryptedPayload, authConfig);
				return;
			}
			// With jamOnMismatch set, the call only logs and returns: no error is reported, doAuth
			// is not called and authStarted is left unchanged.
			if (!jamOnMismatch) {
				getLogger().warning("Soft token=" + authConfig.getSoftLevel() + " received instead of requested " + mobileAuthParams);
				notifyError(AuthenticationProtocol.AuthenticationErrorCode.TST_LOGIN_FAILED);
				return;
			}
			getLogger().warning("Soft token=" + authConfig.getSoftLevel() + " received instead of requested " + mobileAuthParams + " Jamming authentication to retry.");
			return;
		}
		// Same mismatch handling for a permanent-token request, reported as a read-only login
		// failure.
		if (!jamOnMismatch) {
			getLogger().warning("Soft token=" + authConfig.getSoftLevel() + " received instead of requested " + mobileAuthParams);
			notifyError(AuthenticationProtocol.AuthenticationErrorCode.READ_ONLY_LOGIN_FAILED);
			return;
		}
		getLogger().warning("Soft token=" + authConfig.getSoftLevel() + " received instead of requested " + mobileAuthParams + " Jamming authentication to retry.");
	}

	public abstract Logger getLogger();

	public abstract void notifyError(AuthenticationProtocol.AuthenticationErrorCode authenticationErrorCode);

	public abstract void notifySuccess(LogEntry logEntry);

	/**
	 * failWithMessage and reportFailure behave the same: each passes the message to fail with no
	 * exception.
	 */
	public void failWithMessage(String str) {
		fail(str, null);
	}

	public void reportFailure(String str) {
		fail(str, null);
	}

	/** From version 12 the auth start parameters carry the comma-separated feature names. */
	public static boolean supportsFeatureList(int version) {
		return version >= 12;
	}

	public abstract void fail(String str, Exception exc);

	public void setAuthStarted(boolean z) {
		this.authStarted = z;
	}

	public boolean isAuthStarted() {
		return this.authStarted;
	}

	/**
	 * Afterwards getCurrentToken returns null, and both expiry methods do nothing until a new
	 * token is set.
	 */
	public void resetKeys() {
		getLogger().log("Auth keys reset done", true);
		this.tokenManager = null;
		this.keyState = null;
	}
}
