/*
 * Looks up the five views of the screener-type chooser once, at construction, and sends each one's
 * click to its own listener method. requireViewById throws if the given view lacks any of the ids.
 * setMultiSortEnabled changes only the multi-sort row's enabled state and leaves its listener in
 * place.
 */
package atws.activity.screenersv2

import android.view.View
import android.widget.TextView
import atws.app.R

class ScreenerTypeHolder(view: View, val listener: ScreenerTypeListener) {

    val standardLearnMore: TextView = view.requireViewById(R.id.tvStandardLearnMore)
    val multiSortLearnMore: TextView = view.requireViewById(R.id.tvMultiSortLearnMore)
    val standardScreener: View = view.requireViewById(R.id.standardScreener)
    val multiSortScreener: View = view.requireViewById(R.id.multiSortScreener)
    val multiSortDisclosure: TextView = view.requireViewById(R.id.multiSortDisclosure)

    init {
        standardLearnMore.setOnClickListener {
            listener.onStandardLearnMoreClicked()
        }
        multiSortLearnMore.setOnClickListener {
            listener.onMultiSortLearnMoreClicked()
        }
        standardScreener.setOnClickListener {
            listener.onStandardScreenerClicked()
        }
        multiSortScreener.setOnClickListener {
            listener.onMultiSortScreenerClicked()
        }
        multiSortDisclosure.setOnClickListener {
            listener.onDisclosureClicked()
        }
    }

    fun setMultiSortEnabled(enabled: Boolean) {
        // A disabled view gets no touch clicks, so onMultiSortScreenerClicked stops firing while
        // the multi-sort learn-more link still works.
        multiSortScreener.isEnabled = enabled
    }

    interface ScreenerTypeListener {

        fun onStandardScreenerClicked()

        fun onMultiSortScreenerClicked()

        fun onStandardLearnMoreClicked()

        fun onMultiSortLearnMoreClicked()

        fun onDisclosureClicked()
    }
}
