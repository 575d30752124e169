package atws.shared.util;

/**
 * Single-method callback that receives a result; T is its type.
 */
public interface ObjectCallback<T> {
    void onResult(T o);
}
