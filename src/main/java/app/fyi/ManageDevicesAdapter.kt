/*
 * Shows devices in a RecyclerView as a header row, one row per device and, outside edit mode, a
 * footer with an FYI help link. setDevices replaces the list and the mode, then redraws every row.
 * Adapter positions are shifted by one because of the header. Device rows pass switch changes and
 * remove clicks to ManageDevicesSubscription, which holds the delivery preferences and the edited
 * list.
 */
package app.fyi

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import control.AppType
import localization.localizedString
import localization.localizedStringWithTag
import utils.inflateView

class ManageDevicesAdapter(private val subscription: ManageDevicesSubscription) : RecyclerView.Adapter<ManageDevicesAdapter.DeviceViewHolder>() {
    private var devices = emptyList<DeviceItem>()
    /**
     * Controls the header title, whether rows show remove buttons or switches, and whether the
     * footer row exists.
     */
    private var isEditing = false

    fun setDevices(devices: List<DeviceItem>, isEditing: Boolean) {
        this.devices = devices
        this.isEditing = isEditing
        notifyDataSetChanged()
    }

    /**
     * Example: three devices give 5 rows outside edit mode (header, 3 devices, footer) and 4 rows
     * while editing.
     */
    override fun getItemCount(): Int {
        val headerCount = 1
        val footerCount = if (isEditing) 0 else 1
        return headerCount + footerCount + devices.size
    }


    /**
     * With three devices, 0 is the header, 1 to 3 are devices and 4 is the footer. Position 4 only
     * exists when not editing, because getItemCount drops the footer then.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> VIEW_TYPE_HEADER
            position > devices.size -> VIEW_TYPE_FYI
            else -> VIEW_TYPE_DEVICE
        }
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        VIEW_TYPE_HEADER -> HeaderHolder(parent.inflateView(R.layout.manage_devices_header_list_item))
        VIEW_TYPE_FYI -> FyiHolder(parent.inflateView(R.layout.manage_devices_fyi_list_item))
        else -> DeviceHolder(parent.inflateView(R.layout.manage_devices_list_item))
    }

    /**
     * Inner class, so it reads the adapter's isEditing and devices and calls back into the
     * subscription.
     */
    private inner class DeviceHolder(itemView: View) : DeviceViewHolder(itemView) {
        private val removeButton: ImageView = itemView.findViewById(R.id.ivRemove)
        private val nameView: TextView = itemView.findViewById(R.id.tvName)
        private val thisDeviceView: View = itemView.findViewById(R.id.tvThisDevice)
        private val switchView: SwitchCompat = itemView.findViewById(R.id.switchUpdate)
        private val redTint = BaseUIUtil.getThemeColorStateList(itemView.context, R.attr.fg_red_100)

        init {
            // The remove icon depends on the app type and is set once per holder; only the
            // non-impact icon gets the red tint.
            when {
                AppType.impact() -> {
                    removeButton.setImageResource(R.drawable.ic_delete_circled)
                }
                else -> {
                    removeButton.setImageResource(R.drawable.circle_outlined_minus)
                    removeButton.imageTintList = redTint
                }
            }
        }

        fun bind(dev: DeviceItem) {
            // The listener is reassigned on each bind so that a recycled holder acts on the device
            // it currently shows.
            removeButton.visibility = if (isEditing) View.VISIBLE else View.GONE
            removeButton.setOnClickListener {
                // The index is read before the removal and shifted by one for the header to give
                // the adapter position.
                val curIndex = devices.indexOf(dev)
                subscription.removeEditedDevice(dev)
                val index = curIndex + 1
                this@ManageDevicesAdapter.notifyItemRemoved(index)
                this@ManageDevicesAdapter.notifyItemRangeChanged(index, itemCount)
            }

            nameView.text = dev.deviceName
            thisDeviceView.visibility = if (dev.thisDevice) View.VISIBLE else View.GONE

            // While editing, the remove button takes the place of the switch.
            switchView.visibility = when {
                isEditing -> View.GONE
                else -> View.VISIBLE
            }
            // The old listener is cleared first so that setting isChecked on a recycled row does
            // not send the previous device's change to updateDevice.
            switchView.setOnCheckedChangeListener(null)
            switchView.isChecked = dev.checked

            // The item's checked flag is changed in place before the subscription sends that
            // device's preferences.
            switchView.setOnCheckedChangeListener { _, checked ->
                dev.checked = checked
                subscription.updateDevice(dev)
            }
        }
    }

    /**
     * Footer row. Its text and link are set once in init, so bindItem does nothing for it.
     */
    private class FyiHolder(itemView: View) : DeviceViewHolder(itemView) {
        init {
            itemView.findViewById<LinkTextView>(R.id.text).apply {
                text = Html.fromHtml(
                        R.string.MANAGE_DEVICES_FYI_1.localizedStringWithTag("\${mobileTws}"),
                        Html.FROM_HTML_MODE_LEGACY
                )
                removeLinkUnderlines()
                // Registers onFyiLinkClick as the link's pre-click action, which opens the
                // push-notification FAQ.
                setPreClickAction(Runnable { onFyiLinkClick() }, true)
            }
        }

        private fun onFyiLinkClick() {
            LinksUtils2.openFaqForTag("MOBILE_TRADE_PUSH_NOTIFICATIONS", R.string.MANAGE_DEVICES.localizedString())
        }
    }

    private inner class HeaderHolder(itemView: View) : DeviceViewHolder(itemView) {
        init {
            updateTitle()
        }

        /**
         * Called from init and again from bindItem, so a rebind after setDevices updates the title
         * when the mode changes. The header layout's root view must be a TextView for this cast.
         */
        fun updateTitle() {
            (itemView as TextView).text = when {
                isEditing -> R.string.YOUR_DEVICES.localizedString()
                else -> R.string.SEND_NOTIFICATIONS_TO.localizedString()
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_DEVICE = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_FYI = 2
    }

    abstract class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Device positions start at 1, so position - 1 indexes devices. Footer holders fall through
     * and are not bound.
     */
    fun bindItem(holder: DeviceViewHolder, position: Int) {
        when (holder) {
            is DeviceHolder -> holder.bind(devices[position - 1])
            is HeaderHolder -> holder.updateTitle()
        }
    }

}
