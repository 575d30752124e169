/*
 * SwitchCompat that remembers its checked-change listener. setCheckedSilently can then detach it,
 * change the state and reattach it, so a state change made in code fires no callback.
 */
package atws.shared.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat

class SilentSwitchCompat(context: Context, attrs: AttributeSet?) : SwitchCompat(context, attrs) {

    var onCheckedChangeListenerLocal: CompoundButton.OnCheckedChangeListener? = null
    /**
     * Set checked state of SwitchCompat without invoking any listener
     */
    fun setCheckedSilently(checked: Boolean) {
        super.setOnCheckedChangeListener(null)
        isChecked = checked
        super.setOnCheckedChangeListener(onCheckedChangeListenerLocal)
    }

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        super.setOnCheckedChangeListener(listener)
        // Kept up to date on every call, null included, so the silent path restores the latest
        // listener.
        this.onCheckedChangeListenerLocal = listener
    }
}
