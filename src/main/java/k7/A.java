package k7;

import kotlinx.coroutines.CompletedExceptionally;

/**
 * The final state of a coroutine that failed, holding its exception in a (the coroutine
 * library's CompletedExceptionally).
 */
public class A extends CompletedExceptionally {
    public final Throwable a;

    public A(Throwable a) {
        super(a, false);
        this.a = a;
    }
}
