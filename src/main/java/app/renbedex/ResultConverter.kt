/*
 * Builds a RenbeDexFinalResult from a RenbeDexController.d_2 by choosing the session type that
 * matches the controller result's subtype. The optional debug bytes are passed through unchanged.
 * The accessors are called in a different order in each branch, and that order decides which
 * constructor parameter gets each value.
 */
package app.renbedex

import com.lanlazo.renbedex.controller.RenbeDexController
import com.lanlazo.renbedex.workflow.RenbeDexFinalResult

/**
 * debugResult defaults to null, so callers without debug data can leave it out. Whatever is passed
 * goes into the second constructor argument of every session type.
 */
fun toFinalResult(controllerResult: RenbeDexController.d_2, debugResult: ByteArray? = null): RenbeDexFinalResult {
    // This when has no else branch, so adding a subtype of RenbeDexController.d_2 will not compile
    // until it is mapped here.
    return when (controllerResult) {
        is RenbeDexController.d_2.a_2 -> RenbeDexFinalResult.BarcodeSession(
            controllerResult.b(),
            debugResult,
            controllerResult.a(),
            controllerResult.f(),
            controllerResult.d(),
            controllerResult.c(),
            controllerResult.e()
        )
        is RenbeDexController.d_2.b_2 -> RenbeDexFinalResult.DocumentSession(
            controllerResult.d(),
            debugResult,
            controllerResult.c(),
            controllerResult.b(),
            controllerResult.a(),
            controllerResult.h(),
            controllerResult.f(),
            controllerResult.e(),
            controllerResult.g()
        )
        is RenbeDexController.d_2.c_2 -> RenbeDexFinalResult.FaceSession(
            controllerResult.b(),
            debugResult,
            controllerResult.f(),
            controllerResult.d(),
            controllerResult.c(),
            controllerResult.e(),
            controllerResult.a()
        )
    }
}
