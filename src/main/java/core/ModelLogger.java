package core;

import utils.PrefixedLogger2;

/**
 * The prefixed logger of the second-factor models and their actions.
 */
public class ModelLogger extends PrefixedLogger2 {
    public ModelLogger(String prefix) {
        super(prefix);
    }
}
