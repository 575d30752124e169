package timing;

import callback.ModelFunction;

/**
 * A ModelFunction over untyped models, applied to a LorvaVia model.
 */
public interface ColorScheme extends ModelFunction<Object, Object> {
}
