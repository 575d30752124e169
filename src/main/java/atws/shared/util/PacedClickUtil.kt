/*
 * Sets a view's click listener wrapped in PacedClickListener with its default timeout; null clears
 * the listener.
 */
@file:JvmName("PacedClickUtil")

package atws.shared.util

import android.view.View
import android.view.View.OnClickListener

fun View.setPacedClickListener(listener: OnClickListener?) {
    if (listener != null) {
        setOnClickListener(PacedClickListener(listener))
    } else {
        setOnClickListener(null)
    }
}
