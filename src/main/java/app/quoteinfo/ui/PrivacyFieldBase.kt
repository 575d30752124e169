package app.quoteinfo.ui

import android.view.View
import androidx.annotation.IdRes
import atws.shared.ui.component.PrivacyDisplayMode

/**
 * Every subclass inherits the no-op applyTextColor below, so color changes from the parent never
 * reach these fields.
 */
abstract class PrivacyFieldBase constructor(
        parent: View,
        @IdRes iconResId: Int,
        privacyDisplayMode: PrivacyDisplayMode
) : PrivacyIconTextView(parent, iconResId, privacyDisplayMode) {

    // No-op: the text color is left unchanged for these fields
    override fun applyTextColor(t_color: Int) {
    }
}
