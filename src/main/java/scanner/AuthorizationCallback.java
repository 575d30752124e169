package scanner;

import java.util.List;

/**
 * The result of running a scanner, as the quotes screen shows it: the contracts found and the
 * scanner they came from.
 */
public interface AuthorizationCallback {

    /** The contracts found (ComboContract), in the scanner's order. */
    List contracts();

    /** The name of the quotes page that shows them; may be empty. */
    String pageName();

    String scannerId();

    /** Whether the user may not change the scanner from the quotes page. */
    boolean isReadOnly();
}
