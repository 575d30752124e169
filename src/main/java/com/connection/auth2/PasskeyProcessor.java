/*
 * Processor variant that adds an abstract passkey string and reports its own processor name.
 */
package com.connection.auth2;

import java.util.List;

public abstract class PasskeyProcessor extends AuthProcessor {
	public PasskeyProcessor(List list, String str) {
		super(list, str);
	}

	public abstract String getPasskey();

	@Override
	public String getProcessorName() {
		return "BasePasskeyProcessor";
	}
}
