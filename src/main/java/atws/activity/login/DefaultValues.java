/*
 * Returns the first argument unless it is null, else the default, which must be non-null or a
 * NullPointerException naming defaultObj is thrown.
 */
package atws.activity.login;

import java.util.Objects;

public abstract class DefaultValues {

    public static Object firstNonNull( Object obj, Object defaultObj ) {
        if( obj != null ) {
            return obj;
        }
        return Objects.requireNonNull( defaultObj, "defaultObj" );
    }

}
