package com.lanlazo.renbedex.workflow.view

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.accessibility.AccessibilityEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.net.toUri
import androidx.core.view.isVisible
import res.AccountRelatedDataSubscription
import res.BalanceCallback
import res.DebitCardEntry
import app.capture.renbedex.StringIds
import res.TradePageCounterAdapter
import res.TradePageCounterItem
import res.TradeResult
import app.sched.AccessibilityHelper
import app.sched.DrawableUtils
import com.google.android.material.textview.MaterialTextView

/**
 * The [SuccessView] displays the result of a successful capture on screen.
 * @param context The [Context] which this [SuccessView] will be added to.
 * @param attrs The [AttributeSet] which might contain attributes for this [SuccessView].
 * @param defStyleAttr The default style attribute applied to this [SuccessView].
 * @param defStyleRes The default style resource applied to this [SuccessView].
 */
internal class SuccessView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = TradePageCounterAdapter.defaultStyleRes

): FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The [MaterialTextView] that displays the success message.
     */
    private val messageView: MaterialTextView

    /**
     * The [Drawable] which should shown as toast.
     */
    var drawable: Drawable? = null
        set(value) {
            // Scaling uses the new value directly, so it does not depend on field being assigned
            // first.
            applyScaledDrawable(value)
            field = value
            postInvalidate()
        }

    /**
     * The resource id of the drawable to show when success is executed.
     * Setting a new id will reset the [drawable]. Setting this property
     * to zero will remove the [drawable]. Therefore, setting the drawableId
     * before setting the drawable has no effect, because the drawable property
     * is set to `null`. The drawable has to be set after the [drawableId].
     */
    var drawableId: Int = 0
        set(value) {
            field = value
            val targetDrawable = when(value) {
                0 -> null
                else -> AppCompatResources.getDrawable(context, value)
            }
            // Assigning through the drawable setter rescales the new drawable; id 0 yields null.
            drawable = targetDrawable
        }

    /**
     * The drawable padding of the internal [messageView].
     */
    var drawablePadding: Int = resources.getDimension(AccountRelatedDataSubscription.initialDrawablePadding).toInt()
        set(value) {
            field = value
            messageView.compoundDrawablePadding = value
        }


    /**
     * The text displayed on the *Success* toast.
     */
    var text: CharSequence = ""
        set(value) {
            field = value
            messageView.text = value
        }

    /**
     * The resource Id of the text appearance style resource.
     */
    var textAppearanceId: Int = 0
        set(value) {
            field = value
            messageView.setTextAppearance(value)
            AccessibilityHelper.applyFontScale(messageView)
        }

    /**
     * True, if the device should vibrate when showing the success toast.
     */
    var vibrate: Boolean = false

    /**
     * The sound which should be played if the device is not in silent or vibrate mode.
     */
    var soundUri: String? = null

    init {
        // Setup required views from the provided resources...
        val inflater  = LayoutInflater.from(context)
        // Inflating with this view as root attaches the layout to it and returns this view, so
        // findViewById searches the inflated children.
        val view = inflater.inflate(BalanceCallback.successViewLayout, this)
        messageView = view.findViewById(DebitCardEntry.successViewMessage)

        // Receive styleable attributes.
        val targetStyle = TradeResult.successViewStyleable
        // The TypedArray must be recycled, which the finally block guarantees even if reading an
        // attribute throws.
        val styleable = context.theme.obtainStyledAttributes(attrs, targetStyle, defStyleAttr, defStyleRes)
        try {

            // Setup the animation...
            val animationResId = styleable.getResourceId(TradeResult.animation, 0)
            val animationScene = when(animationResId) {
                0 -> null
                else -> AnimationUtils.loadAnimation(context, animationResId)
            }
            // The animation is stored on messageView rather than on this view, matching
            // getAnimation and setAnimation below.
            messageView.animation = animationScene

            // Setup the drawable...
            drawableId = styleable.getResourceId(TradeResult.drawable, 0)

            // Read the text content...
            val scannedText = styleable.getText(TradeResult.text) ?: ""
            // getText returns null when the attribute is absent, so the text falls back to an
            // empty string.
            text = scannedText

            // Setup the text appearance...
            textAppearanceId = styleable.getResourceId(TradeResult.textAppearance, TradePageCounterAdapter.defaultTextAppearance)
            // The dimension is truncated to whole pixels, e.g. 7.9px becomes 7.
            drawablePadding = styleable.getDimension(
                TradeResult.drawablePadding,
                styleable.resources.getDimension(AccountRelatedDataSubscription.defaultDrawablePadding)
            ).toInt()

            // Sets up sound playback during success...
            vibrate = styleable.getBoolean(TradeResult.vibrate, false)
            // Without the attribute, the default is an android.resource URI pointing at a raw
            // resource of this package.
            soundUri = when {
                // hasValueOrEmpty is also true for an attribute set to @empty, where getString
                // yields null; soundUri is then null and no sound plays.
                styleable.hasValueOrEmpty(TradeResult.soundUri) -> styleable.getString(TradeResult.soundUri)
                else -> "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${TradePageCounterItem.defaultSoundResource}"
            }
        } finally {
            styleable.recycle()
        }
    }

    /**
     * Returning null keeps callers from seeing or driving an animation on this container; it
     * always lives on messageView.
     */
    override fun getAnimation(): Animation? {
        return null
    }

    override fun setAnimation(animation: Animation?) {
        messageView.animation = animation
    }

    /**
     * Shows the [SuccessView] and executes its animation, if any. If an animation is set,
     * the provided [doAfter] is executed after the animation has finished, otherwise right away.
     * The [SuccessView] is set to [VISIBLE].
     * @param doAfter The action to execute after the animation has finished.
     */
    fun show(doAfter: () -> Unit) {
        isVisible = true
        // A blank description leaves any existing description on messageView untouched.
        if (!contentDescription.isNullOrBlank()) {
            messageView.contentDescription = contentDescription
        }

        // With touch exploration on, a focus event lets the screen reader announce the message.
        if (AccessibilityHelper.isTouchExplorationEnabled(context)) {
            messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
        if (vibrate) vibrateDevice()
        // When the string does not parse to a playable Uri, MediaPlayer.create returns null and
        // nothing plays.
        soundUri?.toUri()?.also(this::playSound)
        val sceneAnimation = messageView.animation
        if (sceneAnimation != null) {
            // Start the animation, then wait for the animation to end to call [doAfter].
            messageView.startAnimation(sceneAnimation)
            // startAnimation only schedules the animation for the next drawn frame, so the
            // listener set here is still in place when it starts and ends.
            sceneAnimation.setAnimationListener(AnimationEndCallback { doAfter() })

        } else {
            // No success animation needs to be executed, call [doAfter] right away.
            doAfter()

        }
    }

    /**
     * Plays the provided [sound] if the ring mode is [AudioManager.RINGER_MODE_NORMAL].
     */
    private fun playSound(sound: Uri) {
        val doPlaySound = context.isRingerNormal()
        if (doPlaySound) {
            // The player is released when playback completes.
            MediaPlayer.create(context, sound)?.also { mediaPlayer ->
                mediaPlayer.setOnCompletionListener { it.release() }
                mediaPlayer.start()
            }

        }
    }

    /**
     * Vibrates the device as feedback for the succeeded capture, if the ring mode
     * is vibrate or normal.
     */
    private fun vibrateDevice() {
        val shouldVibrate = context.isRingerVibrateOrNormal()
        if (shouldVibrate) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            val durationId = StringIds.vibrateDuration
            // The vibration duration is an integer resource in milliseconds.
            val duration = resources.getInteger(durationId).toLong()
            // Devices without a vibrator skip the call.
            if (vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))

        }
    }

    /**
     * Re-applies the current drawable after each size change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Setup the drawable to be scaled...
        applyScaledDrawable(drawable)
    }

    private fun applyScaledDrawable(drawable: Drawable?) {

        // Apply the drawable with a nice size based on font scale...
        val rawBitmap: Bitmap? = drawable?.let { DrawableUtils.toBitmap(it) }
        if (rawBitmap != null) {

            // Adjust the size based on the font scale...
            val originalBitmap = rawBitmap
            // The icon becomes a square as wide as the text size in pixels, e.g. 16sp text at
            // density 2.0 and font scale 1.0 gives 32x32px.
            val fontScale = messageView.textSize.toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, fontScale, fontScale, true)
            val scaledDrawable = BitmapDrawable(resources, scaledBitmap)
            // Intrinsic bounds take the scaled bitmap size, and the icon is placed left of the
            // text.
            messageView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null)
        } else {
            messageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    /**
     * Invoked as a callback for [Animation.AnimationListener] to execute the contained [callback]
     * when the animation has finished.
     * @param callback The callback function to execute when the animation has finished.
     */
    private class AnimationEndCallback(private val callback: () -> Unit): Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            callback()
        }

        override fun onAnimationRepeat(animation: Animation?) {
            // An infinitely repeating animation never calls onAnimationEnd, so the callback runs
            // on every repeat instead, meaning doAfter can run more than once.
            val isInfinite = animation?.repeatCount == Animation.INFINITE
            if (isInfinite) {
                callback()

            }
        }
    }

    private fun Context.isRingerNormal(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val soundMode = audioManager.ringerMode
        return soundMode == AudioManager.RINGER_MODE_NORMAL

    }

    private fun Context.isRingerVibrateOrNormal(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val soundMode = audioManager.ringerMode
        return soundMode == AudioManager.RINGER_MODE_VIBRATE || soundMode == AudioManager.RINGER_MODE_NORMAL

    }

}
