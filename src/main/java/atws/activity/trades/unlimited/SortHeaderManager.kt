/*
 * Keeps a sort header in step with two LiveData streams: the chosen sort type sets the title text,
 * and the filtered trade list enables the sort button only when it has entries. The button starts
 * disabled and stays so until observe is called and the list emits a non-empty value. Clicks go to
 * whatever listener setSortClickListener installs, even while the button is disabled and ignores
 * them.
 */
package atws.activity.trades.unlimited

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import atws.activity.trades.sortselect.SortSelectBottomSheetDialogFragment

class SortHeaderManager(container: View, @IdRes sortButtonId: Int, @IdRes sortTitleId: Int) {

    // disabled until the filtered trades are known
    private val sortButton: View = container.requireViewById<View>(sortButtonId).also { button ->
        button.isEnabled = false
    }

    private val sortTitleView: TextView = container.requireViewById(sortTitleId)

    fun observe(
        lifecycleOwner: LifecycleOwner,
        sortTypeToObserve: LiveData<SortSelectBottomSheetDialogFragment.SortType>,
        filteredTradesToObserve: LiveData<List<Any>>
    ) {
        sortTypeToObserve.observe(lifecycleOwner) {
            onSortTypeChanged(it)
        }
        filteredTradesToObserve.observe(lifecycleOwner) {
            onFilteredTradesChanged(it)
        }
    }

    private fun onFilteredTradesChanged(trades: List<Any>) {
        // An empty list disables the button again, e.g. after filters remove every trade.
        sortButton.isEnabled = trades.isNotEmpty()
    }

    private fun onSortTypeChanged(type: SortSelectBottomSheetDialogFragment.SortType) {
        // The title is reset on every emission, repeats included.
        sortTitleView.setText(type.getTitle())
    }

    fun setSortClickListener(listener: View.OnClickListener) {
        sortButton.setOnClickListener(listener)
    }

}
