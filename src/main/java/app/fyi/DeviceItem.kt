/*
 * One device row with a name, a switch state and a this-device flag. Equality and hashing use only
 * the name, so list lookups and removals match by name.
 */
package app.fyi

class DeviceItem(
        val deviceName: String,
        var checked: Boolean,
        val thisDevice: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DeviceItem
        return deviceName == other.deviceName
    }

    override fun hashCode(): Int {
        return deviceName.hashCode()
    }
}
