/*
 * Edits an alert's email note in a bottom sheet. show() passes the current text in the arguments,
 * and on creation the EditText is filled from saved state or from those arguments. Done posts the
 * trimmed text to the parent fragment manager under RESULT_ID and then dismisses the sheet.
 * Listeners registered for RESULT_ID on that manager, such as AlertNoteHolder, receive the text.
 */
package atws.activity.alerts.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class AlertNoteEditBottomSheet : TwsBottomSheetDialogFragment() {
    /**
     * Assigned in onViewCreated, which has to run before onSaveInstanceState or onDoneClicked
     * reads this field.
     */
    lateinit var message: EditText

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.alert_note_bottom_sheet, parent, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        message = v.requireViewById(R.id.message)
        // Saved state, when present, takes precedence over the initial arguments
        val text = (savedInstanceState ?: arguments)?.getString(MESSAGE_EXTRA)
        message.setText(text)
        message.requestFocus()
        v.requireViewById<View>(R.id.btnDone).setOnClickListener { onDoneClicked(it) }
    }

    /**
     * Stores the text typed so far, so a restored sheet shows it instead of the original argument.
     */
    override fun onSaveInstanceState(saveInstanceState: Bundle) {
        saveInstanceState.putString(MESSAGE_EXTRA, message.text.toString())
        super.onSaveInstanceState(saveInstanceState)
    }

    fun onDoneClicked(v: View?) {
        // Surrounding whitespace is trimmed, so a note of only spaces arrives as empty. A result
        // still waiting for a listener under RESULT_ID is replaced by this one.
        parentFragmentManager.setFragmentResult(RESULT_ID, Bundle().apply { putString(MESSAGE_EXTRA, message.text.toString().trim().ifEmpty { "" }) })
        dismiss()
    }

    override fun getSubscriptionName(): String? {
        return "AlertNoteEditBottomSheet"
    }

    companion object {
        const val MESSAGE_EXTRA = "AlertNoteEditBottomSheet.MESSAGE_EXTRA"
        const val RESULT_ID = "AlertNoteEditBottomSheet.RESULT_ID"
        fun show(fragmentManager: FragmentManager, message: String?) {
            AlertNoteEditBottomSheet().apply { arguments = Bundle().apply { putString(MESSAGE_EXTRA, message) } }
                .show(fragmentManager, "AlertNoteEditBottomSheet")
        }
    }
}
