/*
 * Shows a bottom sheet advertising options trading permissions. Its single button opens the
 * enable-trade flow for the option security type, dismisses the sheet and reports the tap to
 * analytics.
 */
package atws.impact.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import atws.activity.contractdetails.TradingPermissionUtils
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.contracts.SecurityType
import app.telemetry.AnalyticsReporter

class OptionsTradingPermissionAdBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun getScreenName() = "OptionsTradingPermissionAdBottomSheetDialogFragment"

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_options_trading_permission_bottom_dialog_fragment, container, false).apply {
            findViewById<Button>(R.id.request_permission).apply {
                setOnClickListener {
                    // The map names the option security type; dismissal and the analytics report
                    // run only after openEnableTrade returns.
                    TradingPermissionUtils.openEnableTrade(this@OptionsTradingPermissionAdBottomSheetDialogFragment.activity, mutableMapOf("sectype" to SecurityType.OPTION.code)).also {
                        dismiss()
                        AnalyticsReporter.reportTradingPermissionTapped()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Factory without arguments; the fragment needs no setup before it is shown.
         */
        fun create(): OptionsTradingPermissionAdBottomSheetDialogFragment {
            return OptionsTradingPermissionAdBottomSheetDialogFragment()
        }
    }
}
