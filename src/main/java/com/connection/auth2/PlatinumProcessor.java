/*
 * Processor variant that adds abstract accessors for a platinum token, user and level, and reports
 * its own processor name.
 */
package com.connection.auth2;

import java.util.List;

public abstract class PlatinumProcessor extends AuthProcessor {
	public PlatinumProcessor(List list, String str) {
		super(list, str);
	}

	public abstract String getPlatinumToken();

	public abstract String getPlatinumUser();

	public abstract int getPlatinumLevel();

	@Override
	public String getProcessorName() {
		return "BasePlatinumProcessor";
	}
}
