/*
 * Loads optional animations and drawables and reads optional Bundle values, mapping absent input
 * to null. A resource ID of 0 returns null without a resource lookup, which fits mappers that use
 * 0 for no resource. A null bundle or a missing key also returns null.
 */
package app.renbedex

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.content.res.AppCompatResources
import java.io.Serializable

object ViewBundleUtils {

    @JvmStatic
    fun loadAnimationOrNull(context: Context, animationId: Int): Animation? {
        return if (animationId != 0) AnimationUtils.loadAnimation(context, animationId) else null
    }

    @JvmStatic
    fun optSerializable(key: String, bundle: Bundle?): Serializable? {
        // containsKey comes first because the typed getters return a default for missing keys, so
        // a stored false, 0 or 0f stays distinct from no entry.
        return if (bundle?.containsKey(key) == true) {
            bundle.getSerializable(key)
        } else {
            null
        }
    }

    @JvmStatic
    fun loadDrawableOrNull(context: Context, drawableId: Int): Drawable? {
        return if (drawableId != 0) AppCompatResources.getDrawable(context, drawableId) else null
    }

    @JvmStatic
    fun optBoolean(key: String, bundle: Bundle?): Boolean? {
        return if (bundle?.containsKey(key) == true) {
            // A present key holding a non-Boolean value still reads as false.
            bundle.getBoolean(key, false)
        } else {
            null
        }
    }

    @JvmStatic
    fun optFloat(key: String, bundle: Bundle?): Float? {
        return if (bundle?.containsKey(key) == true) {
            bundle.getFloat(key, 0f)
        } else {
            null
        }
    }

    @JvmStatic
    fun optInt(key: String, bundle: Bundle?): Int? {
        return if (bundle?.containsKey(key) == true) {
            bundle.getInt(key, 0)
        } else {
            null
        }
    }

    @JvmStatic
    fun optString(key: String, bundle: Bundle?): String? {
        return if (bundle?.containsKey(key) == true) {
            bundle.getString(key, "")
        } else {
            null
        }
    }
}
