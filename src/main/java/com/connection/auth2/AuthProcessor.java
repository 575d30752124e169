/*
 * Base for auth processors: each holds a name and its own copy of an item list, and subclasses
 * supply handleMessage and perform, which yields an encrypted payload. Subtypes override
 * usesTokenSelect and getProcessorName. queueResult derives a payload from the protocol and, only
 * when one exists, notifies the callback before returning it.
 */
package com.connection.auth2;

import app.logging.EncryptedPayload;
import app.logging.Logger;
import java.util.ArrayList;
import java.util.List;

public abstract class AuthProcessor {

	public final List items;
	public final String name;

	public AuthProcessor(List list, String str) {
		// The list is copied, so later changes to the caller's list do not reach the processor,
		// while getItems hands out this copy itself.
		this.items = new ArrayList(list);
		this.name = str;
	}

	public String getName() {
		return this.name;
	}

	public abstract void handleMessage(String str);

	public abstract EncryptedPayload perform();

	public List getItems() {
		return this.items;
	}

	public boolean usesTokenSelect() {
		return false;
	}

	public String getProcessorName() {
		return "BaseAuthProcessor";
	}

	/**
	 * Returns null and sends no message when the protocol yields no payload.
	 */
	public EncryptedPayload queueResult(AuthenticationProtocol authenticationProtocol, AuthenticationProtocol.AuthenticationCallback authenticationCallback, Logger logger) {
		EncryptedPayload encryptedPayloadDerivePermanentSha1 = authenticationProtocol.derivePermanentSha1();
		if (encryptedPayloadDerivePermanentSha1 != null) {
			authenticationCallback.onMessage(new BalanceCallback(6, logger));
		}
		return encryptedPayloadDerivePermanentSha1;
	}
}
