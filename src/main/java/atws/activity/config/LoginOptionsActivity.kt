/*
 * Hosts the login options screen, choosing the white-label fragment when that mode is enabled. Its
 * companion offers static helpers used from other screens: one shows a logo only in paper mode,
 * the other turns a view into a hidden entry point that opens this activity after repeated taps
 * counted by ThresholdCounter.
 */
package atws.activity.config

import android.content.Intent
import android.view.View

import atws.app.R
import atws.shared.app.AppPlatformInfo

import app.settings.BaseNavActivity

import control.Control

import utils.CommonUtils2
import utils.ThresholdCounter

class LoginOptionsActivity : BaseNavActivity() {

    companion object BackdoorClickHelper {

        @JvmStatic
        fun addBackdoorClickListener(view: View?) {
            attachBackdoorListener(view)
        }

        /** The white-label logo shows in paper mode only. */
        @JvmStatic
        fun applyWlLogo(logo: View?) {
            logo?.visibility = if (Control.isPaperMode()) View.VISIBLE else View.GONE
        }

        private fun attachBackdoorListener(view: View?) {
            view?.setOnClickListener(BackdoorClickListener(view))
        }

        class BackdoorClickListener(view: View) : View.OnClickListener {
            /**
             * ThresholdCounter receives 5, the action that opens LoginOptionsActivity, and 2000L;
             * each click only records a hit, and the counter decides when to run the action.
             */
            val tapCounter = ThresholdCounter(
                5,
                { startLoginOptions(view) },
                2000L
            )

            override fun onClick(v: View) {
                tapCounter.recordHit()
                CommonUtils2.logInfo("header right icon click. m_count=${tapCounter.count}")
            }

            companion object {
                private fun startLoginOptions(view: View) {
                    val start = Intent(view.context, LoginOptionsActivity::class.java)
                    view.context.startActivity(start)
                }
            }
        }
    }

    /**
     * LoginOptionsFragment must extend ProdLoginOptionsFragment to fit the declared return type.
     */
    override fun createMainFragment(): ProdLoginOptionsFragment = if (AppPlatformInfo.isWhiteLabelEnabled()) {
        LoginOptionsFragment()
    } else {
        ProdLoginOptionsFragment()
    }

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_nofyi_back

    override fun getSubscriptionName(): String = "LoginOptionsActivity"

    override fun isImpactApp(): Boolean = false

    override fun isSplitLayoutEnabled(): Boolean = false
}
