/*
 * Shows industries in a selectable RecyclerView list, each row with a name and an icon chosen from
 * the industry's icon code. Selection and lookups go through SelectableAdapter, which finds items
 * with indexOfItem. Because Industry equality uses only the id, any Industry with the same id
 * matches. setIndustries replaces the whole list and redraws it, and selectIndustryByCode then
 * selects by id.
 */
package atws.impact.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.SelectableAdapter

/**
 * With selectionRequired one industry stays selected at all times.
 */
class IndustryAdapter(context: Context, selectionRequired: Boolean): SelectableAdapter<Any, RecyclerView.ViewHolder>(if (selectionRequired) 1 else 0, 1) {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private var industries = ArrayList<Industry>()

    override fun getItemCount() = industries.size

    override fun getItem(position: Int) = industries[position]

    /**
     * Two industries are equal when their ids match, whatever their name or icon. hashCode follows
     * the id so it stays consistent with equals.
     */
    class Industry constructor(val id: String, val name: String, val icon: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other is Industry) {
                return this.id == other.id
            }
            return false
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }

    override fun indexOfItem(item: Any?) = indexOfIndustry(item as Industry?)

    override fun getSelectedItem(): Industry? = super.getSelectedItem() as Industry?

    fun indexOfIndustry(industry: Industry?) = industries.indexOf(industry)

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): IndustryViewHolder {
        val view = inflater.inflate(R.layout.industry_recycler_view_item, parent, false)
        return IndustryViewHolder(view, this)
    }

    fun bindViewHolder(holder: IndustryViewHolder, position: Int) {
        super.prepareViewHolder(holder, position)
        holder.bind(getItem(position))
    }

    /**
     * Looks up its text and image views once at creation, so bind only sets their values.
     */
    class IndustryViewHolder(private val m_content: View, adapter: SelectableAdapter<*, *>) : SelectableAdapter.ItemViewHolder(m_content, adapter) {

        private val textView: TextView = m_content.findViewById<TextView>(R.id.text)
        private val imageView: ImageView = m_content.findViewById<ImageView>(R.id.image)

        fun bind(ind: Industry) {
            textView.text = ind.name
            imageView.setImageResource(getIconResource(ind.icon))
        }

        /**
         * Maps a server icon code to a bundled drawable. An unknown code gives 0, which names no
         * drawable.
         */
        @DrawableRes
        fun getIconResource(code: String): Int {
            return when (code) {
                "ind_Telecom" -> R.drawable.ic_ind_telecom
                "ind_Energy" -> R.drawable.ic_ind_energy
                "ind_Infrastructure" -> R.drawable.ic_ind_infrastructure
                "ind_Utilities" -> R.drawable.ic_ind_utilities
                "ind_ConsumerServices" -> R.drawable.ic_ind_consumerservices
                "ind_BasicMaterials" -> R.drawable.ic_ind_basicmaterials
                "ind_similar" -> R.drawable.ic_ind_similar
                "real_estate" -> R.drawable.ic_ind_real_estate
                "ind_Tech" -> R.drawable.ic_ind_tech
                "ind_ConsumerGoods" -> R.drawable.ic_ind_consumergoods
                "ind_Healthcare" -> R.drawable.ic_ind_healthcare
                "ind_ConsumerStaples" -> R.drawable.ic_ind_consumerstaples
                "ind_Industrials" -> R.drawable.ic_ind_industrials
                "ind_Financials" -> R.drawable.ic_ind_financials
                else -> 0
            }
        }
    }

    /**
     * Selects the first industry with this id. With a null or unknown code, the selection is left
     * unchanged.
     */
    fun selectIndustryByCode(code: String?) {
        for (industry in industries) {
            if (industry.id == code) {
                setSelectedItem(industry)
                break
            }
        }
    }

    /**
     * The given list becomes the adapter's list, and the whole view is redrawn.
     */
    fun setIndustries(industries: ArrayList<Industry>) {
        this.industries = industries
        notifyDataSetChanged()
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates IndustryViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as IndustryViewHolder, position)
    }
}
