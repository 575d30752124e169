/*
 * Screen state that the subscription replaces by copying. visibleDevices returns the edited list
 * while editing and the loaded devices otherwise.
 */
package app.fyi

data class ManageDevicesViewState(
        val devices: List<DeviceItem>,
        val editedDevices: MutableList<DeviceItem>,
        val isEditing: Boolean,
        var devicesUpdatedEvent: DevicesUpdatedEvent?,
        var toolbarUpdatedEvent: FyiConstants?
) {
    val visibleDevices: List<DeviceItem>
        get() = when {
            isEditing -> editedDevices
            else -> devices
        }
}
