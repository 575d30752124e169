/*
 * Keeps a process-wide concurrent set of non-empty symbol strings that can be added one at a time
 * or from a list, and then queried.
 */
package control;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.StringUtils;
import utils.CommonUtils2;

public abstract class SymbolSet {

    public static final Set symbols = Collections.newSetFromMap(new ConcurrentHashMap());

    public static boolean addSymbol(String newSymbol) {
        // Returns true only when a non-empty symbol was not already present.
        return StringUtils.isNotEmpty(newSymbol) ? symbols.add(newSymbol) : false;
    }

    public static void addSymbols(List symbols) {
        if (CommonUtils2.isCollectionEmpty(symbols)) {
            return;
        }
        // The parameter shadows the static set, but addSymbol still writes to the static one.
        for (Iterator iter = symbols.iterator(); iter.hasNext();) {
            String symbol = (String) iter.next();
            addSymbol(symbol);
        }
    }

    public static boolean containsSymbol(String newSymbol) {
        return symbols.contains(newSymbol);
    }
}
