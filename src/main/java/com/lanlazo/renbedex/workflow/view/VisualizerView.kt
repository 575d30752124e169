package com.lanlazo.renbedex.workflow.view

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import res.ColorScheme
import res.TelemetryBase
import res.TradeResult
import kotlin.math.abs
import kotlin.math.min

/**
 * The [VisualizerView] is a simple [View] which draws a "pulsing" filled circle. The size and
 * the alpha of the circle follow a normalized radius.
 * @param context The context which holds this [View].
 * @param attrs The additional attributes
 * @param defStyleAttr The default attributes.
 * @param defStyleRes The default style resources.
 */
internal class VisualizerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0)
    : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Getter for [active]. The [active] property is set to true, if the template visualization
     * is currently used.
     */
    internal var active: Boolean = false
        /**
         * Only reset and updateRadius change this value.
         */
        private set

    /**
     * Getter/setter for [forceVisualization]. The [forceVisualization] property allows
     * the forced visualization of the animation.
     */
    var forceVisualization: Boolean = false

    /**
     * Getter/setter for [circleColor]. This setter sets the [circleColor] of the
     * filled circles. [postInvalidate] is triggered to apply the new color.
     */
    var circleColor: Int = context.getColor(TelemetryBase.defaultCircleColor)
        set(value) {
            field = value
            paint.color = value
            postInvalidate()
        }

    /**
     * The target radius of the aimer to animate towards.
     */
    private var currentRadius: Float

    /**
     * The target alpha of the aimer to animate towards.
     */
    private var currentAlpha: Int

    /**
     * The [Paint] used to draw the filled circle.
     */
    private val paint: Paint

    /**
     * The [ValueAnimator] used to animate the overlay.
     */
    private var animator = ValueAnimator()

    /**
     * The listener which listens for anmation events.
     */
    private val animatorListener: Animator.AnimatorListener = object: Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {
            isAnimating = true
        }

        override fun onAnimationEnd(animation: Animator) {
            isAnimating = false
        }

        override fun onAnimationCancel(animation: Animator) {
            isAnimating = false
        }

        override fun onAnimationRepeat(animation: Animator) {

        }

    }

    /**
     * The [ValueAnimator.AnimatorUpdateListener] which is called within each animation frame to
     * update the animation values. The overlay is invalidated every time the animation updates,
     * to trigger [onDraw].
     */
    private val updateListener = ValueAnimator.AnimatorUpdateListener { animator ->
        // Update the animated values an request redraw of the overlay.
        animatedRadius = animator.getAnimatedValue(PROPERTY_RADIUS) as Float
        // The casts must match ofFloat for the radius and ofInt for the alpha in animateTo.
        animatedAlpha = animator.getAnimatedValue(PROPERTY_ALPHA) as Int
        invalidate()

    }

    /**
     * True, if the visualization is running the animation at the moment. The value is true from
     * the start of the animation until the end of the animation. The value is only set by the
     * [animatorListener]. This flag cannot be acquired by the animation state, because the animation
     * state does not correctly represent the current visualization.
     */
    private var isAnimating = false

    /**
     * The animated radius of the aimer.
     */
    private var animatedRadius: Float

    /**
     * The animated alpha of the aimer.
     */
    private var animatedAlpha: Int

    /**
     * The normalized radius which defined the current value. It is used to determine if the
     * visualization should update itself if a new value is received.
     */
    private var normalizedRadius: Float

    /**
     * The [centerX] position.
     */
    private var centerX: Float

    /**
     * The [centerY] position.
     */
    private var centerY: Float

    init {
        // Setup default state and properties...
        centerX = 0F
        centerY = 0F
        currentRadius = 0F
        currentAlpha = 0
        animatedRadius = currentRadius
        animatedAlpha = currentAlpha
        normalizedRadius = 0F

        paint = Paint()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL

        // Read the attributes...
        forceVisualization = resources.getBoolean(ColorScheme.defaultAnimationEnabled)

        // Obtain additional styleable attributes...
        val styleable = context.theme.obtainStyledAttributes(attrs, TradeResult.VisualizerViewStyleable, defStyleAttr, defStyleRes)
        try {

            // Receive the attributes...
            circleColor = styleable.getColor(TradeResult.circleColor, context.getColor(TelemetryBase.defaultCircleColor))
            // The resource default read above is the fallback when the attribute is absent.
            forceVisualization = styleable.getBoolean(TradeResult.forceVisualization, styleable.resources.getBoolean(ColorScheme.defaultAnimationEnabled))
        } finally {
            styleable.recycle()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The center is in the view's own coordinates, i.e. half its width and height.
        centerX = (right - left) / 2F
        centerY = (bottom - top) / 2F
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draw the current circle on the view using its canvas.
        paint.alpha = animatedAlpha
        canvas.drawCircle(centerX, centerY, animatedRadius, paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling on detach stops update callbacks from invalidating a view that is no longer
        // attached.
        cancelAnimation()
    }

    /**
     * Cancels the current animation.
     */
    fun cancelAnimation() {
        // Cancelling before removing the listener lets onAnimationCancel reset isAnimating; in the
        // reverse order, isAnimating would stay true and updateRadius would skip every unforced
        // update.
        if (animator.isRunning) {
            animator.cancel()
        }
        // Stop listening to animation updates when the animation stopped.
        animator.removeUpdateListener(updateListener)
        animator.removeListener(animatorListener)
    }

    /**
     * Animated towards the targeted radius using the [targetRadius] as new target for the [ValueAnimator].
     */
    fun animateTo(targetRadius: Float, targetAlpha: Int) {

        // The animation performs all the animation movements, so it is not required to
        // correct the path by the animation duration time. Simply specify the next
        // animation point and it will animate towards this point on collinear path.
        cancelAnimation()

        // Setup all the animation properties...
        val radiusHolder = PropertyValuesHolder.ofFloat(PROPERTY_RADIUS, currentRadius, targetRadius)
        val alphaHolder = PropertyValuesHolder.ofInt(PROPERTY_ALPHA, currentAlpha, targetAlpha)

        // Setup the actual animation and start listening to events...
        animator = ValueAnimator.ofPropertyValuesHolder(radiusHolder, alphaHolder)
        animator.duration = ANIMATION_DURATION
        animator.addUpdateListener(updateListener)
        animator.addListener(animatorListener)
        animator.start()

        // Update the current point to the new point which we animated to. This is required to
        // keep the animation flow fluid.
        currentRadius = targetRadius
        currentAlpha = targetAlpha
    }

    /**
     * Resets the visualization to its defaults.
     */
    fun reset() {
        animatedRadius = 0F
        animatedAlpha = 0
        normalizedRadius = 0F
        val minSize = kotlin.math.min(width, height)
        // Integer division first, e.g. a 300x201 view gives 100 * 0.05 = 5px; the alpha is 127.
        val targetRadius = (minSize / 2) * 0.05F
        val targetAlpha = (255 * 0.5).toInt()
        animateTo(targetRadius, targetAlpha)
        // The reset circle still animates, but active reports false until updateRadius succeeds.
        active = false
    }

    /**
     * Updates the visualization using the provided normalized [radius]. The [radius] value
     * must be between 0.0 and 1.0.
     * @param radius The radius to update the visualization to.
     * @param radiusGain The gain increases the given radius.
     * @param alphaGain The gain increases the alpha of the circle.
     */
    fun updateRadius(radius: Float, radiusGain: Float = 2.5F, alphaGain: Float = 5F): Boolean {

        // Violating any bound throws IllegalArgumentException.
        require(radius <= 1.0F) { "Normalized radius must be below or equal 1.0" }
        require(radius >= 0.0F) { "Normalized radius must be above or equal 0.0" }
        require(radiusGain >= 0.0F) { "Radius gain must be above or equal 0.0" }
        require(alphaGain >= 0.0F) { "Alpha gain must be above or equal 0.0" }

        val radiusChange = abs(normalizedRadius - radius)
        // Updates are dropped while the change stays under 0.05 or an animation is running, unless
        // forceVisualization is set; normalizedRadius then keeps its old value. Returns false in
        // that case.
        return if (((radiusChange < RADIUS_TOLERANCE) || isAnimating) && !forceVisualization) {
            // The value is not changing much or an animation is running, we can skip this event.
            false

        } else {
            // The value is changing, update the visualization.
            normalizedRadius = radius

            // With radiusGain 2.5: radius 0.2 gives 0.5, radius 0.4 is capped at 1.0, and radius
            // 0.03 is raised to 0.05.
            val targetRadius = when {

                // For perfect tilt, use minimum radius to avoid dots...
                (radius <= RADIUS_TOLERANCE) -> RADIUS_TOLERANCE * 1.0F

                // Update linear for gained values below one. The one is maximum size...
                radius * radiusGain < 1.0F -> radius * (radiusGain)
                else -> 1.0F
            }

            // min(width, height) / 2 is integer division, e.g. 0.5 * (401 / 2) = 100px.
            val radiusPixel = targetRadius * (min(width, height) / 2)
            // With alphaGain 5: radius 0.05 gives 0.25, floored to 127; radius 0.15 gives 191;
            // radius 0.2 or more gives 255.
            val targetAlpha = when {
                (alphaGain * radius) <= 0.5F -> (255 * 0.5).toInt()
                (alphaGain * radius) >= 1.0F -> 255
                else -> (255 * (alphaGain * radius)).toInt()
            }
            animateTo(radiusPixel, targetAlpha)
            active = true
            true
        }
    }

    companion object {

        /**
         * Constant which defines the tolerance how far the radius may change before it is redrawn,
         * when the redraw should not happen.
         */
        private const val RADIUS_TOLERANCE = 0.05F

        /**
         * Defines the duration of the animation in milliseconds.
         */
        private const val ANIMATION_DURATION = 100L

        /**
         * The property title for the radius value.
         */
        private const val PROPERTY_RADIUS = "Radius"

        /**
         * The property title for the alpha value.
         */
        private const val PROPERTY_ALPHA = "Alpha"
    }

}
