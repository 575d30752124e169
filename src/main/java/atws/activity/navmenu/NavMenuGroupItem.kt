package atws.activity.navmenu

/**
 * Secondary and tertiary lists start empty, and the getters expose the backing lists as read-only
 * views.
 */
open class NavMenuGroupItem(private val type: NavMenuItem.Type, internal val data: NavMenuItem2?) : NavMenuItem {
    private val children: ArrayList<NavMenuItem> = ArrayList<NavMenuItem>()

    internal val secondaryItems: ArrayList<NavMenuItem2> = ArrayList<NavMenuItem2>()

    internal val tertiaryItems: ArrayList<NavMenuItem2> = ArrayList<NavMenuItem2>()

    /**
     * Counts primary children only; secondary and tertiary items are not included.
     */
    override fun getChildCount(): Int = children.size

    override fun getChildren(): List<NavMenuItem> = children

    /** The children as the menu builder fills them: the list itself, open to adding. */
    fun getChildItems(): MutableList<NavMenuItem> = children

    override fun getType(): NavMenuItem.Type = type

    fun getSecondaryItems(): List<NavMenuItem2> = secondaryItems

    /** The secondary items as the top-actions row fills them: the list itself, open to adding. */
    fun getActionItems(): MutableList<NavMenuItem2> = secondaryItems

    open fun getTertiaryItems(): List<NavMenuItem2> = tertiaryItems

    /** The tertiary items, which an EXPANDED group lists, open to adding. */
    fun getExpandedItems(): MutableList<NavMenuItem2> = tertiaryItems

    open fun getData(): NavMenuItem2? = data
}
