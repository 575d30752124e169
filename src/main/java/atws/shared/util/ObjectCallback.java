package atws.shared.util;

/**
 * Single-method callback that receives a result of any type.
 */
public interface ObjectCallback {
    void onResult(Object o);
}
