/*
 * Extends TwsPreference binding by tinting the row's icon with the theme's icon tint color list.
 * This is applied after the parent has styled the title, summary and badge.
 */
package atws.shared.activity.config

import app.resources.ColorIds
import atws.shared.util.BaseUIUtil

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import androidx.preference.PreferenceViewHolder

/**
 * A tinted version of [TwsPreference] to support theming.
 */
class TintedPreference : TwsPreference {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Rows without an icon view are skipped, but a view that is found must be an ImageView or
        // the cast throws.
        holder.findViewById(android.R.id.icon)?.let { view ->
            val imageView = view as ImageView
            imageView.imageTintList = BaseUIUtil.getThemeColorStateList(imageView.context, ColorIds.iconTint)
        }
    }
}
