/*
 * Binds popup items to RecyclerView rows and turns a row tap into an item id for the caller
 * followed by a dismiss request. The item type id doubles as the view type, so onCreateViewHolder
 * picks the holder class and onBindViewHolder casts holder and item to the matching pair. Both
 * holders inflate the same row layout: the iconless one hides the icon and reflects selection, the
 * general one shows icon, tints and an optional feature intro.
 */
package utils.popup

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.ViewIds
import app.view.PopupItemDiffCallback
import atws.shared.app.BaseClient
import atws.shared.util.BaseUIUtil
import utils.inflateView
import utils.popup.IPopupListItem.ItemType

class PopupListAdapter(
    private val listener: ItemSelectionListener,
    private val popupListener: DismissListener,
) : ListAdapter<IPopupListItem, PopupListAdapter.PopupItemViewHolder>(PopupItemDiffCallback) {

    /**
     * The casts rely on getItemViewType and this method reading the same type for a position; a
     * mismatched pair would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: PopupItemViewHolder, position: Int) {
        val item = getItem(position)
        when (item.getItemType()) {
            ItemType.GENERAL -> (holder as GeneralViewHolder).bind(item as GeneralPopupListItem)
            ItemType.ICONLESS -> (holder as IconlessViewHolder).bind(item as IconlessPopupListItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopupItemViewHolder = when (viewType) {
        ItemType.GENERAL.id -> GeneralViewHolder(parent)
        ItemType.ICONLESS.id -> IconlessViewHolder(parent)
        else -> GeneralViewHolder(parent) // GENERAL assumed as default if no other matches
    }

    override fun getItemViewType(position: Int): Int = getItem(position).getItemType().id

    abstract inner class PopupItemViewHolder(
        parent: ViewGroup,
        layoutId: Int
    ) : RecyclerView.ViewHolder(parent.inflateView(layoutId))

    inner class GeneralViewHolder(
        parent: ViewGroup
    ) : PopupItemViewHolder(parent, LayoutIds.popupListItem) {
        val titleView: TextView = itemView.requireViewById(ViewIds.popupItemTitle)
        val iconView: ImageView = itemView.requireViewById(ViewIds.popupItemIcon)
        val introView: TextView = itemView.requireViewById(ViewIds.popupItemFeatureIntro)

        init {
            itemView.setOnClickListener {
                // The holder has no position while being removed or before its update is laid out,
                // so taps then are ignored.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    // Order matters: the caller is notified first, then the hint is marked shown,
                    // then DismissListener closes the popup and ListPopup drops this adapter.
                    val item = getItem(pos)
                    listener.onItemSelected(item.id)
                    (item as GeneralPopupListItem).params.featureIntro?.let { feature ->
                        BaseClient.getInstance().getFeatureHints().markShown(feature)
                    }
                    popupListener.dismiss()
                }
            }
        }

        fun bind(item: GeneralPopupListItem) {
            titleView.text = item.params.label
            titleView.setTextColor(
                BaseUIUtil.getThemeColorForView(
                    titleView,
                    item.params.labelTintColorAttr
                )
            )
            iconView.setImageDrawable(AppCompatResources.getDrawable(itemView.context, item.params.iconResId))
            // Assigning null when there is no tint attribute clears any tint left from an earlier
            // bind of this recycled holder.
            iconView.imageTintList = item.params.iconTintColorAttr?.let { tintAttr ->
                BaseUIUtil.getThemeColorStateList(iconView.context, tintAttr)
            }
            // Visible only when featureIntro is set and the hints still report it; a click on this
            // row calls markShown for the same key.
            introView.visibility = if (item.params.featureIntro?.let { BaseClient.getInstance().getFeatureHints().shouldShow(it) } == true) View.VISIBLE else View.GONE
        }
    }

    inner class IconlessViewHolder(
        parent: ViewGroup
    ) : PopupItemViewHolder(parent, LayoutIds.popupListItem) {

        val titleView: TextView = itemView.requireViewById(ViewIds.popupItemTitle)
        val iconView: ImageView = itemView.requireViewById(ViewIds.popupItemIcon)

        init {
            // Hidden once at creation because bind never touches the icon.
            iconView.visibility = View.GONE
            itemView.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val item = getItem(pos)
                    listener.onItemSelected(item.id)
                    popupListener.dismiss()
                }
            }
        }

        fun bind(item: IconlessPopupListItem) {
            titleView.text = item.label
            // Assigned on every bind, so a recycled holder never keeps the previous row's selected
            // state.
            itemView.isSelected = item.isSelected
        }
    }

    /**
     * Receives the id of the tapped item.
     */
    fun interface ItemSelectionListener {
        fun onItemSelected(itemId: String)
    }

    /**
     * Invoked after each handled tap so the owner can close the popup.
     */
    fun interface DismissListener {
        fun dismiss()
    }
}
