/*
 * A numeric keypad view with digit, decimal, sign and backspace keys. Each press takes two
 * optional paths: it hands a TextTransform to m_onCharacterClickedListener and it edits the target
 * field through inputConnection. The decimal and sign rules are kept both here and in
 * AppendTextCharacter, so the two paths give the same text. Holding backspace repeats it through
 * RepeatTouchListener, and setInputType shows keys for the kind of input.
 */
package atws.shared.activity.orders.oe2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.InputType
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import atws.shared.util.BaseUIUtil
import control.OrderEntryTelemetryManager
import app.orders.ui.OrderTextWatcher
import app.resources.LayoutIds
import app.resources.ViewIds
import utils.NumberUtils
import utils.commitComposedText
import utils.deleteSurroundingComposing
import utils.inflateView

class Oe2KeyboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    var inputListener: OrderTextWatcher? = null
    /**
     * The owner sets this to the target field's connection, and while it is null key presses reach
     * only the listener.
     */
    var inputConnection: InputConnection? = null
    /**
     * Holds every button found through findRegisteredButton, in the order init finds them.
     */
    val registeredButtonList: ArrayList<View> = ArrayList()
    /**
     * Despite its name it holds the sign key, which setInputType makes visible for signed input.
     */
    private val doneButton: View
    var m_onCharacterClickedListener: CharacterListener? = null

    init {
        // The layout is attached to this view, so the findViewById calls below can find the keys.
        inflateView(LayoutIds.oe2Keyboard, true)

        orientation = HORIZONTAL
        findRegisteredButton(ViewIds.keyZero).setOnClickListener { onKeyPressed("0") }

        findRegisteredButton(ViewIds.keyOne).setOnClickListener { onKeyPressed("1") }
        findRegisteredButton(ViewIds.keyTwo).setOnClickListener { onKeyPressed("2") }
        findRegisteredButton(ViewIds.keyThree).setOnClickListener { onKeyPressed("3") }

        findRegisteredButton(ViewIds.keyFour).setOnClickListener { onKeyPressed("4") }
        findRegisteredButton(ViewIds.keyFive).setOnClickListener { onKeyPressed("5") }
        findRegisteredButton(ViewIds.keySix).setOnClickListener { onKeyPressed("6") }

        findRegisteredButton(ViewIds.keySeven).setOnClickListener { onKeyPressed("7") }
        findRegisteredButton(ViewIds.keyEight).setOnClickListener { onKeyPressed("8") }
        findRegisteredButton(ViewIds.keyNine).setOnClickListener { onKeyPressed("9") }

        findRegisteredButton(ViewIds.keyDecimal).setOnClickListener { onKeyPressed(".") }
        doneButton = findRegisteredButton(ViewIds.keySign).apply {
            setOnClickListener { onKeyPressed(INVERSE_SIGN) }
        }
        findRegisteredButton(ViewIds.keyBackspace).apply {
            // The touch listener returns false, so a single tap still reaches the click listener,
            // and a held key repeats performClick.
            setOnTouchListener(RepeatTouchListener())
            setOnClickListener { onBackspace() }
        }
    }

    private fun onKeyPressed(text: String) {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // The listener gets the transform before the connection is edited.
        m_onCharacterClickedListener?.onCharacterClicked(AppendTextCharacter(text, this))

        inputListener?.touchedBy = OrderEntryTelemetryManager.TouchedBy.Keyboard
        inputConnection?.run {
            // The whole current field text is read, and a null result counts as empty text.
            getExtractedText(ExtractedTextRequest(), 0).let {
                val machineText = it?.text?.toString() ?: ""
                // A second decimal point is dropped by returning from onKeyPressed.
                if (text == "." && machineText.contains(".")) {
                    return
                } else {
                    if (text == INVERSE_SIGN) {
                        // The full text is selected first so the commit replaces it, for example
                        // "12.5" becomes "-12.5".
                        setSelection(0, it?.text?.length ?: 0)
                        commitComposedText(toggleSign(machineText), 1)
                    } else {
                        commitComposedText(text, 1)
                    }
                }
            }
        }
    }

    private fun onBackspace() {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        m_onCharacterClickedListener?.onCharacterClicked(BackspaceTransform())
        inputConnection?.let {
            inputListener?.touchedBy = OrderEntryTelemetryManager.TouchedBy.Keyboard

            if (it.getSelectedText(0) == null) {
                //Delete the character before the cursor.
                it.deleteSurroundingComposing(1, 0)
            } else {
                //There is a highlighted selection so delete all of it
                it.commitComposedText("", 1)
            }
        }
    }

    /**
     * Only text the parser accepts is changed: "5" becomes "-5" and "-5" becomes "5".
     */
    fun toggleSign(text: String) = if (NumberUtils.parseNumberOrNull(text) == null) {
        // not a number - do nothing
        text
    } else {
        text.let {
            if (it.startsWith("-")) it.substring(1) else "-$it"
        }
    }

    private fun findRegisteredButton(id: Int): View = findViewById<View>(id).apply {
        registeredButtonList += this
    }

    /**
     * Values are compared by equality, so a combined value such as TYPE_CLASS_NUMBER or
     * TYPE_NUMBER_FLAG_DECIMAL matches no branch and changes nothing.
     */
    fun setInputType(inputType: Int) {
        when (inputType) {
            InputType.TYPE_CLASS_NUMBER -> {
                BaseUIUtil.setVisibleOrInvisible(findViewById<View>(ViewIds.keyDecimal), false)
            }

            InputType.TYPE_NUMBER_FLAG_DECIMAL -> {
                BaseUIUtil.setVisibleOrInvisible(findViewById<View>(ViewIds.keyDecimal), true)
            }

            InputType.TYPE_NUMBER_FLAG_SIGNED -> { // Accessibility: the zero key is traversed after the sign key.
                findViewById<View>(ViewIds.keyZero)?.let {
                    it.accessibilityTraversalAfter = ViewIds.keySign
                }

                doneButton.visibility = View.VISIBLE
            }
        }
    }

    class RepeatTouchListener : View.OnTouchListener {
        var touchedView: View? = null
        /**
         * The handler is bound to the looper of the thread that creates the listener.
         */
        private val handler = Handler()
        private val repeatRunnable: Runnable = object : Runnable {
            override fun run() {
                touchedView?.performClick()
                // The runnable posts itself again, so after the first run clicks repeat every 100
                // ms until stopRepeat.
                handler.postDelayed(this, 100)
            }
        }
        private val hitRect = Rect()

        private fun stopRepeat() {
            handler.removeCallbacks(repeatRunnable)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchedView = v
                    // The first repeat comes after 400 ms, so a release before then gives only the
                    // normal click.
                    handler.postDelayed(repeatRunnable, 400)
                }

                MotionEvent.ACTION_MOVE -> {
                    // getHitRect is in parent coordinates, so the event's view-local x and y are
                    // shifted by left and top, and sliding off the key stops the repeat.
                    v.getHitRect(hitRect)

                    if (!hitRect.contains(event.x.toInt() + v.left, event.y.toInt() + v.top)) {
                        stopRepeat()
                    }
                }

                else -> {
                    // Up, cancel and any other action stop the repeat.
                    stopRepeat()
                }
            }

            return false
        }
    }

    /**
     * Maps the field's current text to the text after one key press.
     */
    interface TextTransform {
        fun transform(text: String): String
    }

    interface CharacterListener {
        fun onCharacterClicked(characterTransform: TextTransform)
    }

    companion object {
        /**
         * A marker string for the sign key, checked by equality in onKeyPressed and
         * AppendTextCharacter and never put into the text.
         */
        const val INVERSE_SIGN = "\ufffd"
    }
}
