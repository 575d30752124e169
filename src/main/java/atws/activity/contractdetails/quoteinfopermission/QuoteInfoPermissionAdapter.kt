/*
 * Shows a contract's quote info and permission list in a RecyclerView, with three kinds of row:
 * permission rows with an icon, a title, a description and an optional info button; a button row
 * that requests trading; and a plain text clarification row. Each item's itemType id is also its
 * view type. onCreateViewHolder picks the holder class from that id, and onBindViewHolder casts
 * the holder and item to the matching pair for the same type. The holders are inner classes, so
 * their click handlers can reach the shared listener, which receives every user action.
 */
package atws.activity.contractdetails.quoteinfopermission

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.logging.StringUtils
import atws.app.R
import atws.shared.sydalio.ColumnIconRegistry
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import resources.StringResources
import utils.inflateView

internal class QuoteInfoPermissionAdapter(private val listener: QuoteInfoPermissionListener) :
    ListAdapter<IQuoteInfoPermissionItem, QuoteInfoPermissionAdapter.BaseViewHolder>(
        QuoteInfoPermissionDiffCallback
    ) {

    /**
     * Receives all three kinds of row click, so the adapter does no navigation itself.
     */
    internal interface QuoteInfoPermissionListener {
        fun onEnableTrading()
        fun onQuoteInfoClick(quoteInfoId: String)
        fun onInfoIconClick(title: String?, content: String?)
    }

    /**
     * Inflates the given layout into the parent when constructed, so each subclass only names its
     * layout and looks up its child views once.
     */
    internal abstract inner class BaseViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflateView(layoutId))

    internal inner class QuoteInformationViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.quote_information_item) {

        private val quoteInfoImage: ImageView = itemView.findViewById(R.id.quote_info_image)
        private val quoteInfoTitle: TextView = itemView.findViewById(R.id.quote_info_title)
        private val quoteInfoDescription: LinkTextView = itemView.findViewById(R.id.quote_info_description)
        private val infoIcon: ImageView = itemView.findViewById(R.id.information_icon)

        /**
         * Holders are recycled, so the title, description, info icon, image and click state are
         * all reassigned on every bind instead of being kept from an earlier item.
         */
        fun bind(permissionItem: QuoteInfoPermissionItem) {
            itemView.run {

                val infoText = permissionItem.title?.toSpannable(context)
                quoteInfoTitle.apply {
                    text = infoText
                    setTextColor(BaseUIUtil.getThemeColor(context, permissionItem.titleColor))
                }

                val descriptionText = permissionItem.description?.toSpannable(context)
                quoteInfoDescription.apply {
                    text = descriptionText
                    // Hidden when the description or its text is null or empty, which also removes
                    // its space from the layout.
                    isVisible = StringUtils.isNotEmpty(permissionItem.description?.text)
                }
                bindInfoIcon(permissionItem)

                bindIcon(permissionItem)

                setOnClickListener { listener.onQuoteInfoClick(permissionItem.id) }
                // This must come after setOnClickListener, because that call marks the view
                // clickable; assigning it here lets non-clickable items ignore taps.
                isClickable = permissionItem.isClickable
            }
        }

        private fun bindInfoIcon(permissionItem: QuoteInfoPermissionItem) {
            val infoIconTitle = permissionItem.infoTitle
            val infoIconContent = permissionItem.infoContent
            // Shown when either the title or the content is non-empty, and a null counts as empty.
            infoIcon.isVisible = infoIconTitle?.isNotEmpty() == true || infoIconContent?.isNotEmpty() == true
            // Passes the values captured at bind time to the listener, and either of them may be
            // null.
            infoIcon.setOnClickListener { listener.onInfoIconClick(infoIconTitle, infoIconContent) }
        }

        private fun bindIcon(permissionItem: QuoteInfoPermissionItem) {
            itemView.run {
                val iconRes = permissionItem.iconRes
                // A local resource id takes priority, and iconUrl is only used when iconRes is
                // null.
                val icon = if (iconRes != null) {
                    AppCompatResources.getDrawable(context, iconRes)
                } else {
                    ColumnIconRegistry.getDrawable(context, permissionItem.iconUrl)
                }
                val statefulIcon = ColumnIconRegistry.getDrawable(context, permissionItem.statefulIconUrl)
                if (icon != null) {
                    val layeredDrawable = if (statefulIcon != null) {
                        // Layer 0 is a fresh mutated copy made from the icon's constant state, so
                        // this row does not share drawable state with other users of the same
                        // icon. This requires the icon to have a constant state.
                        LayerDrawable(arrayOf<Drawable>(icon.constantState!!.newDrawable().mutate(), statefulIcon))
                    } else {
                        LayerDrawable(arrayOf<Drawable>(icon.constantState!!.newDrawable().mutate()))
                    }
                    layeredDrawable.run {
                        // The base icon is sized to a nav_xl square, inset by component_gap on
                        // every side and centred.
                        setLayerSize(
                            0,
                            StringResources.getDimen(R.dimen.nav_xl),
                            StringResources.getDimen(R.dimen.nav_xl)
                        )
                        setLayerInset(
                            0,
                            StringResources.getDimen(R.dimen.component_gap),
                            StringResources.getDimen(R.dimen.component_gap),
                            StringResources.getDimen(R.dimen.component_gap),
                            StringResources.getDimen(R.dimen.component_gap)
                        )
                        setLayerGravity(0, Gravity.CENTER)
                        // When there is an overlay, it is a smaller nav_m square pinned to the
                        // top-end corner above the base icon.
                        statefulIcon?.let {
                            setLayerSize(
                                1,
                                StringResources.getDimen(R.dimen.nav_m),
                                StringResources.getDimen(R.dimen.nav_m)
                            )
                            setLayerGravity(1, Gravity.TOP or Gravity.END)
                        }
                    }
                    quoteInfoImage.setImageDrawable(layeredDrawable)
                }
                // INVISIBLE keeps the image's space in the layout. A drawable from an earlier bind
                // stays set but is not shown.
                quoteInfoImage.visibility = if (icon == null) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    internal inner class EnableTradingViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.enable_trading_button_view_holder) {

        /**
         * The button needs no data from the item, so its click handler is set once here and this
         * holder has no bind method.
         */
        init {
            itemView.findViewById<Button>(R.id.btnEnableTrading).setOnClickListener { listener.onEnableTrading() }
        }
    }

    internal inner class ContractClarificationViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.contract_clarification_view_holder) {

        private val textView: TextView = itemView.findViewById(R.id.tvContent)

        fun bind(contractClarificationItem: ContractClarificationItem) {
            textView.text = contractClarificationItem.content
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when {
            // Type ids that match none of the cases fall back to the permission row holder.
            viewType == IQuoteInfoPermissionItem.ItemType.QUOTE_INFO_PERMISSION.id -> QuoteInformationViewHolder(parent)
            viewType == IQuoteInfoPermissionItem.ItemType.REQUEST_TRADING_PERMISSIONS_BUTTON.id -> EnableTradingViewHolder(
                parent
            )
            viewType == IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION.id -> ContractClarificationViewHolder(
                parent
            )
            else -> QuoteInformationViewHolder(parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).itemType.id
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = getItem(position)
        // Enable-trading rows and any other type receive no binding here.
        when (item.itemType) {
            IQuoteInfoPermissionItem.ItemType.QUOTE_INFO_PERMISSION -> {
                (holder as QuoteInformationViewHolder).bind(item as QuoteInfoPermissionItem)
            }
            IQuoteInfoPermissionItem.ItemType.CONTRACT_CLARIFICATION -> {
                (holder as ContractClarificationViewHolder).bind(item as ContractClarificationItem)
            }
            else -> {
                // do nothing
            }
        }
    }

}
