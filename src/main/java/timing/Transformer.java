package timing;

import callback.ModelFunction;

/**
 * A ModelFunction under the name its callers use.
 */
public interface Transformer<T, R> extends ModelFunction<T, R> {
}
