/*
 * Requests each item's logo only once per item and theme, and records which item ids wait on each
 * logo name. When the manager reports a downloaded file, the listener receives the ids waiting on
 * that name. The first request is made by name; if it has not produced a bitmap after 100 ms, a
 * second request goes out by conid.
 */
package atws.shared.logos

import android.graphics.Bitmap
import atws.shared.app.BaseTwsPlatform
import atws.shared.logos.CompanyLogoManager.CompanyLogoType
import app.contracts.SecurityType
import ixrivik.BaseRemoteFileDownloader
import utils.addToSet

class CompanyLogoRequester(private val listener: LogoListener) {
    private val requestedKeys = mutableMapOf<String, Boolean>()
    private val pendingByName = mutableMapOf<String, MutableSet<String>>()
    /**
     * Receives the downloaded file's name; the URL argument is not used.
     */
    private val callback = BaseRemoteFileDownloader.DownloadListener2 { name, _ -> notifyLogoChanged(name) }

    init {
        CompanyLogoManager.getInstance().addListener(callback)
    }

    companion object {
        val defaultLogoType = CompanyLogoType.MARK_SMALL
    }

    fun notifyLogoChanged(name: String) {
        // The incoming name is encoded before lookup, and a name with no waiting items is ignored.
        pendingByName[CompanyLogoManager.encodeName(name)]?.let { ownerIds ->
            listener.onItemsChanged(ownerIds.toList())
        }
    }

    fun requestLogo(
        itemId: String,
        companyId: Int,
        type: SecurityType?,
        logoTheme: String
    ) {
        // For example, item "7" with theme "dark" gives the key "7dark"; repeat calls with that
        // key do nothing.
        val key = itemId + logoTheme
        if (!requestedKeys.containsKey(key)) {
            requestedKeys[key] = true
            CompanyLogoManager.getInstance().getLogoUrl(companyId, defaultLogoType, logoTheme)?.let { name ->
                pendingByName.addToSet(name, itemId)
            }

            var bitmap: Bitmap? = null
            // bitmap is set only if this callback runs before the delayed check below.
            CompanyLogoManager.getInstance().requestLogoByName(
                companyId,
                defaultLogoType,
                "CompanyLogoRequesterViewModelLogic"
            ) { loaded -> bitmap = loaded }

            BaseTwsPlatform.postDelayed({
                // The elvis is used only for its side effect: the conid request is made only when
                // no bitmap has been captured.
                bitmap ?: CompanyLogoManager.getInstance().requestLogoForConid(
                    companyId,
                    defaultLogoType,
                    logoTheme
                )
            }, 100L)
        }
    }

    interface LogoListener {
        fun onItemsChanged(itemIds: List<String>)
    }
}
