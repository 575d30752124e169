package callback;

/**
 * A step applied to a model (binding a listener to it, for instance), giving a result.
 */
public interface ModelFunction<T, R> {
    R apply(T model);
}
