/*
 * Shows a list of devices that the user can switch into an edit mode to select and remove entries.
 * A ManageDevicesSubscription owns the state, and the fragment collects its view-state flow while
 * the view is started. The fragment reacts only to one-shot events in each state: the device-list
 * event refreshes the adapter, and the toolbar event rebuilds the toolbar. After handling an
 * event, the fragment clears it on the subscription. Toolbar buttons and the back press call back
 * into the subscription to enter or leave edit mode or to remove the selected devices, which
 * produces new states.
 */
package atws.activity.fyi

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsToolbar
import app.fyi.ManageDevicesAdapter
import app.fyi.ManageDevicesSubscription
import app.fyi.ManageDevicesViewState
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONException
import resources.StringResources

class ManageDevicesFragment : BaseFragment<ManageDevicesSubscription>() {
    /**
     * Exists only between onViewReady and clearRootView. While it is null, applyUiState skips the
     * list refresh but still clears the event.
     */
    private var adapter: ManageDevicesAdapter? = null

    /**
     * Enabled from the start, so every back press comes here while it is registered. Registering
     * it with viewLifecycleOwner removes it when the view is destroyed.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = handleBackNavigation()
    }

    override fun getSubscriptionName(): String = SUBSCR_NAME

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // Creates the subscription in onCreate, so it exists before any view code asks for it.
        getOrCreateSubscription()
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.manage_devices_fragment, parent, false)

    override fun clearRootView() {
        // Drops the adapter before the base clears the view, so no list adapter outlives its
        // RecyclerView.
        adapter = null
        super.clearRootView()
    }

    @Throws(JSONException::class)
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val subscription: ManageDevicesSubscription = getOrCreateSubscription()
        adapter = ManageDevicesAdapter(subscription)
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // repeatOnLifecycle restarts collection on each start and cancels it on stop.
        // collectLatest abandons a state still being applied when a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().getViewStateFlow().collectLatest {
                    applyUiState(it)
                }
            }
        }
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backCallback)
    }

    override fun isFeedbackHidden() = false

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = ManageDevicesSubscription(key)

    private fun handleBackNavigation() {
        val subscription: ManageDevicesSubscription = getOrCreateSubscription()
        // A back press while editing only leaves edit mode. Only a back press outside edit mode
        // closes the activity.
        if (subscription.getViewStateFlow().value.isEditing) {
            subscription.setEditing(false)
        } else {
            this@ManageDevicesFragment.requireActivity().finish()
        }
    }

    private fun applyUiState(state: ManageDevicesViewState) {
        // Events are consumed once. Clearing them makes later states without a new event leave the
        // list and toolbar untouched. The list shows visibleDevices, while the Edit button depends
        // on the full devices list.
        state.devicesUpdatedEvent?.let {
            adapter?.setDevices(state.visibleDevices, state.isEditing)
            getOrCreateSubscription().clearDevicesUpdatedEvent()
        }
        state.toolbarUpdatedEvent?.let {
            updateToolbar(state.devices.isNotEmpty(), state.isEditing)
            getOrCreateSubscription().clearToolbarUpdatedEvent()
        }
    }

    private fun updateToolbar(hasDevices: Boolean, editing: Boolean) {
        // Assumes the hosting activity is a ManageDevicesActivity. Any other host throws a
        // ClassCastException here.
        val toolbarHelper = requireActivity() as ManageDevicesActivity
        if (editing) {
            toolbarHelper.setNavDrawable(TwsToolbar.NavDefaultDrawable.CLOSE)
            toolbarHelper.title = StringResources.getString(R.string.EDIT_DEVICES)
            toolbarHelper.onSearchChanged(EDIT_TAB_NAME)
            val doneTag = DONE_TAB_NAME
            // The Done button is inflated only if no view with its tag exists yet. Its click
            // listener is reattached on every update.
            if (toolbarHelper.findViewInToolbar(doneTag).isEmpty()) {
                toolbarHelper.loadItems(R.layout.manage_devices_done_toolbar_button, -2, -1, 0, 0, Gravity.CENTER, doneTag)
            }
            toolbarHelper.findViewInToolbar(doneTag).forEach { item ->
                item.setOnClickListener { getOrCreateSubscription().removeSelectedDevices() }
            }
        } else {
            toolbarHelper.setNavDrawable(TwsToolbar.NavDefaultDrawable.BACK)
            toolbarHelper.title = StringResources.getString(R.string.MANAGE_DEVICES)
            toolbarHelper.onSearchChanged(DONE_TAB_NAME)
            val editTag = EDIT_TAB_NAME
            // The Edit button is added only when at least one device exists. If the list later
            // becomes empty, this branch does not remove an existing button.
            if (hasDevices && toolbarHelper.findViewInToolbar(editTag).isEmpty()) {
                toolbarHelper.loadItems(R.layout.manage_devices_edit_toolbar_button, StringResources.getDimension((R.dimen.abc_action_button_min_width_material)), -1, 0, 0, Gravity.CENTER, editTag)
            }
            toolbarHelper.findViewInToolbar(editTag).forEach { item ->
                item.setOnClickListener { getOrCreateSubscription().setEditing(true) }
            }
        }
    }

    companion object {
        const val SUBSCR_NAME = "ManageDevicesFragment"
        /**
         * Both tags derive from SUBSCR_NAME and give "ManageDevicesFragment.EDIT" and
         * "ManageDevicesFragment.DONE".
         */
        private const val EDIT_TAB_NAME = "${SUBSCR_NAME}.EDIT"
        private const val DONE_TAB_NAME = "${SUBSCR_NAME}.DONE"
    }
}
