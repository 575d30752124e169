/*
 * Shows or hides a button depending on whether a link is available. bind asks PermissionChecker to
 * load links of the descriptor's type and hands the result to a LinkVisibilityListener. The button
 * becomes visible, with its click listener, only when the loaded entries for that type hold a URL
 * matching the link id; otherwise, or when the link is unavailable, it is hidden.
 */
package links2

import android.view.View
import androidx.annotation.IdRes
import atws.shared.util.LinksUtils
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinksDescriptor
import permissions.PermissionChecker

abstract class LinkButtons {
    companion object {

        @JvmStatic
        fun bind(button: View, linkDescriptor: LinksDescriptor, listener: View.OnClickListener?) {
            // The type key is captured here so the listener can look up this type's entries in the
            // loaded map.
            val typeKey = linkDescriptor.linkType().value()
            val linkId = linkDescriptor.linkId()
            PermissionChecker.loadLinks(
                linkDescriptor.linkType(),
                LinkVisibilityListener(typeKey, linkId, button, listener)
            )
        }

        fun bindById(container: View, @IdRes id: Int, linkDescriptor: LinksDescriptor, listener: View.OnClickListener) {
            // requireViewById throws instead of returning null when the container has no view with
            // this id.
            bind(container.requireViewById<View>(id), linkDescriptor, listener)
        }

        class LinkVisibilityListener(
            private val typeKey: String,
            private val linkId: String,
            private val button: View,
            private val listener: View.OnClickListener?
        ) : LinkAvailabilityListener {

            override fun onUnavailable(link: String?) {
                button.visibility = View.GONE
            }

            override fun onLinksLoaded(linksMap: Map<String, List<LinkInfo>>) {
                // A missing type key, or no URL matching linkId, hides the button.
                val links = linksMap[typeKey]
                if (links != null && LinksUtils.anyUrlMatches(links, linkId)) {
                    button.visibility = View.VISIBLE
                    // A null listener leaves any click handler already on the button in place.
                    listener?.let {
                        button.setOnClickListener(it)
                    }
                } else {
                    button.visibility = View.GONE
                }
            }
        }
    }
}
