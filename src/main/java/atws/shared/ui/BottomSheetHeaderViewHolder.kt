/*
 * Fills a bottom sheet header from a BottomSheetHeaderViewHolderBindParams. The constructor looks
 * up two action buttons, a title and a guideline once, and bind pushes the params into them. Each
 * button is hidden when its params are null; otherwise it gets the params' text and a click
 * handler that calls the params' lambda.
 */
package atws.shared.ui

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import app.resources.ViewIds

class BottomSheetHeaderViewHolder(view: View) {

    private val actionButtonStart: Button = view.requireViewById(ViewIds.actionButtonStart)
    private val actionButtonEnd: Button = view.requireViewById(ViewIds.actionButtonEnd)

    private val title: TextView = view.requireViewById(ViewIds.bottomSheetTitle)
    private val titleStartGuideline: Guideline = view.requireViewById(ViewIds.titleStartGuideline)

    fun bind(bindParams: BottomSheetHeaderViewHolderBindParams) {
        bindActionButton(actionButtonStart, bindParams.actionButtonStartBindParams)
        bindActionButton(actionButtonEnd, bindParams.actionButtonEndBindParams)
        title.text = bindParams.title
        // The title is centred only when a start button is present. With no start button, it
        // aligns to the start edge.
        title.gravity = if (bindParams.actionButtonStartBindParams != null) {
            Gravity.CENTER_HORIZONTAL
        } else {
            Gravity.START
        }
        // titleStartMargin is in pixels, and by default the params read it from a dimension
        // resource.
        titleStartGuideline.setGuidelineBegin(bindParams.titleStartMargin)
    }

    /**
     * Binds action button data to button element.
     * @param button any action button element
     * @param actionButtonBindParams nullable button params to bind. Button won't be displayed if value is null.
     */
    private fun bindActionButton(
        button: Button,
        actionButtonBindParams: BottomSheetHeaderViewHolderBindParams.ActionButtonBindParams?
    ) {
        button.visibility = if (actionButtonBindParams == null) View.GONE else View.VISIBLE
        actionButtonBindParams?.let { bindParams ->
            button.text = bindParams.actionButtonText
            button.setOnClickListener { bindParams.actionButtonClickListener() }
        }
    }
}
