/*
 * A two-option toggle: a constraint layout inflated with two text views whose labels come from XML
 * attributes. Tapping an option sets isFirstSelected in the held params and restyles both options
 * through setParams. The params are then reported to onParamsChangedListener. A caller can also
 * push params through setParams, which restyles the options without calling the listener.
 */
package utils

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.StyleableAttrs
import app.resources.ViewIds
import atws.shared.util.BaseUIUtil

class BinarySelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

	private val firstOption: TextView
	private val secondOption: TextView

	private val selectedTextColor: Int
	private val unselectedTextColor: Int
	private val selectedElevation: Float
	/**
	 * selectOption mutates this object in place. The instance passed to setParams is the one
	 * changed, so a caller that kept it sees taps too.
	 */
	private var params: BinarySelectorParams = BinarySelectorParams()

	var onParamsChangedListener: ((BinarySelectorParams) -> Unit)? = null
		/**
		 * The setter is renamed for Java so that its JVM name does not clash with
		 * setOnParamsChangedListener below.
		 */
		@JvmName("assignOnParamsChangedListener") set

	/**
	 * Sets onParamsChangedListener, for callers that hand the listener to a setter.
	 */
	fun setOnParamsChangedListener(listener: ((BinarySelectorParams) -> Unit)?) {
		onParamsChangedListener = listener
	}

	init {
		selectedTextColor = BaseUIUtil.getThemeColor(context, ColorIds.selected_text)
		unselectedTextColor = BaseUIUtil.getThemeColor(context, ColorIds.unselected_text)
		selectedElevation = BaseUIUtil.dpToPx(2).toFloat()

		// Inflation must come before the findViewById calls below; without it they find no views
		// and the apply blocks fail.
		inflate(context, LayoutIds.binary_selector, this)

		firstOption = findViewById<TextView>(ViewIds.first_option).apply { setOnClickListener { selectOption(true) } }
		secondOption = findViewById<TextView>(ViewIds.second_option).apply { setOnClickListener { selectOption(false) } }

		val typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.BinarySelector)
		try {
			// A missing attribute gives an empty label.
			firstOption.text = typedArray.getString(StyleableAttrs.BinarySelector_firstText) ?: ""
			secondOption.text = typedArray.getString(StyleableAttrs.BinarySelector_secondText) ?: ""
		} finally {
			// Recycling in finally returns the TypedArray even if reading a string throws.
			typedArray.recycle()
		}
	}

	/**
	 * Styles both options from params. The selected option gets the active tint, the selected
	 * elevation and the selected text color; the other gets the inactive tint, zero elevation and
	 * the unselected color. Both options follow isEnabled for clicks and enabled state.
	 */
	fun setParams(params: BinarySelectorParams) {
		this.params = params

		val firstBackgroundTintActive = ColorStateList.valueOf(BaseUIUtil.getThemeColor(context, ColorIds.active_background))
		val firstBackgroundTintNotActive = ColorStateList.valueOf(BaseUIUtil.getThemeColor(context, ColorIds.inactive_background))

		with(firstOption) {
			backgroundTintList = if (params.isFirstSelected) firstBackgroundTintActive else firstBackgroundTintNotActive
			elevation = if (params.isFirstSelected) selectedElevation else 0f
			setTextColor(if (params.isFirstSelected) selectedTextColor else unselectedTextColor)
			isClickable = params.isEnabled
			isEnabled = params.isEnabled
		}

		with(secondOption) {
			// Mirrors the first option. For example, with isFirstSelected = false this option gets
			// the active tint and 2dp elevation.
			backgroundTintList = if (params.isFirstSelected) firstBackgroundTintNotActive else firstBackgroundTintActive
			elevation = if (!params.isFirstSelected) selectedElevation else 0f
			setTextColor(if (!params.isFirstSelected) selectedTextColor else unselectedTextColor)
			isClickable = params.isEnabled
			isEnabled = params.isEnabled
		}

		// A disabled selector is drawn at half opacity.
		alpha = if (params.isEnabled) 1f else 0.5f
	}

	private fun selectOption(isFirst: Boolean) {
		// Tapping the option that is already selected still restyles and still calls the listener.
		// The listener receives params that are already updated.
		this.params.isFirstSelected = isFirst
		setParams(params)
		onParamsChangedListener?.invoke(params)
	}

	interface OnParamsChangedListener {
		fun onParamsChanged(params: BinarySelectorParams)
	}

	data class BinarySelectorParams(
		var isFirstSelected: Boolean = true,
		var isEnabled: Boolean = true,
	)
}
