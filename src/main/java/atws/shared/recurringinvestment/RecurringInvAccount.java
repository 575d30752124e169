/*
 * Gson model of one account's recurring investment data: the account number, a user, an
 * eligibility flag and the account's RecurringInvestment entries. getInvestments returns the
 * parsed list. When the simulateRecurringInvestment feature is enabled, it returns a freshly
 * generated set of sample investments built from a JSON template instead.
 */
package atws.shared.recurringinvestment;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class RecurringInvAccount {

	@SerializedName("custAcctNumber")
	private String custAcctNumber;

	@SerializedName("user")
	private String user;

	@SerializedName("isAcctEligible")
	private boolean isAcctEligible;

	@SerializedName("recurringInvestments")
	private List<RecurringInvestment> recurringInvestments;

	public final List buildSampleInvestments() {
		// Template for one sample investment; the account's own number is spliced in so the
		// samples match it in account lookups.
		String json = "{" +
				"\"conid\":0,\"amount\":100,\"currency\":\"USD\",\"purchaseMethod\":\"CASH\"," +
				"\"isAutoConvertFX\":true,\"frequency\":\"DAILY\",\"startDate\":1664856000000,\"endDate\":1665720000000," +
				"\"deleteDate\":null,\"nextMaturityDate\":1665547200000,\"lastTradeDate\":1665496863000,\"fundingDestinationId\":0," +
				"\"isActive\":true,\"custAcctNumber\":\"" + custAcctNumber + "\"" +
				"}";
		// Nine ids, with the last one repeated three times, give nine samples and several entries
		// for the same conid.
		int[] conids = {8991352, 3691937, 265598, 483492393, 739182192, 295404306, 4815747, 4815747, 4815747};
		List<RecurringInvestment> investments = new ArrayList<>();
		GsonBuilder builder = new GsonBuilder();
		for (int i = 0; i < conids.length; i++) {
			// Sample ids run from 1 to 9.
			int currentId = i + 1;
			// The first replace inserts an id field before "amount", and the second fills in the
			// conid; for i = 0 this yields "recurringInvestmentId":1 and "conid":8991352.
			String newJson = json
					.replace(
							"\"amount\"",
							"\"recurringInvestmentId\":" + (currentId) + ",\"amount\""
					).replace(
							"\"conid\":0",
							"\"conid\":" + conids[i]
					);
			investments.add(builder.create().fromJson(newJson, RecurringInvestment.class));
		}
		return investments;
	}

	public String getCustAcctNumber() {
		return custAcctNumber;
	}

	public boolean isEligible() {
		return isAcctEligible;
	}

	public List<RecurringInvestment> getInvestments() {
		// Never returns null: a missing list becomes a new empty list, and the sample branch
		// builds a new list on every call.
		return AllowedFeatures.simulateRecurringInvestment.isEnabled(true)
				? buildSampleInvestments()
				: recurringInvestments == null
				? new ArrayList<>()
				: recurringInvestments;
	}


}
