/*
 * Embeds the feedback web app, using single sign-on REST type, inside FeedbackBottomSheet. It
 * builds a FeedbackWebAppSubscription from the WebAppParams that the sheet supplies. It asks to be
 * retained across configuration changes. It closes its parent sheet when the web app asks to
 * close.
 */
package atws.activity.feedback

import android.os.Bundle
import atws.activity.base.BaseFragmentLogic
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.MobileTool
import atws.shared.web.WebAppParams
import feedback.FeedbackWebAppSubscription
import melneno.WebAppType

internal class FeedbackWebAppFragment : RestWebAppFragment<FeedbackWebAppSubscription>(),
    WebDrivenFragment.WebDrivenFragmentListener {

    override fun getWebAppType(): WebAppType = WebAppType.RestApi_SSO

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        initData: WebAppParams?
    ): FeedbackWebAppSubscription {
        // The sheet always supplies these params, so null means the fragment was created some
        // other way; fail immediately.
        return FeedbackWebAppSubscription(
            key,
            initData ?: throw IllegalArgumentException("initData is null")
        )
    }

    override fun createCallbacks(): BaseFragmentLogic {
        val model = model2
        return object : WebAppFragmentListener(this, model) {
            /**
             * Marks the web app as embedded in another container rather than shown as a standalone
             * screen.
             */
            override fun isEmbedded(): Boolean = true
        }
    }

    override fun getScreenName(): String = "FeedbackWebAppFragment"

    override fun onFragmentCreate(savedInstanceState: Bundle?) {
        super.onFragmentCreate(savedInstanceState)
        setRetainInstance(true)
    }

    override fun closeParentSheet() {
        // parentFragment may be null or some other type; both fall through the type check and are
        // only logged.
        parentFragment.let { sheet ->
            if (sheet is FeedbackBottomSheet) {
                sheet.dismissSheet()
            } else {
                log.err("CES webapp fragment's parent fragment is not available.")
            }
        }
    }

    override fun createProcessor2(): Gen2BaseWebAppProcessor {
        // Capabilities advertised to the web app: log upload is always on.
        val attributes = hashMapOf<String, Any>()

        attributes["supportsUploadLogs"] = true

        // If the feedback tool has no feature-flag id, the flag is simply left out of the map.
        MobileTool.FEEDBACK.featureFlagId()?.let {
            attributes[it] = MobileTool.FEEDBACK.isSupported()
        }

        return Gen2BaseWebAppProcessor.createWithParams(this, attributes, null)
    }

    companion object
}
