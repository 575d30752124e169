/*
 * Hosts the friend referral screen with a back-only header, no split layout and no maximum width,
 * and supplies an ImpactFriendReferralFragment for the referral link the base activity passes in.
 * createIntent is the entry point: it builds the launching intent and attaches the share subject
 * and content string resources through FriendReferralActivity.putShareExtras.
 */
package atws.impact.friendreferral

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import atws.activity.rating.FriendReferralActivity
import atws.app.R

class ImpactFriendReferralActivity : FriendReferralActivity() {

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_notitle_nofyi_back
    override fun isSplitLayoutEnabled(): Boolean = false
    override fun getSubscriptionName(): String = "ImpactFriendReferralActivity"

    /**
     * Forwards the referral link unchanged to the fragment factory, which stores it in the
     * fragment's arguments.
     */
    override fun newFragment(referralLink: Int): ImpactFriendReferralFragment {
        return ImpactFriendReferralFragment.newInstance(referralLink = referralLink)
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)

        // Because of the safe calls, no listener is set when the toolbar or its navigation view is
        // null.
        toolbar?.navigationView?.setOnClickListener(::onBackClicked)
    }

    override fun isMaxWidthDisabled(): Boolean = true


    private fun onBackClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        onBackPressed()
    }


    companion object {

        @JvmStatic
        fun createIntent(packageContext: Context): Intent {
            val intent = Intent(packageContext, ImpactFriendReferralActivity::class.java)
            FriendReferralActivity.putShareExtras(
                intent,
                false,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                false
            )
            return intent
        }
    }
}
