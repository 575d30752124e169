/*
 * Two shared option rights, CALL and PUT, each holding a fixed name and a localized label.
 */
package app.contracts;

import app.strings.LocalizedStrings;

public class OptionType {
    public static final OptionType CALL = new OptionType("CALL", LocalizedStrings.getString(LocalizedStrings.call));
    public static final OptionType PUT = new OptionType("PUT", LocalizedStrings.getString(LocalizedStrings.put));

    public final String label;
    public final String name;

    public OptionType(final String name, final String label) {
        this.name = name;
        this.label = label;
    }

    /**
     * Any prefix of "CALL" maps to CALL and everything else to PUT. "C" or "CA" give CALL, while
     * "P" or "X" give PUT. The empty string is a prefix of "CALL", so it gives CALL, and a null
     * name makes startsWith throw.
     */
    public static OptionType fromName(String name) {
        return matchesPrefix(name) ? CALL : PUT;
    }

    public static boolean matchesPrefix(final String prefix) {
        return CALL.getName().startsWith(prefix);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Right[" + name + "]";
    }

}
