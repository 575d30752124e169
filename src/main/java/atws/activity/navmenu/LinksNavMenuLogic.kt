/*
 * Keeps the links loaded for the navigation menu; setLinks stores them and asks the callback, if
 * any, to refresh.
 */
package atws.activity.navmenu

import atws.shared.activity.links.BaseLinksLogic
import links.LinkInfo

open class LinksNavMenuLogic : BaseLinksLogic() {

    private var items: List<LinkInfo>? = null
    internal val linkItems = ArrayList<Any>()

    open fun isVisible() = true

    override fun isLinksEnabled() = false

    override fun showMessage(msgId: Int) {}

    open fun getItemCount() = items?.size ?: 0

    open fun getItem(i: Int) = items?.get(i)

    fun getLinkItems(): MutableList<Any> {
        return linkItems
    }

    override fun setLinks(links: MutableList<LinkInfo>) {
        items = links
        callback?.refreshLinks()
    }

    /**
     * Loading is skipped once a non-empty list has been stored; before then getItem returns null
     * and the count is zero.
     */
    override fun isSkipLoad() = (items?.isNotEmpty() == true) || super.isSkipLoad()
}
