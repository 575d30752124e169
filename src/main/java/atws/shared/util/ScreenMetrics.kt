/*
 * Works out window sizes in pixels with system bar, navigation bar and keyboard insets taken off,
 * and holds the version flags and scrim colors for edge-to-edge drawing. setInsets stores the
 * latest insets and broadcasts a change. The size getters other than getMinDimension read those
 * stored values through displayMetrics, so sizes are only as current as the last setInsets call.
 * Before the first call nothing is stored and the sizes equal the raw window size. The many
 * getters are thin wrappers over displayMetrics with different defaults.
 */
package atws.shared.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.Insets
import app.nav.AppFacade
import utils.TwsLocalBroadcastObserver

object ScreenMetrics {
    /**
     * SDK above UPSIDE_DOWN_CAKE (34), that is API 35 and up.
     */
    private val isAndroid15Plus: Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    @JvmField
    val isAndroid11Plus: Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
    /** From API 35 the windows, dialogs too, are drawn edge to edge under the system bars. */
    @JvmField
    val edgeToEdgeEnabled: Boolean = isAndroid15Plus
    @JvmField
    val applyDialogInsets: Boolean = isAndroid15Plus
    @JvmField
    val dp120 = defaultMetrics.density * 120
    @JvmField
    val dp5 = defaultMetrics.density * 5

    @JvmStatic
    val lightOverlayColor: Int get() = Color.argb(230, 255, 255, 255)
    @JvmStatic
    val darkOverlayColor: Int get() = Color.argb(128, 27, 27, 27)

    /** The system bar scrims of edge-to-edge screens. */
    @JvmStatic
    val lightScrim: Int get() = lightOverlayColor
    @JvmStatic
    val darkScrim: Int get() = darkOverlayColor

    @JvmStatic
    var systemInsets: Insets? = null
        private set

    private var imeInsets: Insets? = null
    /**
     * Stays null from API 35 on, because setInsets does not store it there. displayMetrics then
     * keeps the navigation bar inside the system insets.
     */
    private var navbarInsets: Insets? = null

    @JvmStatic
    val isPortraitDefault: Boolean get() = isPortraitMetrics()
    @JvmStatic
    fun isPortrait(context: Context?) = displayMetrics(context).heightPixels > displayMetrics(context).widthPixels
    @JvmStatic
    fun isPortraitMetrics(context: Context? = null) = displayMetrics(context).heightPixels > displayMetrics(context).widthPixels

    @JvmStatic
    fun isPortraitOrientation(context: Context?) =
        (context ?: appContext()).resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    @JvmStatic
    val defaultMetrics: DisplayMetrics
        get() = displayMetrics()

    @JvmStatic
    fun getMetrics2(context: Context?): DisplayMetrics = displayMetrics(context)

    // Window size minus the insets selected by the flags: system insets (without the navigation bar) plus IME by default,
    // only the IME insets when excludeIme is set, or none when both flags are set.
    @JvmStatic
    fun displayMetrics(context: Context? = null, excludeIme: Boolean = false, excludeNavbar: Boolean = false): DisplayMetrics {
        val metrics = windowMetrics(context)
        // Takes the navigation bar off the system insets side by side; a system bottom of 120
        // minus a navbar bottom of 120 leaves 0.
        val insets = Insets.subtract(systemInsets ?: Insets.NONE, navbarInsets ?: Insets.NONE)
        val imeInsetsValue = imeInsets

        var finalInsets = when {
            // Take a 1080x2400 window with system top 80, the navbar already taken out, and a
            // keyboard bottom of 800. The default call subtracts 80+800, giving height 1520.
            // excludeIme alone subtracts only the 800, giving 1600. excludeNavbar alone subtracts
            // only the 80, giving 2320.
            !excludeIme && !excludeNavbar && imeInsetsValue != null -> Insets.add(insets, imeInsetsValue)
            excludeIme -> if (excludeNavbar || imeInsetsValue == null) Insets.NONE else imeInsetsValue
            else -> insets
        }

        // metrics is a fresh object from windowMetrics, so these changes touch no other caller's
        // result.
        metrics.heightPixels -= (finalInsets.bottom + finalInsets.top)
        metrics.widthPixels -= (finalInsets.left + finalInsets.right)
        return metrics
    }

    @JvmStatic
    val width: Int get() = getWidthPixels()

    @JvmStatic
    fun getWidth(context: Context?) = getWidthPixels(context)
    @JvmStatic
    fun getWidthPixels(context: Context? = null, excludeIme: Boolean = false, excludeNavbar: Boolean = false) =
        displayMetrics(context, excludeIme, excludeNavbar).widthPixels

    @JvmStatic
    fun getMaxDimension() = getMaxDimension(appContext())

    @JvmStatic
    fun getMaxDimensionExcludingIme(context: Context?, excludeIme: Boolean) = getMaxDimension(context, excludeIme)
    @JvmStatic
    fun getMaxDimensionOf(context: Context?) = getMaxDimension(context)

    @JvmStatic
    fun getMaxDimension(context: Context? = null, excludeIme: Boolean = false, excludeNavbar: Boolean = false) =
        with(displayMetrics(context, excludeIme, excludeNavbar)) { widthPixels.coerceAtLeast(heightPixels) }

    @JvmStatic
    fun getHeightPixels(context: Context? = null, excludeIme: Boolean = false, excludeNavbar: Boolean = false) =
        displayMetrics(context, excludeIme, excludeNavbar).heightPixels

    /** The height the table rows can take: the window height, without the keyboard when asked. */
    @JvmStatic
    fun getTableHeight(context: Context?, excludeIme: Boolean) = getHeightPixels(context, excludeIme)

    @JvmStatic
    fun getScreenHeight(context: Context?) = getHeightPixels(context)
    /** The height of the app's window, in pixels. */
    @JvmStatic
    fun screenHeight() = getHeightPixels()
    @JvmStatic
    fun getScreenWidth() = getWidthPixels()
    @JvmStatic
    fun getScreenWidth(context: Context?) = getWidthPixels(context)

    /** The window's metrics less the insets, and less the keyboard too when excludeIme is set. */
    @JvmStatic
    fun getMetricsExcludingIme(context: Context?, excludeIme: Boolean): DisplayMetrics = displayMetrics(context, excludeIme)

    @JvmStatic
    fun getMinDimension(context: Context?) = windowMetrics(context).let { it.widthPixels.coerceAtMost(it.heightPixels) }

    @JvmStatic
    fun getSafeArea(context: Context?): Rect {
        // With these flags the size is the window less the system-minus-navbar insets, with the
        // keyboard ignored. The rect starts at the system left and top: top 80 on a 1080x2400
        // window with no other insets gives (0, 80, 1080, 2400).
        val insets = displayMetrics(context, false, true)
        val inset = systemInsets ?: Insets.NONE
        val left = inset.left
        val top = inset.top
        return Rect(left, top, left + insets.widthPixels, top + insets.heightPixels)
    }

    @JvmStatic
    fun setPaddingAndLayout(root: View?, l: Int, t: Int, r: Int, b: Int) {
        root?.run {
            setPadding(l, t, r, b)
            // requestLayout makes the new padding take effect on the next layout pass.
            requestLayout()
        }
    }

    @JvmStatic
    fun setInsets(insets: Insets, imeInsets: Insets, navbarInsets: Insets) {
        // All three values are stored before the broadcast, so receivers that query sizes see the
        // new insets.
        systemInsets = insets
        this.imeInsets = imeInsets
        if (!isAndroid15Plus) this.navbarInsets = navbarInsets
        TwsLocalBroadcastObserver.sendBroadcast("atws.INSET_CHANGE")
    }

    private fun appContext() = AppFacade.getPlatformAccess().instance()

    /**
     * Falls back to the application context, and each call fills a new DisplayMetrics from the
     * default display.
     */
    private fun windowMetrics(context: Context?) = DisplayMetrics().apply {
        (context ?: appContext()).getSystemService(Context.WINDOW_SERVICE)
            .let { it as WindowManager }
            .defaultDisplay.getMetrics(this)
    }
}
