/*
 * Reads an AlertMessage into a matched flag and the list of records OrderFieldRegistry parses from
 * it.
 */
package orders;

import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.List;

public class ItemCollector {

	public final boolean matched;

	public final List<FixMessage> items = new ArrayList<>();

	public ItemCollector(AlertMessage message) {
		// Only presence counts: any non-null MATCHED value sets matched.
		matched = AlertFieldIds.MATCHED.extract(message.getFields()) != null;
		addItems(message);
	}


	public boolean isMatched() {
		return matched;
	}


	public List getRecords() {
		return getItems();
	}

	public List<FixMessage> getItems() {
		return items;
	}

	/**
	 * Further calls append more records; matched keeps the value from the constructor's message.
	 */
	public void addItems(AlertMessage message) {
		items.addAll(OrderFieldRegistry.parseFields(message));
	}
}
