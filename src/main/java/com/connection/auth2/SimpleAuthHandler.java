/*
 * Drives a simple farm authentication through an AuthCallback. Incoming bytes are routed by
 * message class id: they are answered directly as a challenge, handed to a ServerAuthMessage, or
 * parsed as an XyzMessage and processed by AuthenticationProtocol, with protocolListener relaying
 * the events back to the callback. processIncoming first handles an optional text auth response,
 * which sets usedPwdAuth and starts auth through startAuth, and then always handles the bytes.
 * doAuth chooses between a token query and a password query, while the secure-connect migration
 * hooks all fail the handler.
 */
package com.connection.auth2;

import com.connection.connect.AccountConnection;
import app.logging.EncryptedPayload;
import app.logging.LogBridge;
import app.logging.LogEntry;
import app.logging.Logger;
import app.logging.StringSplitter;
import app.logging.StringUtils;
import java.util.Map;

public class SimpleAuthHandler extends AuthenticationHandler2 {
	public final XyzMessageFactory messageFactory = new XyzMessageFactory(LogBridge.getLogger());
	public final SimpleAuthHandler.AuthCallback callback;
	public final Integer firmId;
	public final AuthenticationProtocol protocol;
	/**
	 * Set once a text auth response has been processed. While it is true, sendAuthQuery configures
	 * the protocol but does not start it, and nothing in this class resets it.
	 */
	public boolean usedPwdAuth;
	/**
	 * Bridges protocol events to the callback. The challenge, status, response, retry, processor
	 * and one-time-passcode hooks do nothing here.
	 */
	public com.connection.auth2.AuthenticationProtocol.AuthenticationCallback protocolListener = new com.connection.auth2.AuthenticationProtocol.AuthenticationCallback() {
		@Override
		public void onChallenge(PlatinumProcessor processor) {
		}

		@Override
		public void onTokenReceived(String token) {
			// This handler does not use a received token; it reports an auth failure, with the
			// token string as the first LogEntry argument.
			callback.onAuthFailure(new LogEntry(token, "farm auth:internal error"));
		}

		@Override
		public void onStatus(PasskeyProcessor processor) {
		}

		@Override
		public void onError(AuthenticationProtocol.AuthenticationErrorCode code) {
			callback.onAuthError(code);
		}

		@Override
		public void onResponse(BingoProcessor processor) {
		}

		@Override
		public void onCancel() {
			callback.onAuthCancelled();
		}

		@Override
		public void onInfo(String info) {
			LogBridge.info(info);
		}

		@Override
		public void onRetry() {
		}

		@Override
		public void onComplete() {
			callback.onAuthCompleted();
		}

		@Override
		public void onMessage(XyzMessage message) {
			// A null message skips sending. A failed send has already called fail, so ready is not
			// signalled.
			if(message != null && !sendXyzMessage(message)) {
				return;
			}

			// Ready is signalled only when the protocol reports flagged or enabled after the
			// message.
			if(protocol.isFlagged() || protocol.isEnabled()) {
				callback.onReady();
			}

		}
		
		@Override
		public void startProcessor(AuthProcessor processor) {
		}
		@Override
		public void startOneTimePassCode(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo) {
		}
	};

	public SimpleAuthHandler(SimpleAuthHandler.AuthCallback callback, Integer farmId, String serverVersion) {
		this.callback = callback;
		// The protocol is built from the callback's connection info, so the callback must already
		// work inside this constructor; farmId is stored as firmId.
		this.protocol = new AuthenticationProtocol(callback.getConnectionInfo(), serverVersion, getLogger());
		this.firmId = farmId;
	}

	private void sendChallengeAnswer(TokenMessage message) {
		try {
			// The loop reads 16 bytes from both the token and the derived key. Shorter arrays
			// throw, which lands in the catch and fails the handler.
			byte[] token = message.getTokenBytes();
			CryptoProvider cryptoProvider = CryptoProvider.getInstance();
			byte[] iKey = cryptoProvider.transform(this.callback.getConnectionInfo().getPassword().getBytes());
			byte[] data = new byte[16];

			// mix the challenge token with the key derived from the connection secret
			for(int i = 0; i < 16; ++i) {
				data[i] = (byte)(token[i] ^ iKey[i]);
			}

			// The XOR result is transformed again and sent with the original challenge inside a
			// class id 1692 AuthMessage, and onReady follows right after the send.
			byte[] secret = cryptoProvider.transform(data);
			TypedPayload authPayload = new TypedPayload(secret, message.getChallenge());
			byte[] payloadBytes = new AuthMessage(1692, authPayload.toBytes()).encode();
			this.callback.sendAuthBytes(payloadBytes);
			this.callback.onReady();
		} catch (Exception ex) {
			LogBridge.logError("fail to send ChallengeAnswer", ex);
			this.fail("fail to send ChallengeAnswer", ex);
		}

	}

	private boolean sendXyzMessage(XyzMessage message) {
		try {
			this.callback.sendXyzBytes(message.encode());
			return true;
		} catch (Exception ex) {
			LogBridge.info("Failed to send XYZ message - " + ex);
			this.fail("Failed to send XYZ message", ex);
			return false;
		}

	}

	public final boolean isAuthRetryNeeded() {
		// A retry is needed while the farm is NOT_VERIFIED and no auth has started, and
		// processAuthBytes ignores every message in that state.
		return this.callback.getFarmState() == FarmState.NOT_VERIFIED && !this.isAuthStarted();
	}

	public void processAuthResponse(String data, Map authParams) {
		StringSplitter splitter = new StringSplitter(data, ";");
		String token = splitter.nextToken();
		// The second field is read and discarded. The first must parse as an int, otherwise
		// NumberFormatException leaves this method; for example, "3;x;..." gives authType 3.
		splitter.nextToken();
		int authType = Integer.parseInt(token);
		AuthConfig authConfig = parseConfig(authType, splitter, authParams);
		this.startAuth(authType, authConfig, null, this.callback.getAuthParams(), this.isAuthRetryNeeded(), false);
	}

	public final void processAuthBytes(byte[] data) {
		int classId = AuthMessage.readClassId(data);
		if(LogBridge.isDebugEnabled()) {
			LogBridge.debug("Received MD auth msg classid = " + Integer.toString(classId));
		}

		// In the retry state incoming messages, challenge tokens included, are only logged.
		if(this.isAuthRetryNeeded()) {
			LogBridge.warn("Farm authentication protocol not verified! Jamming authentication to retry!");
		} else {
			if(classId == 1691) {
				TokenMessage tokenMessage = new TokenMessage();
				// A token message that fails to parse is dropped without an answer.
				if(tokenMessage.parseMessage(data.length, data, 0)) {
					this.sendChallengeAnswer(tokenMessage);
				}
			} else if(classId == 1693) {
				ServerAuthMessage completeMsg = new ServerAuthMessage();
				// This message is parsed from offset 8, while the token message is parsed from
				// offset 0.
				completeMsg.parse(data.length, data, 8);
				completeMsg.process();				
			} else {
				// Exceptions from process are only logged, but this parse call sits outside the
				// try.
				XyzMessage message = this.messageFactory.parse(data);
				try {
					message.process(this.protocol, this.protocolListener);
				} catch (Exception e) {
					LogBridge.logException(e);
				}
			}

		}
	}

	public void processIncoming(byte[] data, String authResponse, Map authParams) {
		if(!StringUtils.isEmpty(authResponse)) {
			this.usedPwdAuth = true;
			this.processAuthResponse(authResponse, authParams);
		}

		// The bytes are processed even after a text response has started auth.
		this.processAuthBytes(data);
	}

	public Integer getFarmId() {
		return this.firmId;
	}

	public void sendAuthQuery(int authType, int pwdLevel, int softLevel, int featureId, XYZSessionToken token, EncryptedPayload rejoinAuthParams) {
		try {
			// The argument names differ from the setters: authType goes to setVersion, pwdLevel to
			// setPhase, featureId to setMethod and softLevel to setStage. Any exception is logged
			// and swallowed, so the caller sees no failure.
			this.protocol.setToken(token);
			this.protocol.setVersion(authType);
			this.protocol.setPhase(pwdLevel);
			this.protocol.setMethod(featureId);
			this.protocol.setStage(softLevel);
			if(!this.usedPwdAuth) {
				this.protocol.startAuthentication(this.protocolListener);
			}
		} catch (Exception ex) {
			LogBridge.info("Failed to send AUTH_QUERY - " + ex);
		}

	}

	@Override
	public void notifySuccess(LogEntry reason) {
		// Forwards the reason to onAuthFailure, and fail routes every internal error through here.
		this.callback.onAuthFailure(reason);
	}

	@Override
	public void notifyError(AuthenticationProtocol.AuthenticationErrorCode error) {
		this.callback.onAuthError(error);
	}

	@Override
	public boolean tryFingerprint(int pwdLevel, AuthConfig authConfig, EncryptedPayload encryptedPayload) {
		LogBridge.info("SimpleAuthHandler requested to askedFingerPrintAndStartedXyz!");
		// Secure-connect switches are not supported: this method and the three below log and fail,
		// and this one also returns false.
		this.failWithMessage("Simple authentication can not switch to secure connect!");
		return false;
	}

	@Override
	public void migrateToTst(int pwdLevel, AuthConfig authConfig, EncryptedPayload encryptedPayload) {
		LogBridge.info("SimpleAuthHandler requested to migrate to ST!");
		this.failWithMessage("Simple authentication can not switch to secure connect!");
	}

	@Override
	public void migrateToSoft(int pwdLevel, AuthConfig authConfig, EncryptedPayload encryptedPayload) {
		LogBridge.info("SimpleAuthHandler requested to migrate from ST to TST!");
		this.failWithMessage("Simple authentication can not switch to secure connect!");
	}

	@Override
	public void downgradeToPermanent(int pwdLevel, AuthConfig authConfig, EncryptedPayload encryptedPayload) {
		LogBridge.info("SimpleAuthHandler requested to migrate from ST to PST!");
		this.failWithMessage("Simple authentication can not switch to secure connect!");
	}

	@Override
	public void doAuth(int pwdLevel, EncryptedPayload credentialsParams, AuthConfig authConfig) {
		XYZSessionToken token = this.getCurrentToken();
		// Token auth needs both a nonzero soft level and a current token. Otherwise the query uses
		// level 1, stage 0 and feature 0 with no token, and in both branches the incoming pwdLevel
		// fills the authType position.
		if(authConfig.getSoftLevel() != 0 && token != null) {
			LogBridge.infoWithFlag("authenticating to mkt farm with session token", true);
			this.sendAuthQuery(pwdLevel, authConfig.getPwdLevel(), authConfig.getSoftLevel(), authConfig.getCurrentFeatureId(), token, null);
		} else {
			LogBridge.infoWithFlag("authenticating to mkt farm with pwd", true);
			this.sendAuthQuery(pwdLevel, 1, 0, 0, null, null);
		}

	}

	@Override
	public void fail(String error, Exception exception) {
		// Only the message reaches the callback; the exception is not passed on.
		this.notifySuccess(new LogEntry(error, "farm auth:internal error"));
	}

	@Override
	public Logger getLogger() {
		return LogBridge.getLogger();
	}

	/**
	 * The handler uses this callback both to read connection state and to report results.
	 * sendAuthBytes carries challenge answers, and sendXyzBytes carries encoded protocol messages.
	 */
	public interface AuthCallback {
		MobileAuthParams getAuthParams();

		AccountConnection getConnectionInfo();

		FarmState getFarmState();

		void sendAuthBytes(byte[] data);

		void sendXyzBytes(byte[] data);

		void onAuthFailure(LogEntry reason);

		void onAuthCompleted();

		void onAuthCancelled();

		void onReady();

		void onAuthError(AuthenticationProtocol.AuthenticationErrorCode code);
	}
}
