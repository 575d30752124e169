package com.lanlazo.renbedex.controller.a;

import com.lanlazo.renbedex.core.Frame;

import kotlin.coroutines.Continuation;

/**
 * Implementations pair the no-argument call a with the suspending frame call b.
 */
public interface a_2 {
    void a();

    // Suspending frame handler; the continuation receives the result.
    Object b(Frame frame, Continuation continuation);
}
