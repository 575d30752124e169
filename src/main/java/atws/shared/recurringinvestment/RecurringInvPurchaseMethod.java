/*
 * Purchase methods for recurring investments, each tied to the code string read from the
 * purchaseMethod JSON field.
 */
package atws.shared.recurringinvestment;

import app.logging.StringUtils;

import java.util.Arrays;

public enum RecurringInvPurchaseMethod {

	SHARES("SHARES"), CASH("CASH");

	/**
	 * Returns null for an unknown or null code instead of throwing as valueOf would.
	 */
	public static RecurringInvPurchaseMethod getByCodeName(String code) {
		return Arrays
				.stream(values())
				.filter(i -> StringUtils.areEqual(code, i.m_codeName))
				.findFirst()
				.orElse(null);
	}

	private RecurringInvPurchaseMethod(String codeName) {
		m_codeName = codeName;
	}

	private final String m_codeName;


}
