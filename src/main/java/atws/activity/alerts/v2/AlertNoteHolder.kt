/*
 * Shows an alert's email note on the edit screen as an order parameter item, together with an add
 * or edit link and a clear button. Their visibility follows the current value and whether the
 * alert can be edited. Editing goes through AlertNoteEditBottomSheet, and its text comes back
 * through a fragment result listener on the activity's fragment manager. A changed note marks the
 * holder active, refreshes the buttons through showLoading and notifies the change listener.
 * Clearing follows the same path with a null value, but skips the reset and the listener call.
 */
package atws.activity.alerts.v2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.alert.AlertInfo
import app.logging.StringUtils
import atws.app.R
import atws.shared.activity.alerts.AlertActivityView
import atws.shared.activity.alerts.AlertDetailBase
import atws.shared.activity.alerts.AlertEntryBase
import atws.shared.activity.orders.OrderParamItemText
import atws.shared.util.BaseUIUtil
import orders.LabeledInt
import resources.StringResources

class AlertNoteHolder(private val provider: AlertActivityView) :
    OrderParamItemText(
        provider.activity,
        provider.requireViewById(R.id.messageHolder), R.id.tvNote
    ) {

    private val noteText: TextView = provider.requireViewById(R.id.tvNote) as TextView
    private val addNoteText: TextView = provider.requireViewById(R.id.tvAddNote) as TextView
    private val clearButton: View = provider.requireViewById(R.id.ivClear)

    override fun getFieldSpec(): LabeledInt = AlertEntryBase.emailNoteOrderType

    override fun onUpdate() {
        super.onUpdate()
        updateVisibility(provider.alertView.originalItem)
    }

    /**
     * The result listener is tied to the activity's lifecycle, and a later registration for the
     * same key replaces it. updateVisibility(null) sets the initial state before any alert is
     * applied.
     */
    init {
        val activity = provider.activity as FragmentActivity
        addNoteText.setOnClickListener { onAddNoteClick(activity, this, it) }
        clearButton.setOnClickListener { onClearClick(this, it) }
        activity.supportFragmentManager.setFragmentResultListener(AlertNoteEditBottomSheet.RESULT_ID, activity) { _, result -> onNoteResult(this, result) }
        updateVisibility(null)
    }

    /**
     * Records that are not AlertInfo are ignored. For the literal $MESSAGE$ message the value is
     * left unchanged, and the final updateVisibility call then sets the note's visibility from
     * rawValue either way.
     */
    override fun applyRecord(record: Any?) {
        val alert = (record as? AlertInfo) ?: return
        val value = alert.message
        if (StringUtils.isEqual("\$MESSAGE\$", value)) {
            noteText.visibility = View.GONE
        } else {
            setValue(value)
            noteText.visibility = View.VISIBLE
        }
        updateVisibility(alert)
    }

    /**
     * Example: an empty rawValue hides the note and labels the link ADD_NOTE_TO_EMAIL, while a set
     * note switches the label to EDIT_NOTE. The link shows only for an editable alert, and the
     * clear button also needs a non-empty value.
     */
    private fun updateVisibility(alert: AlertInfo?) {
        noteText.visibility = if (StringUtils.isEmpty(rawValue)) View.GONE else View.VISIBLE
        addNoteText.text = if (StringUtils.isEmpty(rawValue)) {
            StringResources.getString(R.string.ADD_NOTE_TO_EMAIL)
        } else {
            StringResources.getString(R.string.EDIT_NOTE)
        }
        val editable = AlertDetailBase.canEdit(alert)
        addNoteText.visibility = if (editable) View.VISIBLE else View.GONE
        clearButton.visibility = if (editable && !StringUtils.isEmpty(rawValue)) View.VISIBLE else View.GONE
    }

    /**
     * The note is shown in bold while hasPendingChange() reports an unsaved change, and in normal
     * style otherwise.
     */
    override fun onReset() {
        super.onReset()
        BaseUIUtil.setBoldOrNormal(noteText, hasPendingChange())
    }

    companion object {
        fun onAddNoteClick(activity: FragmentActivity, holder: AlertNoteHolder, view: View?) {
            // Opens the sheet prefilled with the current raw value.
            AlertNoteEditBottomSheet.show(activity.supportFragmentManager, holder.rawValue)
        }

        fun onClearClick(holder: AlertNoteHolder, view: View?) {
            holder.isActive = true
            holder.setValue(null)
            holder.provider.showLoading()
            holder.updateVisibility(holder.provider.alertView.originalItem)
        }

        /**
         * Does nothing when the returned text equals the current raw value, so pressing Done
         * without edits changes nothing. Otherwise the new value is set, the buttons are
         * refreshed, visibility and bold style are updated, and the listener receives the new raw
         * value.
         */
        fun onNoteResult(holder: AlertNoteHolder, bundle: Bundle) {
            val newMessage = bundle.getString(AlertNoteEditBottomSheet.MESSAGE_EXTRA)
            if (!StringUtils.isEqual(newMessage, holder.rawValue)) {
                holder.isActive = true
                holder.setValue(newMessage)
                holder.provider.showLoading()
                holder.updateVisibility(holder.provider.alertView.originalItem)
                holder.onReset()
                holder.listener.onChange(holder, holder.rawValue)
            }
        }
    }
}
