/*
 * Shows a company logo in an ImageView and falls back to a dark or light placeholder drawable.
 */
package atws.shared.logos

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import atws.shared.util.ThemeUtils
import app.contracts.SecurityType
import app.resources.ResourceIds

class LogoPlaceholder(context: Context, isDark: Boolean) {
    private val placeholder: Drawable? = AppCompatResources.getDrawable(
        context, if (isDark) ResourceIds.logo_placeholder_dark else ResourceIds.logo_placeholder
    )
    val logoId = ThemeUtils.getThemeType(context).idForLogo

    /**
     * A null view is ignored; the secType argument is not read.
     */
    fun loadInto(imageView: ImageView?, conId: Int, secType: SecurityType?, tag: String) {
        if (imageView != null) {
            var loaded = false
            CompanyLogoManager.getInstance().requestLogoByName(
                conId,
                CompanyLogoRequester.defaultLogoType,
                tag
            ) { bitmap ->
                if (bitmap != null) {
                    loaded = true
                    imageView.setImageBitmap(bitmap)
                }
            }
            // loaded is true here only if the callback ran synchronously; a later callback still
            // replaces the placeholder with the bitmap.
            if (!loaded) {
                imageView.setImageDrawable(placeholder)
            }
        }
    }
}
