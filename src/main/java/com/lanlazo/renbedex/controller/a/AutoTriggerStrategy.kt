package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer

/**
 * Takes the photo as soon as the face has passed its checks for the trigger delay.
 */
internal class AutoTriggerStrategy : B {

    override fun a() {
        // Keeps nothing between frames.
    }

    override fun b(frame: Frame, result: RenbeDexFaceAnalyzer.Result.Processed): UserAction = UserAction.NONE
}
