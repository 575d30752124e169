/*
 * A typed filter whose choices come from a pipe-separated block, each choice parsed into a
 * NamedValue, and which records which choice is the default.
 */
package atws.contract.info;

import app.logging.StringSplitter;
import app.logging.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named value with multiple items.
 */
public class ScannerMultiValue extends TypedNamedValue {

    public List items;
    /**
     * Index of the entry marked "true". If several entries are marked, the last one wins. If none
     * is marked, the index keeps its earlier value, which starts at 0.
     */
    public int defaultIndex;

    public ScannerMultiValue(String name) {
        super(name);
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public List getItems() {
        return items;
    }


    public void parseItems(String itemsBlock) {

        // Each call replaces the list rather than appending to it.
        items = new CopyOnWriteArrayList();

        StringSplitter stringSplitter = new StringSplitter(itemsBlock, "|");

        for (int i = 0; stringSplitter.hasMoreTokens(); i++) {
            // an entry looks like name;value;default, where the optional third part
            // marks the entry to be pre-selected when it is "true"
            String entry = stringSplitter.nextToken();

            String value;
            String name;

            int firstSemicolonIndex = entry.indexOf(';');
            // Without a semicolon, the whole entry serves as both name and value.
            if (firstSemicolonIndex == -1) {
                value = entry;
                name = entry;
            } else {
                name = entry.substring(0, firstSemicolonIndex);
                firstSemicolonIndex++;
                int secondSemicolonIndex = entry.indexOf(';', firstSemicolonIndex);
                // For example, "Large;LG;true" gives name "Large" and value "LG" and marks this
                // index as the default, while "Large;LG" gives the same name and value unmarked.
                if (secondSemicolonIndex != -1) {
                    value = entry.substring(firstSemicolonIndex, secondSemicolonIndex);
                    secondSemicolonIndex++;
                    String defaultIndex = entry.substring(secondSemicolonIndex);
                    if (defaultIndex.equalsIgnoreCase("true")) {
                        this.defaultIndex = i;
                    }
                } else {
                    value = entry.substring(firstSemicolonIndex);
                }
            }

            // An empty name part, as in ";LG", falls back to the value.
            if( StringUtils.isEmpty( name ) ) {
                name = value;
            }
            items.add(new NamedValue( name, value ) );
        }
    }
}
