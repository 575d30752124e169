/*
 * Keeps an ordered list of DataAvailabilityItem entries and persists them as one string. serialize
 * joins each item's record text with SEPARATOR, and deserialize clears the list and rebuilds it by
 * splitting on that same separator. findItem then looks entries up by security type and exchange.
 */
package atws.shared.persistent;

import app.logging.StringSplitter;
import app.logging.StringUtils;

import java.util.Collection;
import java.util.Vector;

import storage.AvailabilityRecord;
import storage.Persistable;
import storage.TextDeserializable;

import utils.Strings;

public class DataAvailabilityList implements Persistable, TextDeserializable {

	public final Vector m_items = new Vector();
	/**
	 * Two field separators in a row mark the boundary between items, and a single one separates
	 * fields inside a record.
	 */
	public static final String SEPARATOR = Strings.concat(AvailabilityRecord.FIELD_SEPARATOR, AvailabilityRecord.FIELD_SEPARATOR);

	@Override
	public String serialize() {
		// With no items the result stays null, not an empty string; with items A and B it becomes
		// A + SEPARATOR + B.
		String result = null;
		for (int i = 0; i < m_items.size(); i++) {
			result = result == null
					? ((DataAvailabilityItem) m_items.elementAt(i)).serialize()
					: Strings.concat(result, SEPARATOR, ((DataAvailabilityItem) m_items.elementAt(i)).serialize());
		}
		return result;
	}

	public void addItem(DataAvailabilityItem item) {
		m_items.addElement(item);
	}

	@Override
	public void deserialize(String data) {
		// Clearing first makes a repeated deserialize replace the list instead of appending to it.
		m_items.removeAllElements();
		StringSplitter st = new StringSplitter(data, SEPARATOR);
		while (st.hasMoreTokens()) {
			DataAvailabilityItem item = new DataAvailabilityItem(st.nextToken());
			m_items.addElement(item);
		}
	}

	public DataAvailabilityItem findItem(String secType, String exchange) {
		for (int i = 0; i < m_items.size(); i++) {
			DataAvailabilityItem item = (DataAvailabilityItem) m_items.elementAt(i);
			// Returns the first match in insertion order, so an earlier duplicate hides any later
			// ones.
			if (StringUtils.areEqual(item.getSecType(), secType) && StringUtils.areEqual(item.getExchange(), exchange)) {
				return item;
			}
		}
		return null;
	}

	public Collection getItems() {
		// Returns the live Vector, so changes a caller makes show up in this list.
		return m_items;
	}
}
