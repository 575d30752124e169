/*
 * List row tied to one record looked up through a ComboContract built from a contract id. The
 * constructor subscribes a small provider requesting ASK_PRICE, and attach later subscribes the
 * row itself, whose record events ask the owning MelroViaTableModel to redraw this row. The row
 * reports its replaceable rows set as its contract info. detach always drops the row's
 * subscription and drops the ASK_PRICE one too when cleanUp is true. getDescription renders event
 * contracts with a colored side label and other contracts with their record description.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import resources.StringResources;

import atws.shared.control.AEventSide;
import atws.shared.util.BaseUIUtil;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;

import control.ContractProvider;
import control.EventContractData;
import control.FixTagChangesSet;
import control.Record;

import java.util.List;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.model.ContractSource;
import app.model.ListItem;

import app.logging.StringUtils;

public class RelatedPositionRow extends ListItem implements ContractProvider, ContractSource  {
	public static final String SEPARATOR = Character.toString('@');
	public final MelroViaTableModel table;
	public final Record record;
	/**
	 * Field set reported by getContractInfo; replaceRows replaces its whole contents.
	 */
	public final FlagSet rows = new FlagSet();
	/**
	 * Subscribed in the constructor so ASK_PRICE is requested before the row itself is attached;
	 * it is removed only by detach(true).
	 */
	public final ContractProvider rowsProvider = new ContractProvider() {
		@Override
		public FlagSet getContractInfo() {
			return new FlagSet(MarketDataField.ASK_PRICE);
		}
	};

	public RelatedPositionRow(MelroViaTableModel t, String conId) {
		table = t;
		record = control.Control.getInstance().getRecordWithName(new ComboContract(conId), "0");
		record.subscribe(rowsProvider, true);
	}

	/**
	 * Joins the name, the upper-cased side label and the close time and resolution source, each
	 * added with a leading space only when it has text. An unknown side yields an empty label with
	 * no color span. The result is wrapped for bidirectional text.
	 */
	public static CharSequence buildTitle(String name, EventContractData evData, Context ctx) {
		String rules = evData.getCloseTime();
		String settlement = evData.getResolutionSource();

		StringBuilder extra = new StringBuilder();
		if (StringUtils.hasText(rules)) {
			extra.append(" ").append(rules);
		}
		if (StringUtils.hasText(settlement)) {
			extra.append(" ").append(settlement);
		}

		AEventSide eventSide = AEventSide.side(evData.getSide());
		int sideId = eventSide == null ? -1 : eventSide.getDisplayName();

		String side = sideId == -1 ? "" : StringResources.getString(sideId);
		SpannableString colorSide = new SpannableString(side.toUpperCase());

		if (eventSide != null) {
			int textColor = eventSide.color(ctx);
			ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
			colorSide.setSpan(fcs, 0, side.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		return BaseUIUtil.wrapWithBidi(TextUtils.concat(name, " ", colorSide, " ", extra.toString()));
	}

	@Override
	public void onRecordEvent(Record record, FixTagChangesSet changeSet) {
		table.postRowUpdate(this);
	}

	@Override
	public FlagSet getContractInfo() {
		return rows;
	}

	public void replaceRows(List l) {
		rows.clear();
		rows.addAll(l);
	}

	@Override
	public Record getDefaultContract() {
		return record;
	}

	public CharSequence getDescription(Context ctx) {
		if (record.isEventContract()) {
			EventContractData evData = record.getEventData();
			if (evData != null) {
				ContractDetails cd = record.getContractDetails();
				// The underlying from contract details is preferred, and the symbol is used until
				// details arrive.
				String name = cd != null ? cd.getUnderlying() : record.getSymbol();

				return RelatedPositionRow.buildTitle(name, evData, ctx);
			}
		}
		String n = ContractDescription2.describeRecord(record);
		// Falls back to the record's display name when describeRecord returns an empty result.
		return !StringUtils.isNotEmpty(n) ? record.getDisplayName() : n;
	}

	@Override
	public Record getContract() {
		return record;
	}

	public Record attach() {
		// Returns the record only when the subscription call reports success, otherwise null.
		return record.subscribe(this, true) ? record : null;
	}

	public Record detach(boolean cleanUp) {
		// cleanUp also removes the ASK_PRICE subscription made in the constructor.
		if (cleanUp) {
			record.unsubscribe(rowsProvider, true);
		}
		record.unsubscribe(this, true);
		return record;
	}

	@Override
	public String toString() {
		return "MelroViaTableRow[record=" + record + "]";
	}
}
