package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer

/**
 * The user takes the photo: while the face passes its checks nothing more is asked, and the photo
 * waits for the user's tap.
 */
internal class ManualTriggerStrategy : B {

    override fun a() {
        // Keeps nothing between frames.
    }

    override fun b(frame: Frame, result: RenbeDexFaceAnalyzer.Result.Processed): UserAction = UserAction.NONE
}
