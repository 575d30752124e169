/*
 * Holds a pair of strings from ValidPair, with a null-checked accessor for the second value and a
 * readable string form.
 */
package app.http2;

import java.util.Objects;

import utils.ValidPair;

public class BaseHttpResult extends ValidPair {

    public BaseHttpResult(String first, String second) {
        super(first, second);
    }

    public String getSecondString() {
        // Throws NullPointerException when second is null.
        return Objects.requireNonNull(this.second);
    }

    @Override
    public String toString() {
        return "BaseHttpCallbackResult=[" + first + ", " + second + "]";
    }
}
