/*
 * Processor variant that lets subclasses receive a chosen AuthToken. It answers true to
 * usesTokenSelect, which sets it apart from the base processor.
 */
package com.connection.auth2;

import app.auth.AuthToken;
import java.util.List;

public abstract class TokenSelectProcessor extends AuthProcessor {
	public TokenSelectProcessor(List list, String str) {
		super(list, str);
	}

	public abstract void selectToken(AuthToken authToken);

	@Override
	public boolean usesTokenSelect() {
		return true;
	}

	@Override
	public String getProcessorName() {
		return "BaseAuthTokenSelectProcessor";
	}
}
