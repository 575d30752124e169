/*
 * Builds a read-only receipt for one carbon-offset transaction from two argument strings, the
 * transaction data and the carbon library. Both are parsed into model objects and the
 * transaction's category is looked up in the library. The view is filled once in
 * createContentView: a status-coloured title, a category block shown only for known categories,
 * and a table of label and value rows appended by addDataRow. No live data is used, since
 * createSubscription returns the null subscription. The date and time formatters live in the
 * companion object and are shared by all instances.
 */
package atws.activity.carbonoffsets

import resources.StringResources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.activity.base.SharedBaseFragment
import atws.app.R
import atws.shared.activity.base.ActivityStateMask
import atws.shared.activity.base.BaseSubscription
import atws.shared.sydalio.ColumnIconRegistry
import atws.shared.transactionhistory.TransactionStatus
import atws.shared.util.BaseUIUtil
import atws.util.TransactionStatusUi
import control.Control
import formatting.AmountFormatter
import impactdata.CarbonOffsetModels
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

class ImpactCarbonTransactionReceiptFragment : SharedBaseFragment<BaseSubscription>() {
    override fun onFragmentVisible() {}

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_carbon_transaction_receipt, container, false)
        // Both arguments are required, and a missing key throws here before any view is filled;
        // the keys match the extras the history fragment puts on its receipt intent.
        val transactionData = requireArguments().getString("impact.carbon.transaction.receipt.data")!!
        val libraryData = requireArguments().getString("impact.carbon.transaction.receipt.library")!!
        val receipt = CarbonOffsetModels.TransactionReceiptData(transactionData)
        val library = CarbonOffsetModels.CarbonLibrary(libraryData)
        // Null when the library has no entry for the category, which sends the receipt down the
        // title-only branch below.
        val libraryEntry = library.categories[receipt.category]
        // An unrecognised status code throws here, since the status drives both the title colour
        // and the status icon.
        val status = TransactionStatus.fromCode(receipt.status)!!
        // The lowercased name is inserted into the title and also used to find the substring that
        // colorSubstring tints with the status colour.
        val statusText = status.displayName.lowercase(Locale.ROOT)
        val text = StringResources.getFormattedString(
            R.string.CARBON_OFFSET_TRANSACTION_RECEIPT_OTHER_CATEGORY_TITLE,
            receipt.tons,
            statusText
        )
        val coloredText = TransactionStatusUi
            .colorSubstring(requireContext(), text!!, statusText, status.iconColor)
        // "OTHER" and unknown categories only show the title
        if (receipt.category == "OTHER" || libraryEntry == null) {
            view.findViewById<TextView>(R.id.ct_title).setText(coloredText)
            // Hidden with GONE, so the views take no space.
            view.findViewById<ImageView>(R.id.ct_category_icon).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.ct_description_1).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.ct_description_2).setVisibility(View.GONE)
        } else {
            // Every category that has a library entry must carry a label resource, or this throws.
            val categoryLabel = StringResources.getString(libraryEntry.labelResId!!)
            // Order count is tons divided by the category unit size, kept to 3 decimals with
            // HALF_DOWN, then cut to a whole number by toBigInteger. For example, 2.5 tons at unit
            // size 1 gives 2.500 and shows x2, and 0.75 tons at unit size 0.5 gives 1.500 and
            // shows x1. Building from toString uses the decimal text, not the binary value, and a
            // unit size of zero makes divide throw.
            val ordersCount = BigDecimal(receipt.tons.toString()).divide(
                BigDecimal(
                    libraryEntry.unitSize.toString()
                ), 3, RoundingMode.HALF_DOWN
            )
            view.findViewById<TextView>(R.id.ct_title).setText(coloredText)
            val icon = view.findViewById<ImageView>(R.id.ct_category_icon)
            // Categories with no registered drawable hide the icon rather than leave an empty
            // slot.
            val drawable = ColumnIconRegistry.getDrawable(icon.getContext(), receipt.category)
            if (drawable != null) {
                icon.setImageDrawable(drawable)
            } else {
                icon.setVisibility(View.GONE)
            }
            view.findViewById<TextView>(R.id.ct_description_1)
                .setText(if (BaseUIUtil.isRtlLayout()) "(" + ordersCount.toBigInteger() + "x) " + categoryLabel else categoryLabel + " (x" + ordersCount.toBigInteger() + ")")
            view.findViewById<TextView>(R.id.ct_description_2)
                .setText(
                    StringResources.getFormattedString(
                        R.string.AMOUNT_WITH_CURRENCY_AND_TONS,
                        receipt.currency,
                        receipt.tons
                    )
                )
        }
        initSubscription()
        val icon = view.findViewById<ImageView>(R.id.ct_status_icon)
        icon.setImageResource(status.iconResource)
        // Tints the status icon with the same status colour as the title, resolved against the
        // icon's theme.
        icon.setColorFilter(BaseUIUtil.getThemeColorForView(icon, status.iconColor))
        val dataTable = view.findViewById<LinearLayout?>(R.id.ct_data_table)
        // Rows are appended in call order, so this sequence is the top-to-bottom order of the
        // table; the account value is null when no account is selected.
        addDataRow(StringResources.getString(R.string.ACCOUNT), Control.getInstance().selectedAccount()?.accountId, dataTable!!, inflater)
        // Date and time are two formats of the same receipt timestamp, both using the device's
        // default locale.
        addDataRow(StringResources.getString(R.string.DATE), dateFormat.format(receipt.date), dataTable, inflater)
        addDataRow(StringResources.getString(R.string.TIME), timeFormat.format(receipt.date), dataTable, inflater)
        addDataRow(
            StringResources.getString(R.string.PRICE_PER_TON),
            AmountFormatter.formatAmount(receipt.pricePerTon),
            dataTable,
            inflater
        )
        addDataRow(
            StringResources.getString(R.string.AMOUNT),
            StringResources.getFormattedString(R.string.X_TONS, AmountFormatter.formatAmount(receipt.tons.toString())),
            dataTable,
            inflater
        )
        addDataRow(StringResources.getString(R.string.FEE), AmountFormatter.formatAmount(receipt.fee), dataTable, inflater)
        addDataRow(
            StringResources.getString(R.string.TOTAL_COST),
            AmountFormatter.formatAmount(receipt.totalCost),
            dataTable,
            inflater
        )
        return view
    }

    /**
     * Inflated with attachToRoot false so the row takes the parent's layout params, then added
     * explicitly at the end of the table.
     */
    fun addDataRow(key: String?, value: String?, parent: LinearLayout, inflater: LayoutInflater) {
        val view = inflater.inflate(R.layout.impact_carbon_transaction_data_row, parent, false)
        view.findViewById<TextView>(R.id.ct_label).setText(key)
        view.findViewById<TextView>(R.id.ct_value).setText(value)
        parent.addView(view)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // No live subscription is made; the receipt shows only the data from its arguments.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun getSubscriptionName(): String = "ImpactCarbonTransactionReceiptFragment"

    override fun hasRightPane(): Boolean {
        return false
    }

    override fun createAccountLogic(): ActivityStateMask? {
        // Uses the hosting activity's model when it is a BaseActivity, otherwise no account logic.
        return if (activity is BaseActivity) (activity as BaseActivity).getModel2() else null
    }

    companion object {
        /**
         * Short month name with two-digit day and year, and 12-hour time with an AM/PM marker.
         */
        private val dateFormat = SimpleDateFormat("MMM dd, yyyy")
        private val timeFormat = SimpleDateFormat("h:mm a")
    }
}
