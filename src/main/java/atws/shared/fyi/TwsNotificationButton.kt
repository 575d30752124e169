/*
 * Draws the notification toolbar button, chooses among a bulletin-badge icon, an unread-counter
 * icon and a plain icon, and routes its clicks. Theme colors are read in the property
 * initializers, which run before either constructor calls initialize. Callers that change the tint
 * or the selected state must then call refreshDrawable, because the setters only store the value
 * and the image is rebuilt only there. When touchDisabled is set from XML, touches are not handled
 * at all.
 */
package atws.shared.fyi

import alerts.AlertRegistry

import app.nav.AppFacade

import colors.ColorUtil

import app.resources.ColorIds
import app.resources.ColorIds2
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.StyleableAttrs
import app.resources.ViewIds

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import atws.shared.util.BaseUIUtil

import control.AppType

import utils.CommonUtils2

class TwsNotificationButton : AppCompatImageView {
    @JvmField
    var tint = BaseUIUtil.getThemeColor(context, ColorIds.notificationButtonTint)
    @JvmField
    var selected: Boolean = false
    @JvmField
    var touchDisabled: Boolean = false
    @JvmField
    val backgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.notificationBadgeBackground)
    @JvmField
    val inactiveColor = BaseUIUtil.getThemeColor(context, ColorIds.notificationBadgeInactive)

    constructor(context: Context) : super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context, attrs)
    }

    private fun getCurrentNotificationButtonDrawable(): Drawable? {
        // The cases are checked in order. The bulletin badge wins when bulletins are allowed, not
        // hidden by the user and new alerts exist. Otherwise the unread layer is used when the
        // counter text is not "0". Otherwise the plain icon is tinted.
        val isBulletinsFeatureEnabled = AppType.currentApp().bulletinsAllowed() && !AppFacade.tradingIntents().session().userConfig().notificationSettings().hideBulletins()
        val hasNewBulletins = AlertRegistry.instance().hasNewAlerts()
        return when {
            isBulletinsFeatureEnabled && hasNewBulletins -> {
                (AppCompatResources.getDrawable(context, ResourceIds.notificationButtonBulletin) as? LayerDrawable)?.apply {
                    findDrawableByLayerId(ViewIds.notificationIcon).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP)
                    findDrawableByLayerId(ViewIds.bulletinBadgeBackground).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ColorUtil.getColor(ColorIds2.bulletinBadgeBackground), BlendModeCompat.SRC_ATOP)
                    findDrawableByLayerId(ViewIds.bulletinBadgeForeground).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ColorUtil.getColor(ColorIds2.bulletinBadgeForeground), BlendModeCompat.SRC_ATOP)
                }
            }
            FyiUnreadCounterMgr.getCountWithZero() != "0" -> {
                (AppCompatResources.getDrawable(context, ResourceIds.notificationButtonUnread) as? LayerDrawable)?.apply {
                    findDrawableByLayerId(ViewIds.notificationIcon).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tint, BlendModeCompat.SRC_ATOP)
                    findDrawableByLayerId(ViewIds.unreadCounter).colorFilter = createTintFilter()
                }
            }
            else -> {
                (AppCompatResources.getDrawable(context, ResourceIds.notificationButton))?.apply {
                    setTint(tint)
                }
            }
        }
    }

    fun createTintFilter(): ColorMatrixColorFilter {
        // The number is drawn in the tint only when the button is selected, and in the inactive
        // color otherwise.
        val tintColorForNumber = if (selected) tint else inactiveColor

        // Recolors the counter layer: its red channel becomes the background color, its green channel the number color
        val cm = floatArrayOf(
                normalizeChannel(Color.red(backgroundColor)), normalizeChannel(Color.red(tintColorForNumber)), 0F, 0F, 0F,
                normalizeChannel(Color.green(backgroundColor)), normalizeChannel(Color.green(tintColorForNumber)), 0F, 0F, 0F,
                normalizeChannel(Color.blue(backgroundColor)), normalizeChannel(Color.blue(tintColorForNumber)), 0F, 0F, 0F,
                0F, 0F, 0F, 1F, 0F
        )
        // Example: a pure red layer pixel (1,0,0) becomes the background color's normalized
        // channels, and a pure green pixel becomes the number color. The last row passes alpha
        // through unchanged.
        return ColorMatrixColorFilter(cm)
    }

    fun setSelectedState(selected: Boolean) {
        this.selected = selected
    }

    /**
     * attrs is null from the one-argument constructor, so touchDisabled stays false. recycle runs
     * in finally, so the TypedArray is released even if reading the attribute fails.
     */
    fun initialize(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, StyleableAttrs.TwsNotificationButton).apply {
            try {
                touchDisabled = getBoolean(StyleableAttrs.TwsNotificationButton_touchDisabled, false)
            } finally {
                recycle()
            }
        }

        setOnClickListener {
            onButtonClick(it)
        }

        val padding = BaseUIUtil.dpToPx(8)
        setPadding(padding, padding, padding, padding)
        BaseUIUtil.setContentDescriptionRes(this, StringIds.FYI_FULL, "FYI_FULL")

        setBackground(AppCompatResources.getDrawable(context, BaseUIUtil.getThemeResourceId(context, ColorIds.notificationButtonBackground)))
    }

    /**
     * Maps a 0 to 255 channel onto 0 to 1 for the color matrix; for example, 255 gives 1.0 and 51
     * gives 0.2.
     */
    fun normalizeChannel(value: Int) = value.toFloat() / 255

    fun refreshDrawable() {
        getCurrentNotificationButtonDrawable()?.let {
            setImageDrawable(it)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the event unconsumed, so the click listener set in initialize
        // never fires and the parent can handle the touch.
        if (touchDisabled) {
            return false
        }
        return super.onTouchEvent(event)
    }

    fun setTint(color: Int) {
        this.tint = color
    }

    companion object {
        @JvmStatic
        fun onButtonClick(@Suppress("UNUSED_PARAMETER") v: View) {
            CommonUtils2.logWarning("NotificationButton click")
            // When h() returns false, an error is logged and b is called with the top activity and
            // true. That call is skipped if there is no top activity.
            if (!AppFacade.fyiManager().h()) {
                CommonUtils2.logError("NotificationButton was clicked, but INotificationProvider didn't process it. It is unexpected.")
                AppFacade.getTopActivity()?.let { AppFacade.fyiManager().b(it, true) }
            }
        }
    }
}
