/*
 * Adapter base for settings lists: subclasses supply the items through getSettings, and one footer
 * row is added after them. Binding skips the footer position and hands each setting item to the
 * holder's bind. Opening a setting goes through the OpenSettingListener given at construction.
 */
package atws.activity.config

import android.content.Context
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import atws.shared.activity.config.SettingScreen

abstract class SettingsAdapter(val provider: OpenSettingListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    abstract fun getSettings(): List<SettingItem>

    // One extra row for the footer
    override fun getItemCount(): Int = getSettings().size + 1

    // 0 is a setting row, 1 is the footer
    override fun getItemViewType(position: Int): Int {
        // With 3 settings, positions 0 to 2 give type 0 and position 3 gives type 1, the footer.
        return if (position < getSettings().size) 0 else 1
    }

    protected fun bindItem(holder: BaseSettingViewHolder, position: Int) {
        // Footer rows are never bound here; their content is set up when the holder is created.
        if(getItemViewType(position) == 0) {
            holder.bind(getSettings()[position])
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder this adapter creates must be a BaseSettingViewHolder, or the cast throws
        // ClassCastException.
        val baseHolder = holder as BaseSettingViewHolder
        bindItem(baseHolder, position)
    }

    /**
     * isSubScreen is left at its default of false for all rows opened from here.
     */
    fun openSettingScreen(
        context: Context,
        settingType: String,
        bundle: Bundle?
    ) = provider.openSpecificSettingScreen(context, settingType, bundle = bundle)

    class SettingItem(val title: String,
                      val description: String,
                      @DrawableRes val iconRes: Int,
                      val settingType: String,
                      val enabled: Boolean = true,
                      val extras: Bundle? = null) {

        // Builds a row straight from a screen's caption, summary and icon, with no extras.
        constructor(settingScreen: SettingScreen, enabled: Boolean = true): this(title = settingScreen.captionForScreen(),
                description = settingScreen.summaryForScreen(),
                iconRes = settingScreen.iconForScreen(),
                settingType = settingScreen.id,
                enabled = enabled,
                extras = null)
    }

    interface OpenSettingListener {
        fun openSpecificSettingScreen(
            context: Context,
            settingId: String,
            isSubScreen: Boolean = false,
            bundle: Bundle? = null)
    }
}
