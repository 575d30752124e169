package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.Frame
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer

/**
 * Asks for a smile once the face has passed its checks, and takes the photo when the smile has
 * held for [SMILE_FRAMES] frames in a row.
 */
internal class AutoSmileTriggerStrategy : B {

    private var smilingFrames = 0

    override fun a() {
        smilingFrames = 0
    }

    override fun b(frame: Frame, result: RenbeDexFaceAnalyzer.Result.Processed): UserAction {
        if (RenbeDexFaceAnalyzer.Result.Processed.FaceCheck.IS_SMILING !in result.passedFaceChecks) {
            smilingFrames = 0
            return UserAction.Face.SMILE
        }
        smilingFrames++
        return if (smilingFrames >= SMILE_FRAMES) UserAction.NONE else UserAction.Face.HOLD_STILL
    }

    private companion object {
        const val SMILE_FRAMES = 3
    }
}
