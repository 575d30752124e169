/*
 * Shows a bottom sheet whose content is an inflated layout holding a RecyclerView, which is given
 * a new ImpactAccountMetricsAdapter once the view exists. createContentView supplies the layout,
 * onViewCreated wires the adapter, and newInstance is the static factory.
 */
package atws.impact.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

import impact.metrics.ImpactAccountMetricsAdapter

class AccountMetricsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false for attachToRoot returns the inflated root unattached, leaving its
        // placement in the container to the caller.
        return inflater.inflate(
            R.layout.impact_account_metrics_bottom_dialog_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.account_metrics)
        // A fresh adapter is made each time the view is created, so no adapter state is carried
        // across view recreation.
        val metricsAdapter = ImpactAccountMetricsAdapter()
        recyclerView.adapter = metricsAdapter
    }

    override fun getSubscriptionName(): String {
        return "AccountMetricsBottomSheetDialogFragment"
    }

    companion object {
        @JvmStatic
        fun newInstance(): AccountMetricsBottomSheetDialogFragment {
            return AccountMetricsBottomSheetDialogFragment()
        }
    }
}
