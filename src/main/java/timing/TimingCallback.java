package timing;

/**
 * A typed Condition: toBoolean answers check.
 */
public interface TimingCallback<T, R> extends Condition {
    R toBoolean(T item);

    @Override
    @SuppressWarnings("unchecked")
    default Object check(Object item) {
        return toBoolean((T) item);
    }
}
