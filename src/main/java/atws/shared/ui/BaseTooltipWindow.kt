/*
 * Runs a multi-step tour as a full-screen translucent panel window laid over the activity. show
 * adds the container to the WindowManager and draws the step at currentIndex. showCurrentTooltip
 * copies that step's target view into a bitmap, places the image at the target's position and
 * attaches a Tooltip beside it; showNext advances the index. dismiss removes the window and
 * notifies the listener; the hooks set up in init also trigger it. saveState and restoreState
 * carry the step index and tour id across activity recreation.
 */
package atws.shared.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import resources.StringResources
import atws.shared.ui.tooltip.ActionTooltip
import atws.shared.ui.tooltip.Tooltip
import atws.shared.util.BaseUIUtil
import atws.shared.util.ScreenMetrics
import app.resources.ColorIds2
import app.resources.DimenRes
import app.resources.ResourceIds
import utils.CommonUtils2

/**
 * Subclasses supply the steps through getTooltips and a tourId that tags saved state. contentView
 * only marks the tour's lifetime: when it detaches from its window, an open tour is dismissed.
 */
abstract class BaseTooltipWindow(protected val activity: Activity, contentView: View) {
    private val container: FrameLayout
    private val layoutParams = WindowManager.LayoutParams()
    /**
     * Edge length in pixels of the square cut from the target snapshot on highlight steps.
     */
    private val tooltipMargin =  StringResources.getDimension(DimenRes.tooltipHighlightSize)
    private var currentTooltip: ActionTooltip? = null
    private var showing = false
    /**
     * Index into getTooltips() of the step on screen. restoreState sets it before show, so the
     * tour resumes at the saved step.
     */
    protected open var currentIndex = 0
    private var dismissListener: DismissListener? = null

    protected open fun isCancelable() = false

    init {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.format = PixelFormat.TRANSLUCENT
        // Non-cancelable tours add FLAG_NOT_FOCUSABLE, so key input keeps going to the activity.
        // Cancelable ones can take focus, which lets the back key reach the container's
        // dispatchKeyEvent.
        layoutParams.flags = if (isCancelable()) WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR
        else WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        container = object : FrameLayout(activity) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                var result: Boolean
                // On a cancelable tour, back closes the tour and consumes the event. Every other
                // key follows normal dispatch.
                if (isCancelable() && event.keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    result = true
                }
                else result = super.dispatchKeyEvent(event)
                return result
            }
        }

        container.setBackgroundColor(ContextCompat.getColor(activity, ColorIds2.tooltipBackground))
        if (isCancelable()) {
            container.isClickable = true
            // Dismisses on ACTION_UP, so a full tap anywhere on the overlay closes a cancelable
            // tour. Returning false for other actions leaves them to normal handling.
            container.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    true
                } else false
            }
        }
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            // Detaching the content view closes the tour only if it is showing, since removeView
            // fails on a window that is not attached. The listener then unregisters itself, so it
            // runs at most once.
            override fun onViewDetachedFromWindow(v: View) {
                if (isShowing()) {
                    dismiss()
                }
                v.removeOnAttachStateChangeListener(this)
            }
        })
    }

    /**
     * Override point for a custom Tooltip built from the step data.
     */
    protected open fun createTooltip(toolTipData: TooltipData): Tooltip = ActionTooltip(activity, toolTipData)

    abstract val tourId: Int

    abstract fun getTooltips(): List<TooltipData>

    /**
     * WindowManager.removeView throws if the container is not attached, so callers check isShowing
     * first, as the detach listener does.
     */
    fun dismiss() {
        showing = false
        clearViews()
        val windowManager = container.context.getSystemService(Activity.WINDOW_SERVICE) as WindowManager
        windowManager.removeView(container)
        dismissListener?.onDismiss()
    }

    fun isShowing(): Boolean = showing

    /**
     * Accepts only a non-null view with positive width and height, and logs the reason otherwise.
     * A zero-sized view could not be copied, because Bitmap.createBitmap rejects zero dimensions.
     */
    protected fun isTargetViewValid(msgHead: String, targetView: View?): Boolean {
        var isValid = false

        if (targetView == null) {
            CommonUtils2.logError("BaseTooltipWindow tooltip ($msgHead) cannot be displayed as targetView is not found")
        } else if (targetView.width <= 0 || targetView.height <= 0) {
            CommonUtils2.logError("BaseTooltipWindow tooltip ($msgHead) cannot be displayed because targetView has zero dimension (width = ${targetView.width}, height = ${targetView.height}).")
        } else {
            isValid = true
        }

        return isValid
    }

    /**
     * No bound check: once currentIndex passes the last step, the list lookup in
     * showCurrentTooltip throws, so callers must stop at the final step.
     */
    protected fun showNext() {
        currentIndex += 1
        showCurrentTooltip()
    }

    /** Moves the tour to its next step. */
    protected fun nextIntro() {
        showNext()
    }

    fun setDismissListener(listener: DismissListener?) {
        this.dismissListener = listener
    }

    /**
     * Showing is put off until the next global layout pass, so target views have real sizes when
     * isTargetViewValid checks them. The listener removes itself after one pass.
     */
    fun restoreState(savedInstanceState: Bundle, view: View) {
        currentIndex = savedInstanceState.getInt(SAVED_INSTANCE_CURRENT_INTRO, 0)
        val viewTreeObserver = view.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!isShowing()) {
                    show()
                }
                val obs = view.viewTreeObserver
                obs.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Writes nothing unless the tour is showing, so isSavedForId returns false for a bundle saved
     * while the tour was hidden.
     */
    fun saveState(outState: Bundle) {
        if (showing) {
            outState.putInt(SAVED_INSTANCE_CURRENT_INTRO, currentIndex)
            outState.putBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, showing)
            outState.putInt(SAVE_INSTANCE_ID, tourId)
        }
    }

    private fun clearViews() {
        // Animates the removal of the previous step's views.
        TransitionManager.beginDelayedTransition(container)
        currentTooltip?.dismiss()
        container.removeAllViews()
    }

    fun show() {
        showing = true

        val windowManager = activity.getSystemService(Activity.WINDOW_SERVICE) as WindowManager

        windowManager.addView(container, layoutParams)

        showCurrentTooltip()
    }

    private fun showCurrentTooltip() {
        clearViews()

        // currentIndex must lie within the list, or this lookup throws.
        val tooltip = getTooltips()[currentIndex]
        val targetViewId = tooltip.targetViewId
        val targetView: View? = activity.findViewById(targetViewId)
        if (!isTargetViewValid(tooltip.debugName, targetView)) {
            dismiss()
            return
        }

        // Copies the target's current appearance, so the overlay shows the same pixels the target
        // had at that moment.
        val bitmap = Bitmap.createBitmap(targetView!!.width, targetView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        targetView.draw(canvas)

        val loc = IntArray(2)
        // Window coordinates of the target's top-left corner; they become the image's margins
        // below.
        targetView.getLocationInWindow(loc)

        val layerDrawable: LayerDrawable
        if (tooltip.isHighlight) {
            val highlightDrawable = AppCompatResources.getDrawable(activity, ResourceIds.tooltipHighlight)
            val originalHeight = bitmap.height
            val originalWidth = bitmap.width
            // Example: a 200x60 target with a 40 px margin gives y=(60-40)/2=10 and
            // x=(200-40)/2=80. The crop is then 40x40, cut from the centre, and the image origin
            // moves right by 80 and down by 10.
            val y = if (originalHeight > tooltipMargin) (originalHeight - tooltipMargin) / 2 else 0
            loc[1] += (originalHeight - tooltipMargin) / 2
            val x = if (originalWidth > tooltipMargin) (originalWidth - tooltipMargin) / 2 else 0
            loc[0] += (originalWidth - tooltipMargin) / 2
            val targetDrawable = BitmapDrawable(activity.resources, Bitmap.createBitmap(bitmap, x, y, originalWidth - x * 2, originalHeight - y * 2))
            layerDrawable = LayerDrawable(arrayOf(highlightDrawable, targetDrawable))
            // Layer 0 is the highlight drawable and layer 1 the cropped snapshot, centred on it.
            layerDrawable.setLayerGravity(1, Gravity.CENTER)
        } else layerDrawable = LayerDrawable(arrayOf<Drawable>(BitmapDrawable(activity.resources, bitmap)))

        // compensate for the system window insets
        val systemInset: Insets?
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // On API levels above Q, the stored ScreenMetrics insets are used; older levels read
            // the target's root window insets instead.
            systemInset = ScreenMetrics.systemInsets

            systemInset?.let {
                loc[0] -= systemInset.left
                loc[1] -= systemInset.top
            }
        }
        else {
            targetView.rootWindowInsets?.let {
                loc[0] -= it.systemWindowInsetLeft
                loc[1] -= it.systemWindowInsetTop
            }
        }

        // Wrap-content image placed with left and top margins at the corrected coordinates, so it
        // covers the original target.
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = loc[0]
        layoutParams.topMargin = loc[1]
        layoutParams.gravity = Gravity.LEFT
        val highlightContent = ImageView(activity)
        highlightContent.setImageDrawable(layerDrawable)

        TransitionManager.beginDelayedTransition(container)
        container.addView(highlightContent, layoutParams)

        val highlightAnchor = FrameLayout(activity)
        // A full-screen frame inset by 8 dp on each side, in which Tooltip.show places the tooltip
        // relative to highlightContent.
        var highlightAnchorParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        val horizontalMargin = BaseUIUtil.dpToPx(8)

        highlightAnchorParams.marginStart = horizontalMargin
        highlightAnchorParams.marginEnd = horizontalMargin

        highlightAnchor.layoutParams = highlightAnchorParams

        container.addView(highlightAnchor)

        Tooltip.show(highlightAnchor, createTooltip(tooltip), highlightContent)
    }

    interface ConfirmListener {
        fun onConfirmed()
    }

    interface DismissListener {
        fun onDismiss()
    }

    companion object {
        private const val SAVED_INSTANCE_CURRENT_INTRO = "SAVED_INSTANCE_CURRENT_INTRO"
        private const val SAVE_INSTANCE_ID = "SAVE_INSTANCE_ID"
        private const val SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS = "SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS"

        /**
         * Same test as isSavedForId.
         */
        fun wasShown(savedInstanceState: Bundle, id: Int): Boolean = isSavedForId(savedInstanceState, id)

        /**
         * Needs both the showing flag saved by saveState and a matching tour id; a missing id
         * reads as -1.
         */
        fun isSavedForId(savedInstanceState: Bundle, id: Int): Boolean {
            return savedInstanceState.getBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, false)
                    && savedInstanceState.getInt(SAVE_INSTANCE_ID, -1) == id
        }
    }
}
