/*
 * Enumerates currency codes plus a BASE entry, printing each by its name.
 */
package contract;

import utils.CommonUtils2;

public enum Currency {

	BASE, USD, EUR, AUD, CAD, CHF, CNH, CZK, DKK, GBP, ILS, INR, JPY, HKD, HUF, MXN, NOK, NZD, RUB, SEK, SGD,
	
	BRL, CNY, KRW, PLN, ZAR, TRY;

	/**
	 * True when value matches BASE's name through equalsIgnoreCase.
	 */
	static public boolean isTotalValue(final String value) {
		return CommonUtils2.equalsIgnoreCase(BASE.name(), value);
	}

	@Override
	public String toString() {
		return name();
	}

}
