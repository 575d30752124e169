package permissions

import android.content.Context
import atws.shared.persistent.UserPersistentStorage
import atws.shared.web.ImpactRemoteAPI
import control.LinksCache
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import org.json.JSONObject
import uar.UserAccessRight
import utils.CommonUtils2
import utils.StringCallback

/**
 * Answers what the logged-in user may do with his accounts. After the login the server is asked
 * which of the access rights (UserAccessRight, one rightCode parameter each) the user holds; its
 * answer, an object of each right's key and whether it is granted, is kept in the user's storage.
 */
object PermissionChecker {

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
        val data = UserPersistentStorage.getInstance()?.userAccessRightsData ?: return false
        return JSONObject(data).optBoolean(right.key())
    }

    /** Asks the server for the user's access rights and keeps its answer in the user's storage. */
    @JvmStatic
    fun requestRights(context: Context) {
        ImpactRemoteAPI.requestService(context, UserAccessRight.addUARCodesAsParamsToURL("tws.proxy/uar"), null, "GET", null, null,
            ImpactRemoteAPI.JsonObjectCallback(object : StringCallback {
                override fun onResult(result: Any?) {
                    UserPersistentStorage.getInstance()?.userAccessRightsData = result.toString()
                }

                override fun onError2(errorCode: String?) {
                    CommonUtils2.logError("PermissionChecker.requestRights: $errorCode")
                }
            }))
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
