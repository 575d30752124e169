/*
 * A drawer entry built from one container JSON object: its display name, plus an intent that opens
 * DiscoverActivity for the container id. getString throws JSONException if either key is missing,
 * and DiscoverContainers catches it and drops the entry. The icon is fetched lazily through
 * MellaNexLoader and tracked in three states. The first loadIcon starts the fetch, calls made
 * while it loads only replace the observer, and calls after it ends replay the cached drawable.
 */
package app.discover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.lifecycle.Observer
import atws.activity.navmenu.NavMenuItem2
import atws.activity.melneno.restapiwebapp.discover.DiscoverActivity
import app.mellanex.MellaNexLoader
import java.lang.ref.WeakReference
import org.json.JSONObject
import utils.CommonUtils2
import utils.StringCallback

class MellaNex(context: Context, data: JSONObject) : NavMenuItem2(data.getString(DISPLAY_NAME_KEY), null, null, DiscoverActivity.createIntent(context, data.getString(CONTAINER_ID_KEY))) {
    private val data: JSONObject
    /**
     * Held weakly so this item does not keep a view's observer alive; only the observer from the
     * latest loadIcon call gets the result.
     */
    private var observerRef: WeakReference<Observer<Drawable?>>? = null
    /**
     * Volatile makes writes from the loader callbacks visible to loadIcon calls on other threads.
     */
    @Volatile
    private var state = STATE_NONE
    private var image: Drawable? = null

    @Suppress("UNCHECKED_CAST")
    override fun loadIcon(context: Context, observer: Observer<in Drawable?>?) {
        observerRef = WeakReference(observer as Observer<Drawable?>?)
        val currentState = this.state
        if (currentState == STATE_NONE) {
            fetchImage(context)
        } else if (currentState == STATE_LOADED) {
            observerRef?.get()?.onChanged(image)
        }
    }

    private fun fetchImage(context: Context) {
        state = STATE_LOADING
        MellaNexLoader.loadMellaNex(context, data, object : StringCallback {
            override fun onError2(reason: String?) {
                CommonUtils2.logError("Error loading MellaNex: " + reason)
                image = null
                // A failure still counts as loaded with a null image, so later loadIcon calls
                // replay null and do not fetch again.
                state = STATE_LOADED
                observerRef?.get()?.onChanged(image)
            }

            override fun onResult(value: Any?) {
                val bitmap = value as Bitmap?
                val drawable = if (bitmap != null) BitmapDrawable(context.resources, bitmap) else null
                image = drawable
                state = STATE_LOADED
                observerRef?.get()?.onChanged(image)
            }

        })
    }

    init {
        this.data = data
    }

    companion object {
        private const val STATE_NONE = 0
        private const val STATE_LOADING = 1
        private const val STATE_LOADED = 2
        private const val CONTAINER_ID_KEY = "container_id"
        private const val DISPLAY_NAME_KEY = "display_name"
    }
}
