/*
 * Shows a bottom sheet where the user ticks screener locations, and returns the chosen codes to
 * the parent fragment manager. Parameters arrive as a parcelable in the arguments and are handed
 * to a ScreenerLocationSelectorSubscription. That subscription receives row taps from the adapter
 * and also emits the item state that the view collects. Done posts the subscription's selection
 * result under the class's simple name and dismisses the sheet; Reset asks the subscription to
 * rebuild.
 */
package atws.activity.screenersv2.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.BottomSheetHeaderViewHolder
import atws.shared.ui.BottomSheetHeaderViewHolderBindParams
import atws.ui.TwsBottomSheetDialogFragmentWithSubscription
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import app.screener.locationselector.ScreenerLocationSelectorBottomSheetParams
import resources.StringResources

/** Presents screener countries / locations user-choice list. */
class ScreenerLocationSelectorBottomSheetDialogFragment : TwsBottomSheetDialogFragmentWithSubscription<ScreenerLocationSelectorSubscription>() {

    override fun getSubscriptionName() = "ScreenerLocationSelectorBottomSheetDialogFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ScreenerLocationSelectorSubscription {
        // Missing arguments or a missing PARAMS entry throw IllegalArgumentException, so the
        // fragment must be created through show or with the same key set.
        return ScreenerLocationSelectorSubscription(
            key,
            arguments?.getParcelable<ScreenerLocationSelectorBottomSheetParams>("PARAMS") ?: throw IllegalArgumentException("Screener location selector params must be provided"),
        )
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.screener_location_selector_bottom_sheet_dialog_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The subscription is the adapter's selection listener, so a tap toggles its node and a
        // new state comes back through getItemsFlow.
        val adapter = LocationAdapter(requireSubscription())
        view.requireViewById<RecyclerView>(R.id.rvList).adapter = adapter

        val bottomSheetHeaderViewHolder = BottomSheetHeaderViewHolder(view.requireViewById(R.id.bottom_sheet_header_view_holder))
        bottomSheetHeaderViewHolder.bind(
            BottomSheetHeaderViewHolderBindParams(
                actionButtonEndBindParams = BottomSheetHeaderViewHolderBindParams.ActionButtonBindParams(
                    actionButtonText = StringResources.getString(R.string.DONE),
                    actionButtonClickListener = {
                        parentFragmentManager.setFragmentResult(
                            ScreenerLocationSelectorBottomSheetDialogFragment::class.java.simpleName,
                            bundleOf(
                                "RESULT" to requireSubscription().getSelectionResult(),
                            )
                        )
                        dismiss()
                    },
                ),
                actionButtonStartBindParams = BottomSheetHeaderViewHolderBindParams.ActionButtonBindParams(
                    actionButtonText = StringResources.getString(R.string.RESET),
                    actionButtonClickListener = {
                        requireSubscription().refresh()
                    },
                ),
                title = StringResources.getString(R.string.SELECT_EXCHANGE),
            )
        )

        viewLifecycleOwner.lifecycleScope.launch {
            // Collecting only while STARTED stops updates when the view is stopped; on restart,
            // the state flow hands back its latest list at once.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                requireSubscription().getItemsFlow().collect { state ->
                    adapter.submitList(state.items)
                }
            }
        }
    }

    companion object {

        /** Shows the selector unless one is already shown. */
        fun show(
            fragmentManager: FragmentManager,
            requestParams: ScreenerLocationSelectorBottomSheetParams,
        ) {
            // The tag check keeps repeated calls from stacking a second sheet over one already in
            // the manager.
            if (fragmentManager.findFragmentByTag(ScreenerLocationSelectorBottomSheetDialogFragment::class.java.simpleName) == null) {
                ScreenerLocationSelectorBottomSheetDialogFragment()
                    .apply {
                        arguments = bundleOf("PARAMS" to requestParams)
                    }
                    .show(fragmentManager, ScreenerLocationSelectorBottomSheetDialogFragment::class.java.simpleName)
            }
        }
    }
}
