/*
 * Draws a coloured strip with an icon and optional label behind a RecyclerView item while
 * ItemTouchHelper slides it sideways, and turns movement flags, moves and completed swipes into
 * calls on a SwipeListener. After attachToRecyclerView, a SwipeHint watches touches and scrolls
 * and, after 3 seconds with no swipe, nudges the first fully visible item out and back;
 * SwipeDecoration draws the action under that nudged item. ItemTouchHelper calls onChildDraw
 * during real swipes, and both paths share drawSwipeAction. The swipeHint, decoration and
 * hintScrollListener fields are set on attach, read by onSwiped and the decoration, and cleared by
 * detachFromRecyclerView.
 */
package utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.ResourceIds
import atws.shared.util.BaseUIUtil
import kotlin.math.abs
import ui.DimenUtils

/**
 * ItemTouchHelper.Callback implementation with additional features:
 * - provides swipe direction hint if not swiped for 3 seconds to any item of the recycler.
 * - provides possibility to draw swipe actions
 */
class SwipeActionCallback(
    /**
     * Listener called on swipe events.
     */
    private val listener: SwipeListener,
    /**
     * Swipe Action configuration.
     */
    private val actions: SwipeActions?,
) : ItemTouchHelper.Callback() {

    /**
     * Read once at construction, so left and right swipes map to start and end by the layout
     * direction current at that time.
     */
    private val rtl = BaseUIUtil.isRtlLayout()

    /**
     * The CLEAR transfer mode makes any shape drawn with this paint erase pixels to transparent
     * instead of painting a colour.
     */
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    init {
        // Either actions is null, so nothing is drawn and no swipe reaches onSwipeEnd or
        // onSwipeStart, or at least one direction is configured.
        require(actions == null || actions.endAction != null || actions.startAction != null) {
            "Parameters for at least one swipe direction must be provided when swipe params are present"
        }
    }

    /**
     * Last idle state sent to onIdleChanged. It starts false, so the first frame with dX of 0
     * reports true.
     */
    private var idle = false
    private var swipeCompleteListener: SwipeCompleteListener? = null

    private var swipeHint: SwipeHint? = null
    private var decoration: SwipeDecoration? = null
    private var hintScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * Activate swipe hints.
     */
    fun attachToRecyclerView(
        recyclerView: RecyclerView,
        onHighlighted: () -> Unit,
        onUserInteractedWithSwipe: () -> Unit
    ) {
        // Constructing SwipeHint registers its touch and scroll listeners and schedules the first
        // hint at once.
        val hint = SwipeHint(recyclerView, onHighlighted, onUserInteractedWithSwipe)
        this.swipeHint = hint

        val newDecoration = SwipeDecoration()
        // Item decorations' onDraw runs before the item views are drawn, so the hint's action
        // appears beneath the translated item.
        recyclerView.addItemDecoration(newDecoration)
        this.decoration = newDecoration
    }

    /**
     * Deactivate swipe hints.
     */
    fun detachFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels any pending hint and running nudge and puts the hinted item back at translationX
        // 0.
        swipeHint?.clearHint()
        swipeHint = null
        // Clears whatever touch listener the RecyclerView has, not only the one SwipeHint set.
        recyclerView.setOnTouchListener(null)
        hintScrollListener?.let { recyclerView.removeOnScrollListener(it) }
        hintScrollListener = null
        decoration?.let { recyclerView.removeItemDecoration(it) }
        decoration = null
    }

    /**
     * Paints the strip uncovered between the item's resting edge and its displaced edge. For
     * example, with view.right 1000 and dX -300 the strip runs from x 700 to 1000.
     */
    private fun drawSwipeAction(
        c: Canvas,
        holder: ViewHolder,
        dX: Float,
        isCurrentlyActive: Boolean
    ) {
        val isLeftSwipe = dX < 0f
        val isIdle = dX == 0f
        // onIdleChanged fires only when the state flips, not on every frame.
        if (isIdle != idle) {
            idle = isIdle
            listener.onIdleChanged(idle)
        }
        // Returns only after the idle check, so idle changes are still reported for a direction
        // with no action.
        val action = getSwipeActionFor(isLeftSwipe) ?: return

        val view = holder.itemView

        // Null or blank text becomes "", which marks the action as icon-only below.
        val text = action.text?.ifBlank { null } ?: ""

        val isEmpty = text.isBlank()

        val top = view.top
        val bottom = view.bottom
        val leftX: Int
        val rightX: Int
        if (isLeftSwipe) {
            leftX = view.right + dX.toInt()
            rightX = view.right
        } else {
            leftX = view.left
            rightX = view.left + dX.toInt()
        }

        val height = bottom - top

        // A settled item not under the finger gets the clear paint instead of the action. With dX
        // of 0 the strip's left and right edges are the same x.
        if (isIdle && !isCurrentlyActive) {
            drawClearRect(c, leftX.toFloat(), top.toFloat(), rightX.toFloat(), bottom.toFloat())
            return
        }

        // restoreToCount in the finally block undoes the clip even if a drawable throws while
        // drawing.
        val save = c.save()
        try {
            val background = action.background
            background.setBounds(leftX, top, rightX, bottom)
            background.draw(c)

            // The clip keeps the icon and label inside the strip while the strip is still narrower
            // than they are.
            c.clipRect(Rect(leftX, top, rightX, bottom))

            // The inset from the item edge equals the vertical gap around the icon. With height
            // 120 and iconHeight 48 it is 36.
            val paddingHorizontal = (height - action.iconHeight) / 2

            // Centres the icon and label as one block. With height 120, iconHeight 48 and textSize
            // 24, topY is top+24, bottomY is top+72 and the text baseline is at top+96.
            val topY = top + (height - (action.iconHeight + (if (isEmpty) 0 else action.textSize))) / 2
            val bottomY = topY + action.iconHeight

            val leftIconX: Int
            val rightIconX: Int
            // The icon is anchored to the edge the strip grows from, so it stays put while the
            // strip widens.
            if (isLeftSwipe) {
                rightIconX = rightX - paddingHorizontal
                leftIconX = rightIconX - action.iconWidth
            } else {
                leftIconX = leftX + paddingHorizontal
                rightIconX = leftIconX + action.iconWidth
            }

            action.icon?.apply {
                setBounds(leftIconX, topY, rightIconX, bottomY)
                draw(c)
            }

            if (!isEmpty) {
                // textPaint uses Align.CENTER, so cX centres the label under the icon. Its
                // baseline sits one textSize below the icon's bottom.
                val cX = (leftIconX + rightIconX) / 2f
                val cY = bottomY.toFloat() + action.textSize.toFloat()
                c.drawText(text, cX, cY, action.textPaint)
            }
        } finally {
            c.restoreToCount(save)
        }
    }

    /**
     * Called to configure [ItemTouchHelper] with the start and end swipes.
     */
    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: ViewHolder
    ): Int =
        when (val pos = viewHolder.bindingAdapterPosition) {
            // An unbound holder gets no flags, so it can be neither dragged nor swiped.
            RecyclerView.NO_POSITION -> {
                makeMovementFlags(0, 0)
            }
            else -> {
                // Drag is vertical only. With long-press drag disabled, ItemTouchHelper starts a
                // drag only when its startDrag is called.
                val dragFlags = if (listener.isDraggable(pos)) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
                val endFlag = if (listener.canSwipeEnd(pos)) ItemTouchHelper.END else 0
                // If both directions are allowed the swipe flags are END or START. If neither is
                // allowed they are 0.
                makeMovementFlags(dragFlags, if (listener.canSwipeStart(pos)) endFlag or ItemTouchHelper.START else endFlag)
            }
        }

    override fun isLongPressDragEnabled() = false

    /**
     * Picks the action drawn for the given swipe direction, taking RTL layouts into account.
     */
    private fun getSwipeActionFor(isLeftSwipe: Boolean): SwipeAction? {
        // Without actions, neither direction draws anything.
        if (actions == null) return null

        // In LTR a left swipe moves toward START and shows startAction. In RTL a left swipe moves
        // toward END and shows endAction.
        return if (isLeftSwipe) {
            if (rtl) {
                actions.endAction
            } else {
                actions.startAction
            }
        } else {
            if (rtl) {
                actions.startAction
            } else {
                actions.endAction
            }
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops completion callbacks.
     */
    fun setSwipeCompleteListener(listener: SwipeCompleteListener?) {
        swipeCompleteListener = listener
    }

    /**
     * Called by the [ItemTouchHelper] when user is dragging/swiping an item.
     *
     * @see ItemTouchHelper.Callback.onChildDraw
     */
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // The action is drawn before super applies the item's translation, so the item covers the
        // strip's far side as it slides.
        drawSwipeAction(c, viewHolder, dX, isCurrentlyActive)

        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )
    }

    /**
     * Called when ItemTouchHelper wants to move the dragged item from its old position to
     * the new position.
     *
     * @see ItemTouchHelper.Callback.onMove
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // Returning false when either position is unknown tells ItemTouchHelper the move did not
        // happen.
        return if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION) {
            listener.onItemMove(from, to)
        } else false
    }

    /**
     * Called when a ViewHolder is swiped by the user.
     *
     * @see ItemTouchHelper.Callback.onSwiped
     */
    override fun onSwiped(viewHolder: ViewHolder, finalDirection: Int) {
        // Any completed swipe stops hints for good, even when actions is null.
        swipeHint?.stopHintForUser()

        val actions = actions ?: return

        val position = viewHolder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        // Called before the direction checks, so it fires even for a direction that has no
        // configured action.
        swipeCompleteListener?.onItemSwiped(viewHolder)

        // Each listener call also needs an action for that direction. Otherwise the swipe reaches
        // only swipeCompleteListener.
        if (finalDirection == ItemTouchHelper.END && actions.endAction != null) {
            listener.onSwipeEnd(position)
        }

        if (finalDirection == ItemTouchHelper.START && actions.startAction != null) {
            listener.onSwipeStart(position)
        }
    }

    private fun drawClearRect(c: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        c.drawRect(left, top, right, bottom, clearPaint)
    }

    /**
     * Directions are relative: endAction is drawn for right swipes in LTR and for left swipes in
     * RTL, and startAction for the opposite ones.
     */
    class SwipeActions(
        val endAction: SwipeAction?,
        val startAction: SwipeAction?,
        /**
         * If non-null, the hint is shown in this direction (ItemTouchHelper.START or
         * ItemTouchHelper.END) instead of one derived from the listener.
         */
        val hintDirection: Int?
    )

    /**
     * Builds its drawable, paint and sizes once at construction. The context is used only to load
     * the icon.
     */
    class SwipeAction(
        context: Context,
        val text: String?,
        val textSize: Int = DimenUtils.getPixelSize(DimenRes.swipeActionTextSize),
        private val color: Int,
        private val iconResId: Int,
        private val backgroundColor: Int
    ) {
        val icon: Drawable? = AppCompatResources.getDrawable(context, iconResId)?.apply {
            setTint(color)
            mirrorForRtl()
        }

        val textPaint = Paint().apply {
            setColor(this@SwipeAction.color)
            textAlign = Paint.Align.CENTER
            setTextSize(this@SwipeAction.textSize.toFloat())
            isAntiAlias = true
        }

        /**
         * Without an icon both sizes are 0, so the icon bounds are empty and only the background
         * and text show.
         */
        val iconWidth = icon?.intrinsicWidth ?: 0

        val iconHeight = icon?.intrinsicHeight ?: 0

        val background = ColorDrawable().apply { setColor(backgroundColor) }

        companion object {
            /**
             * Every factory passes null text, so these actions show only an icon. createAltAction
             * uses the same colours as createRightAction.
             */
            fun createLeftAction(context: Context) = SwipeAction(
                context = context,
                text = null,
                color = BaseUIUtil.getThemeColor(context, ColorIds.leftSwipeIconColor),
                iconResId = ResourceIds.leftSwipeIcon,
                backgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.leftSwipeBackgroundColor)
            )

            /**
             * Only this factory is a static method for Java callers. The others are reached
             * through Companion.
             */
            @JvmStatic
            fun createRightAction(context: Context) = SwipeAction(
                context = context,
                text = null,
                color = BaseUIUtil.getThemeColor(context, ColorIds.swipeIconColor),
                iconResId = ResourceIds.rightSwipeIcon,
                backgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.swipeBackgroundColor)
            )

            fun createAltAction(context: Context) = SwipeAction(
                context = context,
                text = null,
                color = BaseUIUtil.getThemeColor(context, ColorIds.swipeIconColor),
                iconResId = ResourceIds.altSwipeIcon,
                backgroundColor = BaseUIUtil.getThemeColor(context, ColorIds.swipeBackgroundColor)
            )
        }
    }

    /**
     * Inner [ItemDecoration], used for drawing over hinting items
     */
    inner class SwipeDecoration : ItemDecoration() {

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(canvas, parent, state)
            val hint = swipeHint ?: return

            // There is a holder only while a nudge is running, so ordinary items are left alone
            // here.
            val holder = hint.getActiveHintHolder() ?: return

            val dX = holder.itemView.translationX

            // Skips the frames where the nudge sits at 0, such as its first and last.
            if (dX != 0f) {
                drawSwipeAction(canvas, holder, dX, false)
            }
        }
    }

    /**
     * Inner hint presentation.
     */
    inner class SwipeHint(
        private val recyclerView: RecyclerView,
        private val onHighlighted: () -> Unit,
        private val onUserInteractedWithSwipe: () -> Unit,
    ) {
        /**
         * Bound to the main looper, so startHint runs on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * True only between animateHint starting and onAnimationEnd.
         */
        private var hinting = false
        /**
         * Once set, no further hint is scheduled or started by this SwipeHint.
         */
        private var userInteracted = false
        private var downX = 0f
        private var animator: ValueAnimator? = null
        private var hintedViewHolder: ViewHolder? = null

        private val hintOffset = DimenUtils.getDimension(DimenRes.swipeHintOffset)

        private val hintRunnable = Runnable { startHint() }

        init {
            attachListeners()
        }

        /**
         * Needs a LinearLayoutManager and a fully visible item. Otherwise it gives up silently
         * until the next schedule.
         */
        fun startHint() {
            if (userInteracted) return
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val pos = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (pos == RecyclerView.NO_POSITION) return
            val holder = recyclerView.findViewHolderForAdapterPosition(pos) ?: return

            val itemPosition = holder.bindingAdapterPosition

            val canSwipeEnd = itemPosition != RecyclerView.NO_POSITION && listener.canSwipeEnd(itemPosition)
            val canSwipeStart = itemPosition != RecyclerView.NO_POSITION && listener.canSwipeStart(itemPosition)

            // A configured hintDirection wins even if the item cannot swipe that way. Otherwise
            // START is preferred over END.
            val showDirection = when {
                actions?.hintDirection != null -> actions.hintDirection
                canSwipeStart -> ItemTouchHelper.START
                canSwipeEnd -> ItemTouchHelper.END
                else -> return
            }
            animateHint(holder, showDirection)
        }

        private fun cancelScheduledHint() {
            handler.removeCallbacks(hintRunnable)
        }

        /**
         * Unlike stopHintForUser, leaves userInteracted unchanged.
         */
        fun clearHint() {
            cancelScheduledHint()
            animator?.cancel()
            animator = null
            hintedViewHolder?.itemView?.translationX = 0f
            hintedViewHolder = null
        }

        fun getActiveHintHolder(): ViewHolder? = if (hinting) hintedViewHolder else null

        /**
         * ValueAnimator.cancel also triggers onAnimationEnd, which resets hinting and calls
         * onHighlighted.
         */
        fun stopHintForUser() {
            userInteracted = true
            cancelScheduledHint()
            animator?.cancel()
            hintedViewHolder?.itemView?.translationX = 0f
            hintedViewHolder = null
        }

        /**
         * Each touch down or scroll state change restarts the 3-second wait.
         */
        private fun scheduleHint() {
            handler.removeCallbacks(hintRunnable)
            if (!hinting && !userInteracted) {
                handler.postDelayed(hintRunnable, 3_000)
            }
        }

        private fun attachListeners() {
            // Always returns false, so touches still reach the RecyclerView and ItemTouchHelper.
            recyclerView.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                        scheduleHint()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Horizontal travel above a tenth of the width counts as a swipe attempt.
                        // With width 1080 that is more than 108 px.
                        if (abs(event.x - downX) > recyclerView.width * 0.1f) {
                            userInteracted = true
                            cancelScheduledHint()
                            onUserInteractedWithSwipe()
                        }
                    }
                }
                false
            }

            // Kept in hintScrollListener so detachFromRecyclerView can remove it.
            recyclerView.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        scheduleHint()
                    }
                }.also { hintScrollListener = it }
            )

            // Starts the first wait right away, so a hint can appear 3 seconds after attach
            // without any touch.
            scheduleHint()
        }

        private fun animateHint(holder: ViewHolder, direction: Int) {
            // Ignores a second request while a nudge is running.
            if (hinting) return
            hinting = true
            hintedViewHolder = holder
            animator?.cancel()

            // Toward START in LTR, or toward END in RTL, means moving left, so the offset is
            // negative. The keyframes slide out, hold, then slide back over 300 ms.
            val translations = if ((direction == ItemTouchHelper.START && !rtl) ||
                (direction == ItemTouchHelper.END && rtl)
            ) {
                floatArrayOf(0f, -hintOffset, -hintOffset, 0f)
            } else {
                floatArrayOf(0f, hintOffset, hintOffset, 0f)
            }

            animator = ValueAnimator.ofFloat(*translations).apply {
                duration = 300
                interpolator = DecelerateInterpolator()
                addUpdateListener { animation ->
                    holder.itemView.translationX = animation.animatedValue as Float
                    // Invalidating redraws the RecyclerView, so SwipeDecoration paints the action
                    // under the new offset.
                    recyclerView.invalidate()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        hinting = false
                        hintedViewHolder = null
                        holder.itemView.translationX = 0f
                        recyclerView.invalidate()
                        // Cancels any wait queued during the animation. The next hint waits for a
                        // touch down or scroll.
                        cancelScheduledHint()
                        onHighlighted()
                    }
                })
                start()
            }
        }
    }

    /**
     * Listener called when swipe operations happen.
     */
    interface SwipeListener {
        fun canSwipeEnd(position: Int): Boolean
        fun canSwipeStart(position: Int): Boolean
        fun isDraggable(position: Int): Boolean
        fun onItemMove(fromPos: Int, toPos: Int): Boolean
        fun onSwipeEnd(position: Int)
        fun onSwipeStart(position: Int)

        /**
         * Called each time list gets into idle from the items swipe. And each time it starts.
         */
        fun onIdleChanged(isIdle: Boolean) {}
    }

    /**
     * A fun interface, so Kotlin callers can pass a lambda to setSwipeCompleteListener.
     */
    fun interface SwipeCompleteListener {

        /**
         * Called when complete swipe is detected, otherwise there might be some move, and cancel etc.
         */
        fun onItemSwiped(viewHolder: RecyclerView.ViewHolder)
    }

    companion object
}
