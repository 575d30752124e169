/*
 * Gson model of one recurring investment plan, with each field filled from the JSON key of the
 * same name. Frequency and purchase method are stored as code strings and turned into enums on
 * every getter call, so getPurchaseMethod returns null for a code it does not know. The date
 * fields are boxed Longs, so a missing or null JSON value stays null, which callers such as
 * findNearestInvestment and formatNextMaturityDate check for.
 */
package atws.shared.recurringinvestment;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class RecurringInvestment {

	@SerializedName("recurringInvestmentId")
	private int recurringInvestmentId;

	@SerializedName("conid")
	private int conid;

	@SerializedName("amount")
	private double amount;

	@SerializedName("currency")
	private String currency;

	@SerializedName("purchaseMethod")
	private String purchaseMethod;

	@SerializedName("isAutoConvertFX")
	private boolean isAutoConvertFX;

	@SerializedName("frequency")
	private String frequency;

	@SerializedName("startDate")
	private Long startDate;

	@SerializedName("endDate")
	private Long endDate;

	@SerializedName("deleteDate")
	private Long deleteDate;

	@SerializedName("nextMaturityDate")
	private Long nextMaturityDate;

	@SerializedName("isActive")
	private boolean isActive;

	@SerializedName("custAcctNumber")
	private String custAcctNumber;

	public double getAmount() {
		return amount;
	}

	public int getConid() {
		return conid;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCustAcctNumber() {
		return custAcctNumber;
	}

	public RecurringInvFrequency getFrequency() {
		return RecurringInvFrequency.getByCodeName(frequency);
	}

	public boolean isActive() {
		return isActive;
	}

	public Long getNextMaturityDate() {
		return nextMaturityDate;
	}

	// Same value as getNextMaturityDate.
	public Long getNextDate() {
		return getNextMaturityDate();
	}

	public RecurringInvPurchaseMethod getPurchaseMethod() {
		return RecurringInvPurchaseMethod.getByCodeName(purchaseMethod);
	}

	public int getRecurringInvestmentId() {
		return recurringInvestmentId;
	}
}
