/*
 * Pushes the title content below the top system inset by growing the outer panel's and inner
 * layout's minimum heights and padding the inner layout's top.
 */
package app.impact

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import atws.app.R
import atws.shared.util.ScreenMetrics

class TitlePanelInsetHelper(val titlePanel: View) {

    /**
     * Set only once the inner layout is found, so until then each call adds the inset to the outer
     * panel's minimum height again.
     */
    var insetsApplied = false

    fun applyTopInset() {
        val systemInsets: Insets? = ScreenMetrics.systemInsets

        if (systemInsets != null && !insetsApplied) {
            // Grow the panel and push the title content below the top system inset
            titlePanel.minimumHeight += systemInsets.top

            val titleContent = titlePanel.findViewById<ConstraintLayout>(R.id.titlePanel)
            titleContent?.apply {
                minHeight += systemInsets.top
                setPadding(0, systemInsets.top, 0, 0)
                insetsApplied = true
            }
        }
    }
}
