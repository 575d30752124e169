/*
 * Loads, updates and removes the user's push delivery preferences through the FYI counter and
 * turns them into ManageDevicesViewState for the screen. onSubscribe shows a loader and requests
 * the preferences, and the model callback groups them by device name into DeviceItem rows. Switch
 * changes go to updateDevice. Edit mode keeps a mutable editedDevices list from which rows are
 * dropped one at a time, and removeSelectedDevices then deletes the preferences of the dropped
 * devices. Each change is published by assigning a copied view state to a MutableStateFlow, with
 * new event objects that tell observers to redraw the list and the toolbar.
 */
package app.fyi

import atws.activity.base.BaseFragmentHost
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.app.BaseClient
import com.raltara.service.PushDispatcher
import feature.fyi.lib.model.DeliveryPrefs.DeliveryMobilePreference
import feature.fyi.lib.model.DeliveryPrefs.DeliveryPref
import feature.fyi.lib.model.DeliveryPrefs.Model
import feature.listeners.MessageListener
import feature.listeners.ModelListener
import kotlinx.coroutines.flow.MutableStateFlow
import prefs.PreferenceStore

class ManageDevicesSubscription(key: SubscriptionKey) : StateBoundSubscription(key) {

    private val requestTracker: StateBoundSubscription.FinishActivityState = FinishActivityState()
    private val deliveryPrefsCallback: ModelListener
    /**
     * Raw preferences from the last model; several can share one device name. Rows are built from
     * this list, and updates and removals take their entries from it.
     */
    private var devices: ArrayList<DeliveryPref> = ArrayList()
    private val deliveryPrefUpdateCallback: MessageListener
    private val deliveryPrefRemoveCallback: MessageListener
    /**
     * The loader's runnable starts requestTracker. resetLoading clears the loader after each list
     * or remove response.
     */
    private val pendingLoader: StateBoundSubscription.ProgressDialogState = ProgressDialogState(true, Runnable { onLoaderRequest() })


    override fun getSubscriptionName(): String {
        return "ManageDevicesSubscription"
    }

    /**
     * These callbacks read viewState only when they are invoked, which is after construction has
     * initialized that property further down.
     */
    init {
        deliveryPrefsCallback = object : ModelListener {
            override fun onMessage(msg: String?) {
                logger().err("deliveryPrefsCallback error(): $msg")
                resetLoading()
            }

            // A null model empties the list and sets no events.
            override fun onModel(model: Model?) {
                resetLoading()
                devices.clear()
                devices.addAll(model?.preferences() ?: emptyList())
                // The stored registration ID is turned into the push URI that loadDevicesFor
                // compares with each preference to flag this device.
                val registrationId = PreferenceStore(TwsApp.getInstance()).getString("GcmRegistrationId")
                viewState.value = viewState.value.copy(
                        devices = loadDevicesFor(PushDispatcher.constructRegistrationId(registrationId)),
                        devicesUpdatedEvent = if (model != null) DevicesUpdatedEvent() else null,
                        toolbarUpdatedEvent = if (model != null) FyiConstants() else null
                )
            }

            override fun onCode(code: Int) {
                logger().log("deliveryPrefsCallback onOK(): $code")
            }
        }

        deliveryPrefUpdateCallback = object : MessageListener {
            override fun onMessage(msg: String?) {
                logger().err("deliveryPrefUpdateCallback error(): $msg")
            }

            override fun onCode(code: Int) {
                logger().log("deliveryPrefUpdateCallback onOK(): $code")
            }
        }

        deliveryPrefRemoveCallback = object : MessageListener {
            override fun onMessage(msg: String?) {
                logger().err("deliveryPrefRemoveCallback error(): $msg")
                resetLoading()
            }

            override fun onCode(code: Int) {
                logger().log("deliveryPrefRemoveCallback onOK(): $code")
                resetLoading()
                // At this point the edited list holds the devices the user kept. It becomes the
                // new device list, and the raw preferences are trimmed to those names.
                val removed = viewState.value.editedDevices.toList()
                val remaining = removed.map { it.deviceName }.toSet()
                devices.removeIf { it.deviceName() !in remaining }
                viewState.value = viewState.value.copy(
                        devices = removed,
                        editedDevices = arrayListOf(),
                        isEditing = false,
                        devicesUpdatedEvent = DevicesUpdatedEvent(),
                        toolbarUpdatedEvent = FyiConstants()
                )
            }
        }
    }

    private fun onLoaderRequest() {
        requestTracker.start2()
    }

    private fun resetLoading() {
        pendingLoader.clearCurrent()
        postCheckStates()
    }

    /**
     * A device can have several preferences. Every one with the matching name is switched together
     * and sent with the update callback. Nothing is sent if the counter instance is null.
     */
    fun updateDevice(device: DeviceItem) {
        val devices = devices.filter { it.deviceName() == device.deviceName }
        devices.forEach { delivery -> delivery.setEnabled(device.checked) }
        val counter = BaseClient.getInstance().getFyiCounterInstance()
        counter?.updateDeliveryPrefs(devices, deliveryPrefUpdateCallback)
    }

    fun removeSelectedDevices() {
        val selected = viewState.value.editedDevices.map { it.deviceName }.toSet()
        val updatedDevices = devices.filter { it.deviceName() !in selected }
        // Example: loaded A, B, C with edited A, C leaves B's preferences to remove. If the edited
        // list still holds every device, nothing is sent and edit mode simply ends.
        if (updatedDevices.isNotEmpty()) {
            pendingLoader.start2()
            // preferences of devices no longer in the edited list are removed
            val counter = BaseClient.getInstance().getFyiCounterInstance()
            counter?.removeDeliveryPrefs(updatedDevices, deliveryPrefRemoveCallback)
        } else {
            viewState.value = viewState.value.copy(
                    editedDevices = arrayListOf(),
                    isEditing = false,
                    devicesUpdatedEvent = DevicesUpdatedEvent(),
                    toolbarUpdatedEvent = FyiConstants()
            )
        }
    }

    /**
     * Posts both events again so that a newly bound fragment redraws its list and toolbar.
     */
    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        viewState.value = viewState.value.copy(
                devicesUpdatedEvent = DevicesUpdatedEvent(),
                toolbarUpdatedEvent = FyiConstants()
        )
    }

    /**
     * The loader shown here is cleared by resetLoading when deliveryPrefsCallback answers.
     */
    override fun onSubscribe() {
        pendingLoader.start2()
        val counter = BaseClient.getInstance().getFyiCounterInstance()
        counter?.requestDeliveryPrefs(deliveryPrefsCallback)
    }

    override fun onRelogin() {

    }

    private val viewState = MutableStateFlow(
            ManageDevicesViewState(emptyList(), arrayListOf(), false, null, null)
    )

    /**
     * Groups preferences by device name in first-seen order. A row is checked if any of its
     * preferences is enabled, and it is this device if any registration ID equals pushUri. Every
     * preference must be a DeliveryMobilePreference, otherwise the cast throws. Example: (A off),
     * (B on), (A on, id = pushUri) give A checked and this device, then B checked.
     */
    fun loadDevicesFor(pushUri: String): List<DeviceItem> {
        val devicesMap = LinkedHashMap<String, MutableList<DeliveryPref>>()
        for (delivery in devices) {
            val deviceId = delivery.deviceName()
            val list = devicesMap.getOrPut(deviceId) { ArrayList() }
            list.add(delivery)
        }
        val deviceList = devicesMap.map {
            val checked = it.value.any { d -> d.isEnabled() }
            val thisDevice = it.value.any { d -> (d as DeliveryMobilePreference).registrationId() == pushUri }
            DeviceItem(it.key, checked, thisDevice)
        }
        // sortedWith is stable, so once this device is placed first the other rows keep their
        // first-seen order.
        return deviceList.sortedWith(DeviceComparator())
    }

    /**
     * Changes the current value in place without assigning a new one, so the flow emits nothing;
     * this clears a handled event without triggering a new emission.
     */
    fun clearDevicesUpdatedEvent() {
        viewState.value.devicesUpdatedEvent = null
    }

    fun clearToolbarUpdatedEvent() {
        viewState.value.toolbarUpdatedEvent = null
    }

    fun getViewStateFlow(): MutableStateFlow<ManageDevicesViewState> {
        return viewState
    }

    /**
     * Removes by name equality from the current edited list in place, with no emission; the
     * adapter sends its own row notifications.
     */
    fun removeEditedDevice(dev: DeviceItem) {
        viewState.value.editedDevices.remove(dev)
    }

    /**
     * Entering edit mode copies devices into a new mutable list, so removals leave devices
     * untouched. Leaving edit mode clears the list.
     */
    fun setEditing(isEditing: Boolean) {
        viewState.value = viewState.value.copy(
                editedDevices = if (isEditing) viewState.value.devices.toMutableList() else arrayListOf(),
                isEditing = isEditing,
                devicesUpdatedEvent = DevicesUpdatedEvent(),
                toolbarUpdatedEvent = FyiConstants()
        )
    }

    // puts this device first
    class DeviceComparator : Comparator<DeviceItem> {
        /**
         * Equal flags return 0, so only the this-device row changes position.
         */
        override fun compare(o1: DeviceItem, o2: DeviceItem): Int {
            return when {
                o1.thisDevice == o2.thisDevice -> 0
                o1.thisDevice -> -1
                else -> 1
            }
        }
    }
}
