/*
 * Shows a request-state panel made of an icon, a title, an optional message and at most one action
 * button, using views looked up once when the holder is built. bind sets the visibility of every
 * part on each call, so a reused holder hides whatever the new params do not supply.
 * useNegativeColor sends the action to the secondary button; otherwise the primary button is used,
 * and the other one is hidden.
 */
package atws.shared.ui

import app.resources.ViewIds
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

class RequestStateViewHolder(val itemView: View) {

    /**
     * Each lookup runs once; the layout must contain all six ids for these non-null properties.
     */
    private val normalImage: ImageView = itemView.findViewById(ViewIds.request_state_image)
    private val largeImage: ImageView = itemView.findViewById(ViewIds.request_state_large_image)
    private val titleText: TextView = itemView.findViewById(ViewIds.request_state_title)
    private val messageText: TextView = itemView.findViewById(ViewIds.request_state_message)
    private val actionButton: Button = itemView.findViewById(ViewIds.request_state_action_button)
    private val secondaryActionButton: Button = itemView.findViewById(ViewIds.request_state_secondary_action_button)

    fun bind(params: RequestStateViewHolderBindParams) {
        // Icon
        normalImage.visibility =
            if (params.imageType == RequestStateViewHolderBindParams.ImageType.NORMAL) View.VISIBLE else View.GONE
        // Only the visible image receives the resource; the hidden one keeps whatever it showed
        // before.
        if (params.imageType == RequestStateViewHolderBindParams.ImageType.NORMAL) {
            normalImage.setImageResource(params.iconResId)
        }

        largeImage.visibility =
            if (params.imageType == RequestStateViewHolderBindParams.ImageType.LARGE) View.VISIBLE else View.GONE
        if (params.imageType == RequestStateViewHolderBindParams.ImageType.LARGE) {
            largeImage.setImageResource(params.iconResId)
        }

        // Texts
        titleText.text = params.title
        // The text is assigned even when it is null, which clears a message left over from an
        // earlier bind.
        messageText.visibility = if (params.description != null) View.VISIBLE else View.GONE
        messageText.text = params.description

        // Both flags start false, so without action params both buttons end up GONE.
        var isPrimaryActionBtnVisible = false
        var isSecondaryActionBtnVisible = false
        // Action button
        params.actionButtonBindParams?.let { buttonParams ->
            if (buttonParams.useNegativeColor) {
                isSecondaryActionBtnVisible = true
                secondaryActionButton.text = buttonParams.actionText
                // Each bind replaces the listener, so a click always runs the callback from the
                // latest params.
                secondaryActionButton.setOnClickListener {
                    onActionButtonClick(buttonParams, it)
                }

            } else {
                isPrimaryActionBtnVisible = true
                actionButton.text = buttonParams.actionText
                actionButton.setOnClickListener {
                    onActionButtonClick(buttonParams, it)
                }
            }
        }
        actionButton.visibility = if (isPrimaryActionBtnVisible) View.VISIBLE else View.GONE
        secondaryActionButton.visibility = if (isSecondaryActionBtnVisible) View.VISIBLE else View.GONE
    }

    /**
     * Forwards the click to the callback held in the params.
     */
    private fun onActionButtonClick(params: RequestStateViewHolderActionButtonBindParams, view: View) {
        params.onActionButtonClicked()
    }

    /**
     * GONE removes the whole panel from layout, not just its content.
     */
    fun setVisible(isVisible: Boolean) {
        itemView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

}
