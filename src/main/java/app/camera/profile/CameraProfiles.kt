package app.camera.profile

import com.lanlazo.renbedex.core.RenbeDexSettings

/**
 * The camera profile of these settings; documents are taken with the back camera unless the
 * settings name another profile.
 */
fun RenbeDexSettings.Camera.resolveProfile(): RenbeDexSettings.Camera.Profile =
    profile ?: RenbeDexSettings.Camera.Profile.DOCUMENT_BACK_CAMERA
