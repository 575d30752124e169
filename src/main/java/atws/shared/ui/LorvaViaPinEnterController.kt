/*
 * Manages PIN entry fields, one per instruction, switching each field between a numeric and an
 * alphabetic password input type. The constructor looks up each TextInputLayout, applies its
 * starting PinType, and wires the end-icon toggle and the help popup. Layouts are stored in the
 * same order as the instructions, so saveState and restoreState can pair a layout with its
 * instruction by index. Each toggle also writes the numeric choice to ConfigStorage.
 */
package atws.shared.ui

import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.View
import androidx.annotation.DrawableRes
import resources.StringResources
import atws.shared.persistent.ConfigStorage
import atws.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout
import app.resources.ResourceIds
import app.resources.StringIds
import app.logging.StringUtils

class LorvaViaPinEnterController(private val content: View, private val pinEnterInstructions: List<PinEnterInstruction>) {
    private val layouts = mutableListOf<TextInputLayout>()

    companion object {
        // Switches to NUMERIC when the field has ALPHABETIC's exact input type, and to ALPHABETIC
        // otherwise. It then saves whether the new type is numeric.
        private fun onEndIconClicked(layout: TextInputLayout, controller: LorvaViaPinEnterController, instruction: PinEnterInstruction, view: View) {
            val editText = layout.editText
            if (editText != null) {
                var newPinType = PinType.ALPHABETIC

                if (editText.inputType == newPinType.inputType) {
                    newPinType = PinType.NUMERIC
                }

                controller.applyPinType(layout, newPinType, instruction.endIconEnabled)
                ConfigStorage.instance.setLorvaViaPinNumeric(newPinType == PinType.NUMERIC)
            }
        }
        private fun onInfoClicked(view: View)
        {
            BaseUIUtil.showPopupAtLocation(view, Html.fromHtml(StringResources.getString(StringIds.lorvaViaPinInfo), Html.FROM_HTML_MODE_LEGACY))
        }
    }
    init {
        for (instruction in pinEnterInstructions) {
            // The cast fails if the id does not resolve to a TextInputLayout. A missing help view,
            // such as id 0 from the three-argument constructor, is skipped by the safe call below.
            val layout = content.findViewById<View>(instruction.layoutId) as TextInputLayout
            layouts.add(layout)
            applyPinType(layout, instruction.pinType, instruction.endIconEnabled)

            if (instruction.endIconEnabled) {
                layout.setEndIconOnClickListener { onEndIconClicked(layout, this, instruction, it) }
            }

            content.findViewById<View?>(instruction.helpViewId)?.setOnClickListener { onInfoClicked(it) }
        }
    }

    /**
     * Returns the PinType whose input type matches exactly. Any other value falls back to NUMERIC.
     */
    private fun pinTypeForInputType(inputType: Int): PinType {
        for (value in PinType.values()) {
            if (StringUtils.intsEqual(value.inputType, inputType)) {
                return value
            }
        }

        return PinType.NUMERIC
    }

    /**
     * Maps a saved id ("alpha" or "num") back to its PinType. An id that matches neither falls
     * back to NUMERIC.
     */
    private fun pinTypeForId(id: String?): PinType {
        for (value in PinType.values()) {
            if (StringUtils.stringsEqual(value.id, id)) {
                return value
            }
        }

        return PinType.NUMERIC
    }

    /**
     * Stores each field's PinType id in a nested bundle keyed by the layout's view id. Layouts
     * that share an id overwrite each other's entry.
     */
    fun saveState(outState: Bundle?) {
        val bundle = Bundle()
        for (layout in layouts) {
            val editText = layout.editText
            if (editText != null) {
                bundle.putString(layout.id.toString(), pinTypeForInputType(editText.inputType).id)
            }
        }

        outState?.putBundle("text_input_layout_state", bundle)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val data = savedInstanceState.getBundle("text_input_layout_state")
            if (data != null) {
                // The index pairs each layout with the instruction that created it, which keeps
                // that field's end-icon setting.
                for ((index, layout) in layouts.withIndex()) {
                    val pinType = pinTypeForId(data.getString(layout.id.toString()))
                    applyPinType(layout, pinType, pinEnterInstructions[index].endIconEnabled)
                }
            }
        }
    }

    /**
     * Setting the input type switches the keyboard and masking. The icon is updated only when the
     * field shows a toggle icon.
     */
    private fun applyPinType(layout: TextInputLayout, pinType: PinType, endIconEnabled: Boolean)
    {
        val editText = layout.editText
        if (editText != null) {
            editText.inputType = pinType.inputType
        }

        if (endIconEnabled) {
            layout.setEndIconDrawable(pinType.resId)
        }
    }

    class PinEnterInstruction(val layoutId: Int, val helpViewId: Int, val pinType: PinType, val endIconEnabled: Boolean) {
        /**
         * Uses 0 as the help view id for fields that have no help view.
         */
        constructor(layoutId: Int, pinType: PinType, endIconEnabled: Boolean) : this(layoutId, 0, pinType, endIconEnabled)
    }

    /**
     * Each type has a stable id for saved state, the input type to apply and the end icon to show.
     */
    enum class PinType(val id: String, val inputType: Int, @DrawableRes val resId: Int) {
        ALPHABETIC("alpha", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, ResourceIds.alphabeticPinIcon),
        NUMERIC("num", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, ResourceIds.numericPinIcon)
    }
}
