/*
 * Wraps an AvailabilityRecord that stores a security type in slot 1, an exchange in slot 2 and an
 * allowed flag in slot 3, and turns the record to and from its serialized text.
 */
package atws.shared.persistent;

import storage.AvailabilityRecord;

public class DataAvailabilityItem {

	/**
	 * Shared instance with empty security type and exchange and allowed set to true.
	 */
	public static DataAvailabilityItem DEFAULT = new DataAvailabilityItem("", "", true);

	public final AvailabilityRecord m_data;

	public DataAvailabilityItem(String secType, String exchange, boolean allowed) {
		m_data = new AvailabilityRecord();
		setSecType(secType);
		setExchange(exchange);
		setAllowed(allowed);
	}

	/**
	 * Rebuilds an item from the text that serialize() produces; DataAvailabilityList.deserialize
	 * calls this once for each token it splits off.
	 */
	public DataAvailabilityItem(String data) {
		m_data = new AvailabilityRecord(data);
	}

	public void setAllowed(boolean allowed) {
		m_data.putBoolean(3, allowed);
	}

	public boolean isAllowed() {
		return m_data.getBoolean(3);
	}

	public String serialize() {
		return m_data.serialize();
	}

	public String getExchange() {
		return m_data.getString(2);
	}

	public void setExchange(String exchange) {
		m_data.putString(2, exchange);
	}

	public String describeFields() {
		return "[secType=" + getSecType() + ", exchange=" + getExchange() + ", allowed=" + isAllowed() + "]";
	}

	public String getSecType() {
		return m_data.getString(1);
	}

	public void setSecType(String secType) {
		m_data.putString(1, secType);
	}

	@Override
	public String toString() {
		return "DataAvailabilityPersistentItem" + describeFields();
	}
}
