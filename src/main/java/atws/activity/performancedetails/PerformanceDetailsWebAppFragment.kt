/*
 * Hosts the performance details web app for one contract inside a bottom sheet container. create
 * stores the contract string and an optional height ratio in the arguments; onCreateFragment reads
 * the ratio, which then picks the layout, sizes the web view and is passed to the subscription as
 * a flag. The contract string from the arguments feeds the PerformanceDetailsSubscription2 built
 * in createSubscription.
 */
package atws.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.base.BaseFragmentLogic
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.FragmentState
import atws.shared.util.ScreenMetrics
import atws.shared.web.WebAppParams
import kotlin.math.roundToInt
import app.gardenor.PerformanceDetailsSubscription2
import melneno.WebAppType

class PerformanceDetailsWebAppFragment : RestWebAppFragment<PerformanceDetailsSubscription2>() {

    /**
     * A ratio of 0 means no fixed height; any positive value selects the scrolling layout and a
     * web view height of that fraction of the screen.
     */
    private var heightRatio = 0.0f

    override fun getLayoutResource(): Int {
        return if (heightRatio > 0.0f) R.layout.scrolling_web_driven_layout else R.layout.web_driven_layout_section
    }

    override fun onCreateFragment(savedInstanceState: Bundle?) {
        super.onCreateFragment(savedInstanceState)
        // A missing key, as when create gets a null ratio, reads as 0 and keeps the non-scrolling
        // layout.
        heightRatio = requireArguments().getFloat("HEIGHT_RATIO", 0.0f)
        retainInstance = true
    }

    override fun getWebAppType(): WebAppType {
        return WebAppType.IServer
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webAppView = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        if (heightRatio > 0.0f) {
            webAppView.findViewById<View>(R.id.tws_web_view)?.apply {
                val layoutParams = layoutParams
                // For example, a screen 2000 pixels high with ratio 0.8 gives a web view height of
                // 1600 pixels.
                layoutParams.height = (ScreenMetrics.getHeightPixels(activity) * heightRatio).roundToInt()
                this.layoutParams = layoutParams
            }
        }
        return webAppView
    }

    override fun getWebAppContainerType(): WebDrivenFragment.WebAppContainerType {
        return WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET
    }

    override fun createSubscription(key: SubscriptionKey, params: WebAppParams?): PerformanceDetailsSubscription2 {
        // Throws if the fragment was built without a CONIDEX argument, so instances need to come
        // from create.
        val contractIdEx = requireArguments().getString("CONIDEX")!!
        return PerformanceDetailsSubscription2(key, params, contractIdEx, heightRatio > 0.0f)
    }

    override fun createFragmentDelegate(): BaseFragmentLogic {
        val fragmentState: FragmentState = getFragmentState()
        return object : WebAppFragmentListener(this, fragmentState) {
            override fun shouldSaveState() = false
        }
    }

    override fun getScreenName() = "PerformanceDetailsWebAppFragment"

    companion object {
        @JvmStatic
        fun create(conidEx: String, heightRatio: Float?): PerformanceDetailsWebAppFragment {
            return PerformanceDetailsWebAppFragment().apply {
                val args = Bundle().apply {
                    putString("CONIDEX", conidEx)
                    heightRatio?.let { putFloat("HEIGHT_RATIO", it) }
                }
                arguments = args
            }
        }
    }
}
