/*
 * Processor variant that adds an abstract byte payload and reports its own processor name.
 */
package com.connection.auth2;

import java.util.List;

public abstract class BingoProcessor extends AuthProcessor {
	public BingoProcessor(List list, String str) {
		super(list, str);
	}

	public abstract byte[] getBingoPayload();

	@Override
	public String getProcessorName() {
		return "BaseBingoProcessor";
	}
}
