/*
 * Reads the activity's configured orientation and its display's rotation, and compares them to
 * tell whether a reported device orientation disagrees with the screen. Rotation comes from
 * getDisplay, which uses the context's own display on API 30 and later and the window manager's
 * default display before that.
 */
package com.lanlazo.renbedex.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.WindowManager

internal object DisplayUtils {
    @Suppress("DEPRECATION")
    fun getDisplay(context: Context): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display
        } else {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }

    @JvmStatic
    fun getOrientation(activityContext: Context): Int =
        activityContext.resources.configuration.orientation

    @JvmStatic
    fun getRotation(activityContext: Context): Int =
        getDisplay(activityContext)?.rotation ?: 0

    @JvmStatic
    fun isOrientationMismatch(orientation: Int, deviceOrientation: Int, rotation: Int): Boolean {
        // Landscape at 0 or 180 degrees, or any other orientation at 90 or 270, counts as
        // unrotated; e.g. landscape at ROTATION_90 with a portrait device orientation gives
        // unrotated false, so the differing values report a mismatch.
        val unrotated = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
        } else {
            rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        }
        return if (unrotated) {
            orientation == deviceOrientation
        } else {
            orientation != deviceOrientation
        }
    }
}
