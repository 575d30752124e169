/*
 * SAX handler that turns an SSO XML reply into a Properties map. When an element starts, Challenge
 * stores its value attribute under Challenge, and Token stores its value attribute under URL.
 * Session attributes are copied as they are, and ERROR or unknown elements produce an ERROR entry.
 * Any text content is appended to ERROR, separated by spaces.
 */
package app.sso;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SsoResponseParser extends DefaultHandler {
	public Properties properties = new Properties();

	public Properties getProperties() {
		return properties;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Each text chunk is added to ERROR: chunks "a" then "b" give "a b", even when an element
		// has already set ERROR.
		String chars = new String(ch, start, length);
		String error = properties.getProperty("ERROR");
		properties.setProperty("ERROR", error != null ? error + " " + chars : chars);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		if ("Challenge".equals(localName)) {
			String value = attributes.getValue("value");
			if (value != null)
				properties.put("Challenge", value);
			else
				properties.put("ERROR", "Missing challenge");
		} else if ("Token".equals(localName)) {
			String value = attributes.getValue("value");
			if (value != null)
				properties.put("URL", value);
			else
				properties.put("ERROR", "Missing URL for WEB access");
		} else if ("Session".equals(localName)) {
			copyAttributes(properties, attributes);
		} else if ("ERROR".equals(localName)) {
			String value = attributes.getValue("type");
			properties.put("ERROR", value != null ? value : "unknown");
		} else {
			properties.setProperty("ERROR", "Unknown response: " + localName);
			copyAttributes(properties, attributes);
		}
	}

	public static void copyAttributes(Properties props, Attributes attributes) {
		// Keys are qualified names, so prefixed attributes keep their prefix.
		int n = attributes.getLength();
		for (int i = 0; i < n; i++)
			props.setProperty(attributes.getQName(i), attributes.getValue(i));
	}
}
