package coroutines;

/**
 * Marks a dispatcher that app.core.ScopedBase puts together with ScopeBase.
 */
public interface CoroutineScopeMarker {
}
