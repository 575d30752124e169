/*
 * Gives implementers a no-op view-ready hook and an empty default configuration.
 */
package atws.activity.base;

import utils.OptionalValue;

public interface Defaults {

    default void onViewReady() {
    }

    default OptionalValue getDefaultConfig() {
        return OptionalValue.empty();
    }
}
