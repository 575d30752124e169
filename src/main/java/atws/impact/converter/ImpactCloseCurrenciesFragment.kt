/*
 * Impact version of the close-currencies list. It uses its own layout and binds the activity's
 * converter button as its action button. When the sheet is requested, it joins the codes of the
 * subscription's filtered currencies and hands them, with the order origin from its arguments, to
 * the shared close-currency bottom sheet. Account updates are ignored.
 */
package atws.impact.converter

import account.Account
import android.os.Bundle
import android.view.View
import android.widget.Button
import atws.activity.converter.BaseCloseCurrenciesFragment
import atws.activity.converter.CloseCurrenciesSubscription
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import utils.CommonUtils2

class ImpactCloseCurrenciesFragment : BaseCloseCurrenciesFragment<ImpactCloseCurrenciesActivity>() {
    override fun openBottomSheet() {
        val sb = StringBuilder()
        val filteredCurrencies = subscription?.filteredCurrencies
        // A null or empty selection only logs an error, and no sheet opens.
        if (CommonUtils2.isCollectionEmpty(filteredCurrencies)) {
            CommonUtils2.logError("Trying to open Close Currency bottom sheet w/o selection...")
        } else {
            // Each code is followed by a comma, so USD and EUR give "USD,EUR,".
            for (currency in filteredCurrencies!!) {
                sb.append(currency.code).append(",")
            }

            val converterActivity = converterActivity
            val symbols = sb.toString()
            val source = arguments?.getString("atws.act.contractdetails.orderOrigin")
            BaseCloseCurrencyBottomSheetFragment.showCloseCurrencySheetIfPossible(converterActivity, childFragmentManager, symbols, source, null, null)
        }
    }

    override fun getLayoutId5() = R.layout.impact_close_currencies

    override fun getSubscriptionName() = "ImpactCloseCurrenciesFragment"

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        // Found through the host activity's view hierarchy rather than this fragment's own view.
        val button = converterActivity.findViewById<Button>(R.id.converter_btn)
        setButton(button)
    }

    /**
     * Left empty on purpose: account changes do not alter this screen.
     */
    override fun onAccountUpdate(account: Account?) {

    }
}
