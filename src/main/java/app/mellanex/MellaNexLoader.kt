package app.mellanex

import android.content.Context
import android.graphics.Bitmap
import app.image.ImageLoader
import org.json.JSONObject
import utils.StringCallback

/**
 * Loads the icon of one discover container entry through the shared image cache.
 */
object MellaNexLoader {
    private const val ICON_URL_KEY = "icon_url"

    /**
     * An entry without an icon URL is reported through onError2; otherwise the cached or downloaded
     * bitmap (null when it could not be had) goes to onResult on the main thread.
     */
    @JvmStatic
    fun loadMellaNex(context: Context, data: JSONObject, callback: StringCallback) {
        val url = data.optString(ICON_URL_KEY)
        if (url.isNullOrEmpty()) {
            callback.onError2("no $ICON_URL_KEY in discover container " + data.optString("container_id"))
            return
        }
        ImageLoader.getInstance().loadBitmap(url) { bitmap -> callback.onResult(bitmap) }
    }
}
