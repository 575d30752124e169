package permissions

import control.LinksCache
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import uar.UserAccessRight

/**
 * Answers what the logged-in user may do with his accounts. The server tells it through the links
 * of the session: a link that the user may not use is flagged NOT_ALLOWED, so a right is granted
 * when the links that need it are present and allowed.
 */
object PermissionChecker {

    /** The kind of link whose availability stands for each access right. */
    private val RIGHT_LINKS: Map<UserAccessRight, LinkType> = mapOf(
        UserAccessRight.TRADE_CONFIRMATIONS to LinkType.STATEMENTS_AND_TAX,
        UserAccessRight.FINANCIAL_HISTORY to LinkType.STATEMENTS_AND_TAX,
        UserAccessRight.ACTIVITY_STATEMENTS to LinkType.STATEMENTS_AND_TAX,
        UserAccessRight.TAX_FORMS to LinkType.STATEMENTS_AND_TAX,
        UserAccessRight.FINANCIAL_OUTBOUND to LinkType.WITHDRAW,
        UserAccessRight.FINANCIAL_INBOUND to LinkType.DEPOSIT,
        UserAccessRight.POSITION_TRANSFERS to LinkType.TRANSFERS,
        UserAccessRight.INTERNAL_FUNDS to LinkType.TRANSFER_PAY,
        UserAccessRight.PORTFOLIOANALYST to LinkType.PORTFOLIO,
        UserAccessRight.DATA_PERM to LinkType.RESEARCH,
        UserAccessRight.TRADE_PERM to LinkType.TRADE,
    )

    @JvmStatic
    val instance: PermissionChecker
        get() = this

    /**
     * Whether the user may trade (and so get help on the account choice of an order).
     */
    val isAllowed: Boolean
        get() = hasRight(UserAccessRight.TRADE_PERM)

    /**
     * The cached links of a kind (null when not loaded yet).
     */
    @JvmStatic
    fun getLinksOfType(linkType: LinkType): List<LinkInfo>? {
        @Suppress("UNCHECKED_CAST")
        return LinksCache.getInstance().getLinks()[linkType.key()] as List<LinkInfo>?
    }

    @JvmStatic
    fun hasRight(right: UserAccessRight): Boolean {
        val linkType = RIGHT_LINKS[right] ?: if (UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS.contains(right)) LinkType.ACCOUNT_MANAGEMENT else null
        val links = linkType?.let { getLinksOfType(it) } ?: return false
        return links.any { it.isAllowed() }
    }

    @JvmStatic
    fun hasAccessRight(right: UserAccessRight): Boolean = hasRight(right)

    @JvmStatic
    fun hasPermission(right: UserAccessRight): Boolean = hasRight(right)

    /**
     * All account settings are open to the user when each account management right is granted.
     */
    @JvmStatic
    fun canViewAllAccountSettings(): Boolean = UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS.all { hasRight(it) }

    /**
     * Loads the links of a kind (from the cache when there) and hands them to the listener with the
     * links that the user may not use left out.
     */
    @JvmStatic
    fun requestLinks(linkType: LinkType, listener: LinkAvailabilityListener) {
        LinksCache.getInstance().requestLinks(linkType, AllowedLinksFilter(listener))
    }

    @JvmStatic
    fun loadLinks(linkType: LinkType, listener: LinkAvailabilityListener) = requestLinks(linkType, listener)

    @JvmStatic
    fun checkLinks(linkType: LinkType, listener: LinkAvailabilityListener) = requestLinks(linkType, listener)

    @JvmStatic
    fun checkLink(linkType: LinkType, listener: LinkAvailabilityListener) = requestLinks(linkType, listener)

    private class AllowedLinksFilter(private val target: LinkAvailabilityListener) : LinkAvailabilityListener {
        override fun onLinks(links: Map<String, List<LinkInfo>>) {
            target.onLinks(links.mapValues { (_, infos) -> infos.filter { it.isAllowed() } })
        }

        override fun onError(error: String?) {
            target.onError(error)
        }
    }
}
