package com.lanlazo.renbedex.workflow.view

import app.sched.AccessibilityHelper
import android.content.Context
import android.content.res.TypedArray
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.google.android.material.textview.MaterialTextView
import atws.app.R

/**
 * A [MaterialTextView] that displays a countdown timer when [start] is called. The labels that
 * show on the MTV can be specified by the client app in XML or by setting [labels].
 */
class CountdownTimerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.renbedex_tradeItemStyle,
    defStyleRes: Int = R.style.Renbedex_PageCounter
) : MaterialTextView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The array of text labels as strings.
     * @see R.styleable.CountdownTimerView_android_labels
     */
    var labels: List<String> = listOf()
        /**
         * Set the array of text labels as strings.
         */
        set(labels) {
            // Don't allow setting labels while countdown is running
            if (currentIndex > -1) {
                // The change is dropped silently, not queued, so a running countdown keeps its
                // delay and label count.
                return
            }

            field = labels

            // Changing the labels updates the delayInterval
            delayInterval = if (labels.isNotEmpty()) (duration / labels.size) else 0
        }

    /**
     * The total countdown duration in milliseconds.
     * @see R.styleable.CountdownTimerView_duration
     */
    var duration: Int = resources.getInteger(R.integer.renbedex_timerDuration)
        /**
         * Set the total countdown duration in milliseconds. Defaults to
         * [R.integer.renbedex_timerDuration].
         * @param duration milliseconds
         */
        set(duration) {
            // Don't allow setting duration while countdown is running
            if (currentIndex > -1) {
                return
            }

            // delayInterval uses integer division: 1000 ms over 3 labels gives 333 ms each, 999 ms
            // in total.
            field = duration

            // Changing the duration updates the delayInterval
            delayInterval = if (labels.isNotEmpty()) (duration / labels.size) else 0
        }

    /**
     * The interval in milliseconds between each timer label, based on the number of labels.
     */
    var delayInterval: Int = 0
        private set

    /**
     * The index of the current label
     */
    private var currentIndex = -1

    /**
     * An [Animation] to apply to the new label text when it becomes visible.
     */
    private var animation: Animation? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A Kotlin lambda has no receiver of its own, so this is the CountdownTimerView.
     */
    private val labelUpdater = Runnable { showLabel(this) }

    /**
     * This block must stay below all property declarations: the setters it calls read
     * currentIndex, and a later delayInterval initializer would reset the computed interval to 0.
     */
    init {
        val styledAttributes: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CountdownTimerView,
            defStyleAttr,
            defStyleRes
        )

        try {
            // An absent attribute gives null, hence an empty list and a delayInterval of 0.
            // start() then clears the text and ends at once.
            labels = styledAttributes.getTextArray(R.styleable.CountdownTimerView_android_labels)
                ?.map { it.toString() }.orEmpty()
            duration = styledAttributes.getInt(
                R.styleable.CountdownTimerView_duration,
                styledAttributes.resources.getInteger(R.integer.renbedex_timerDuration)
            )
            val animationResId =
                styledAttributes.getResourceId(R.styleable.CountdownTimerView_android_animation, 0)
            if (animationResId != 0) {
                setAnimation(animationResId)
            }
        } finally {
            // Recycling in finally also covers a failing animation load.
            styledAttributes.recycle()
        }

        // Apply text scaling for accessibility
        AccessibilityHelper.applyFontScale(this)

        // Make this view an accessibility live region so screen reader will read the "label" text
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * Set an animation for this TextView to show on each label change by providing the [Animation]
     * resource ID.
     * @param resId the [Animation] resource ID
     */
    fun setAnimation(resId: Int) {
        // Don't allow setting animation while countdown is running
        if (currentIndex > -1) {
            return
        }

        // A resId of 0 clears the animation.
        animation = if (resId == 0) null else AnimationUtils.loadAnimation(context, resId)
    }

    /**
     * Set an animation for this TextView to show on each label change by providing the [Animation]
     * itself.
     * @param animation the [Animation] object
     */
    override fun setAnimation(animation: Animation?) {
        super.setAnimation(animation)
        this.animation = animation
    }

    /**
     * @see setAnimation
     * @return the [Animation] that is shown on each label change
     */
    override fun getAnimation(): Animation? {
        return this.animation
    }

    /**
     * Set the array of text labels as a resource ID. The ID must refer to a string-array resource.
     * @param resId the string array's entry ID
     * @see labels
     */
    fun setLabels(resId: Int) {
        val labels: List<String> = context.resources.getStringArray(resId).toList()
        this.labels = labels
    }

    /**
     * Display the current label and if it exists, and animate it if set is set, then re-schedule it
     * for the next label.
     */
    private fun showLabel(view: CountdownTimerView) {
        // Set the text to the current label
        view.text = view.labels.getOrNull(view.currentIndex)

        // If an animation is set, apply it
        view.animation?.let {
            // Default the duration to the label interval, halved when the animation reverses
            if (it.duration == 0L) {
                // Only a zero duration is replaced, and the Animation keeps the new value, so
                // later label or duration changes do not update it. With REVERSE, the forward and
                // reverse passes each take half an interval.
                it.duration = if (it.repeatMode == Animation.REVERSE) {
                    view.delayInterval.toLong() / 2
                } else {
                    view.delayInterval.toLong()
                }
            }
            view.startAnimation(it)
        }

        // manually announce the text value in case the system auto-announcement is too late
        view.text?.let {
            view.contentDescription = it
        }

        // schedule a time for the next label
        scheduleNextLabel()
    }

    /**
     * Schedule an update for the next label after the duration has elapsed, or reset the view if
     * we are at the end of the labels.
     */
    private fun scheduleNextLabel() {
        // The index runs one step past the last label, so that step's getOrNull yields null and
        // clears the text. For example, 3 labels over 3000 ms show at 0, 1000 and 2000 ms, and the
        // text clears at 3000 ms; after that the index returns to -1.
        if (currentIndex < labels.size) {
            // Increase index for the next label that will be set
            currentIndex += 1

            // This will call showLabel(this) after the delay
            handler.postDelayed(labelUpdater, delayInterval.toLong())
        } else {
            // Reset index for next time the timer starts
            currentIndex = -1
        }
    }

    /**
     * Start the countdown timer. Has no effect if called multiple times before [stop]. To change
     * the labels call [stop] first, then [setLabels], then [start].
     */
    fun start() {
        if (currentIndex > -1) {
            // Prevent calling .start() until .stop() is called
            return
        }

        // Show first label, and schedule next label change
        currentIndex = 0
        // The first label is posted with no delay and shown on the main looper.
        handler.post(labelUpdater)
    }

    /**
     * Stop the timer, clear the text, and remove the pending label update.
     */
    fun stop() {
        if (currentIndex == -1) {
            return
        }

        // Reset index and stop label updater
        currentIndex = -1
        // The last scheduled step is skipped here, so the text has to be cleared directly.
        text = null
        // The handler is private to this view, so only label updates are removed.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Stop the Handler runnables if [CountdownTimerView] is detached from the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // currentIndex is left unchanged, so start() stays a no-op until stop() is called.
        handler.removeCallbacksAndMessages(null)
    }
}
