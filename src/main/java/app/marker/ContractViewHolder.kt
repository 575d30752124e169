/*
 * Binds a selector view state to a row. It shows or hides the whole row, makes the content area
 * and action button respond only when selection is enabled, and shows the state's value as text.
 */
package app.marker

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isVisible
import app.resources.ViewIds

internal class ContractViewHolder(val itemView: View) {

    private val contentView: View = itemView.requireViewById(ViewIds.selector_container)
    private val titleText: TextView = itemView.requireViewById(ViewIds.selector_value)
    private val actionButton: ImageButton = itemView.requireViewById(ViewIds.selector_button)

    fun bind(state: EventContractMultiExchangeSelectorViewState, onClick: () -> Unit) {
        itemView.isVisible = state.shouldShow
        contentView.isClickable = state.isSelectionEnabled
        // Listeners are set only when enabled. A listener from an earlier bind stays attached, but
        // the cleared clickable flag and the hidden button keep taps from reaching it.
        if (state.isSelectionEnabled) {
            contentView.setOnClickListener { onClick() }
        }
        actionButton.isVisible = state.isSelectionEnabled
        if (state.isSelectionEnabled) {
            actionButton.setOnClickListener { onClick() }
        }
        titleText.text = state.value
    }
}
