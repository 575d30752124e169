package com.lanlazo.renbedex.core

import kotlinx.serialization.Serializable

/**
 * What the user should do next for the capture to succeed, shown as a hint while capturing and
 * reported as the warnings of a finished capture. [NONE] means nothing is in the way.
 */
@Serializable
sealed class UserAction {

    @Serializable
    object NONE : UserAction()

    @Serializable
    sealed class Document : UserAction() {
        @Serializable object NOT_FOUND : Document()
        @Serializable object STRAIGHTEN : Document()
        @Serializable object USE_DARK_BACKGROUND : Document()
        @Serializable object TOO_FAR : Document()
        @Serializable object TOO_CLOSE : Document()
        @Serializable object TOO_DARK : Document()
        @Serializable object TOO_BRIGHT : Document()
        @Serializable object HOLD_STILL : Document()
        @Serializable object REDUCE_GLARE : Document()
        @Serializable object USE_PLAIN_BACKGROUND : Document()
        @Serializable object WRONG_DOCUMENT : Document()
        @Serializable object MRZ_NOT_FOUND : Document()
    }

    @Serializable
    sealed class Face : UserAction() {
        @Serializable object NOT_FOUND : Face()
        @Serializable object STRAIGHTEN : Face()
        @Serializable object MULTIPLE_FACES : Face()
        @Serializable object TOO_FAR : Face()
        @Serializable object TOO_CLOSE : Face()
        @Serializable object OPEN_EYES : Face()
        @Serializable object HOLD_STILL : Face()
        @Serializable object SMILE : Face()
    }

    @Serializable
    sealed class Barcode : UserAction() {
        @Serializable object NOT_FOUND : Barcode()
    }
}
