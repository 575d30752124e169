package app.sso;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the SSO server's XML answer into properties: every element that holds text becomes a
 * property of its name (e.g. URL, USERID, Challenge, ERROR, XYZAB...); the attributes of an
 * element become properties of their names too.
 */
public class SsoXmlHandler extends DefaultHandler {

    public final Properties properties = new Properties();
    public final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        for (int i = 0; i < attributes.getLength(); i++) {
            properties.setProperty(attributes.getQName(i), attributes.getValue(i));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        if (!value.isEmpty()) {
            String name = qName != null && !qName.isEmpty() ? qName : localName;
            properties.setProperty(name, value);
        }
        text.setLength(0);
    }

    public Properties getProperties() {
        return properties;
    }
}
