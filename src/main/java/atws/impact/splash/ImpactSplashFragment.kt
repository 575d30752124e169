/*
 * Builds the splash content, choosing the layout by app type. Global Trader gets its own layout,
 * and its logos depend on whether a splash drawable resolves and on paper mode. Every other app
 * type just gets the impact splash layout.
 */
package atws.impact.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import atws.app.R
import atws.app.TwsApp
import control.AppType
import control.Control

/**
 * Splash screen content. Global Trader uses its own layout, where the logos are hidden
 * when a splash image is available.
 */
class ImpactSplashFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (AppType.globalTrader()) {
            val view = inflater.inflate(R.layout.global_trader_splash_fragment, parent, false)
            try {
                // If the splash drawable resolves, both logos are hidden and the view returns
                // early. A null drawable or any exception falls through to the paper-mode logic
                // below.
                ContextCompat.getDrawable(TwsApp.getInstance(), R.drawable.gt_splashscreen)?.let {
                    view.findViewById<View>(R.id.logo).visibility = View.GONE
                    view.findViewById<View>(R.id.wl_logo).visibility = View.GONE
                    return view
                }
            } catch (e: Exception) {
                // do nothing
            }
            // Exactly one logo stays visible: logo in live mode and wl_logo in paper mode.
            view.findViewById<View>(R.id.logo).visibility = if (!Control.isPaperMode()) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.wl_logo).visibility = if (!Control.isPaperMode()) View.GONE else View.VISIBLE
            return view
        }
        return inflater.inflate(R.layout.impact_splash_fragment, parent, false)
    }
}
