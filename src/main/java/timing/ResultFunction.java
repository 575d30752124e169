package timing;

import callback.ModelFunction;

/**
 * A ModelFunction under the name its callers use.
 */
public interface ResultFunction<T, R> extends ModelFunction<T, R> {
}
