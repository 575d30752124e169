/*
 * Shows the friend referral content with four share actions and no disclaimer. newInstance packs
 * the referral link together with the layouts, image, title and details text into the arguments
 * built by FriendReferralFragment.newArguments.
 */
package atws.impact.friendreferral

import android.view.View
import android.widget.TextView
import atws.activity.rating.FriendReferralFragment
import atws.app.R
import resources.AndroidResources

class ImpactFriendReferralFragment : FriendReferralFragment() {

    override fun getSubscriptionName(): String = "ImpactFriendReferralFragment"

    override fun setupShareActions(contentView: View, referralLink: Int, isLinkEnabled: Boolean) {
        // Share actions are identified by flags: 1 SMS, 2 e-mail, 4 URL, 8 share
        bindShareButton(contentView, R.id.smsImageButton, R.id.smsButton, 1, referralLink, isLinkEnabled)
        // Each call pairs an image button and a text button with one action flag, and every pair
        // gets the same referral link and enabled state.
        bindShareButton(contentView, R.id.emailImageButton, R.id.emailButton, 2, referralLink, isLinkEnabled)
        bindShareButton(contentView, R.id.urlImageButton, R.id.urlButton, 4, referralLink, isLinkEnabled)
        bindShareButton(contentView, R.id.shareImageButton, R.id.shareButton, 8, referralLink, isLinkEnabled)
    }

    override fun setDisclaimer(disclaimerTV: TextView) {
        // GONE, unlike INVISIBLE, removes the disclaimer from layout so it takes no space.
        disclaimerTV.visibility = View.GONE
    }

    companion object {
        fun newInstance(referralLink: Int): ImpactFriendReferralFragment {
            val fragment = ImpactFriendReferralFragment()

            // The title goes in as a resource id, but the details text is resolved through
            // AndroidResources here and stored as a string.
            fragment.arguments = FriendReferralFragment.newArguments(
                referralLink,
                R.layout.friend_referral_description,
                R.layout.friend_referral_actions,
                R.drawable.impact_friend_referral,
                R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE,
                AndroidResources.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_DETAILS),
                true
            )

            return fragment
        }
    }
}
