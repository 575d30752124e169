package lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the list of market data field tags that a model subscribes, in the order given.
 */
public final class FieldListFactory {

    private FieldListFactory() {
    }

    public static List of(Integer... fields) {
        return new ArrayList(Arrays.asList(fields));
    }
}
