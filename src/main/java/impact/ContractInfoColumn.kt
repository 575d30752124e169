/*
 * Specializes the contract column for currency rows, replacing the company add-info with a
 * currency description and a country flag image. Total-value rows fetch the base currency
 * asynchronously and show a formatted portfolio title. Other rows show the currency display name
 * and, when `logoEnabled`, a flag loaded through `FlagImageLoader`. `flagCurrency` records which
 * currency the holder currently shows, so the shared download callback can ignore files meant for
 * another currency after the cell is recycled.
 */
package impact

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.util.BaseUIUtil
import atws.shared.util.RecordUiUtils
import currency.BaseCurrencyProvider
import contract.Currency
import app.ui.flag.FlagImageLoader
import app.image.ImageCache as RemoteImageLoader
import portfolio.PortfolioRow
import ixrivik.BaseRemoteFileDownloader
import resources.StringResources

class ContractInfoColumn(headerText: String?, width: Int, val logoEnabled: Boolean) :
    ContractColumn(headerText, width) {

    override fun createCell(view: View): ColumnRenderer {
        return ContractInfoHolder(view)
    }

    inner class ContractInfoHolder(view: View) : ContractHolder(view) {
        /**
         * Fires when the loader finishes downloading a file. It reloads the flag only if the file
         * name matches the flag of the currency currently bound.
         */
        val imageCallback: BaseRemoteFileDownloader.DownloadListener2 =
            BaseRemoteFileDownloader.DownloadListener2 { _, imageName ->
                val current = flagCurrency
                if (current != null && imageName == FlagImageLoader.imageFileName(current)) {
                    loadImage(current)
                }
            }

        private var flagCurrency: String? = null

        /**
         * Wraps the base position text with `BaseUIUtil.getCurrencyLabel`.
         */
        override fun describePosition(pRow: PortfolioRow): CharSequence {
            return BaseUIUtil.getCurrencyLabel(super.describePosition(pRow).toString())
        }

        /**
         * Total-value rows ask `BaseCurrencyProvider` for the base currency and set the formatted
         * title once data arrives; a failure leaves the description as it was. All other rows set
         * the currency display name at once.
         */
        override fun bindDescription(pRow: PortfolioRow, descriptionTf: TextView) {
            val currency: String? = pRow.currency
            if (Currency.isTotalValue(currency)) {
                BaseCurrencyProvider.instance.requestBaseCurrency(object : BaseCurrencyProvider.BaseCurrencyCallback<Any?> {
                    override fun onFail(error: String?) {
                    }

                    override fun onData(data: Any?) {
                        onCurrencyList(data as List<*>?)
                    }

                    fun onCurrencyList(data: List<*>?) {
                        val baseCurrency = BaseCurrencyProvider.instance.baseCurrency
                        val description =
                            StringResources.getFormattedString(R.string.IMPACT_BASE_CURRENCY_PORTFOLIO, baseCurrency)
                        showDescriptionOnUi(description, descriptionTf, true)
                    }
                })
            } else {
                showDescriptionOnUi(RecordUiUtils.getCurrencyDisplayName(currency), descriptionTf, true)
            }
        }

        /**
         * Tracker rows, and all rows when logos are disabled, clear the flag drawable and reset
         * `flagCurrency` to null, so a late download no longer reloads anything. Otherwise the
         * callback is removed, a refresh is queued, the currency is recorded and the image is
         * requested.
         */
        override fun bindContractLayout(pRow: PortfolioRow) {
            val currency = pRow.currency
            if (null != addInfoLayout) {
                BaseUIUtil.setVisibleOrGone(addInfoLayout, true)
            }
            BaseUIUtil.setVisibleOrGone(currencyFlag, false)
            val tracker = Currency.isTotalValue(currency)
            if (null != addInfoLayout) {
                BaseUIUtil.setVisibleOrGone(addInfoLayout, false)
            }
            BaseUIUtil.setVisibleOrGone(currencyFlag, !tracker && logoEnabled)
            if (tracker || !logoEnabled) {
                currencyFlag?.setImageDrawable(null)
                flagCurrency = null
            } else {
                FlagImageLoader.instance().removeCallback(imageCallback)
                val loader: RemoteImageLoader = FlagImageLoader.instance()
                loader.enqueueRefresh(FlagImageLoader.imageFileName(currency))
                flagCurrency = currency
                loadImage(currency!!)
            }
        }

        private fun loadImage(currency: String) {
            FlagImageLoader.instance().loadImageBySize(
                FlagImageLoader.imageFileName(currency),
                currencyFlag.hashCode()
            ) { bitmap: Bitmap? -> onImageLoaded(bitmap) }
        }

        /**
         * The bitmap is applied even when it is null. The callback is then registered again, so a
         * later refresh of the file reloads the flag through `imageCallback`.
         */
        private fun onImageLoaded(bitmap: Bitmap?) {
            if (currencyFlag != null) {
                currencyFlag.setImageBitmap(bitmap)
            }
            FlagImageLoader.instance().registerCallback(imageCallback)
        }
    }
}
