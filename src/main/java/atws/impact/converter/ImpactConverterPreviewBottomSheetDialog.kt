/*
 * Shows a confirmation sheet for a market-order currency conversion, driven by the converter
 * subscription owned by the host activity. onAttach must run first: it fetches that subscription
 * and the active from/to currencies, and the view setup reads all three. onViewCreated fills in
 * the account, the balances, the flags and the rates link, then shows the cached impact preview or
 * asks for a new one; showEstimate is the public entry that pushes a preview into the balance
 * table and the commission text. Flag images go through FlagImageLoader, whose download callback
 * is registered while the view exists and reloads both flags whenever remote files arrive.
 */
package atws.impact.converter

import account.AllocationDataHolder
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import app.currency.BalanceViewHolder
import control.Control
import control.LinksCache
import currency.Currency2
import app.ui.flag.FlagImageLoader
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import orders.OrderTypeToken
import order.state.OrderPreviewSession.ImpactPreviewResponse
import ixrivik.BaseRemoteFileDownloader
import utils.CommonUtils2

class ImpactConverterPreviewBottomSheetDialog : TwsBottomSheetDialogFragment() {
	private lateinit var balanceTableAdapter: BalanceViewHolder
	private lateinit var fromCurrencyFlag: ImageView
	private lateinit var toCurrencyFlag: ImageView
	private lateinit var estimatedValue: TextView
	private lateinit var estimatedLabel: View
	private lateinit var rates: View
	private lateinit var convert: View
	private lateinit var convertDisclaimer: View
	/**
	 * Assigned in onAttach and read by onViewCreated, onResume and onDestroyView, so none of these
	 * may run before attachment.
	 */
	private lateinit var subscription: ImpactCurrencyConverterSubscription
	/**
	 * Remain null when the subscription has no active instrument; onAttach then dismisses the
	 * sheet, and every later use goes through safe calls.
	 */
	private var fromCurrency: Currency2? = null
	private var toCurrency: Currency2? = null

	override fun createContentView(
		layoutInflater: LayoutInflater,
		viewGroup: ViewGroup?,
		bundle: Bundle?
	): View = layoutInflater.inflate(
		R.layout.impact_converter_preview_bottom_dialog,
		viewGroup,
		false
	)

	override fun onViewCreated(
		view: View,
		savedInstanceState: Bundle?
	) {
		super.onViewCreated(view, savedInstanceState)
		val cancelAction: View =
			view.findViewById(R.id.cancel)
		cancelAction.setOnClickListener { view: View ->
			onCancelClick(
				view
			)
		}
		fromCurrencyFlag =
			view.findViewById(R.id.from_currency_flag)
		val fromCurrencyBalance =
			view.findViewById<TextView>(R.id.from_balance)
		val fromCurrencySymbol =
			view.findViewById<TextView>(R.id.from_currency_code)
		toCurrencyFlag =
			view.findViewById(R.id.to_currency_flag)
		val toCurrencyBalance =
			view.findViewById<TextView>(R.id.to_balance)
		val toCurrencySymbol =
			view.findViewById<TextView>(R.id.to_currency_code)
		val accountValue = view.findViewById<TextView>(R.id.account_value)
		// Looks the selected id up as an account first, then as an allocation; if neither matches,
		// the raw id is shown. The !! throws if no account is selected at all.
		var selectedAccount = AllocationDataHolder.findAccount(
			Control.getInstance().selectedAccount!!.accountId()
		)
		if (selectedAccount == null) {
			selectedAccount = AllocationDataHolder.findAllocation(
				Control.getInstance().selectedAccount!!.accountId()
			)
		}
		accountValue.text = if (selectedAccount != null) selectedAccount?.displayName() else {
			Control.getInstance().selectedAccount!!.accountId()
		}
		val orderTypeValue =
			view.findViewById<TextView>(R.id.order_type_value)
		// The conversion is always shown as a market order; the label comes from the token
		// resolved from MARKET's own code.
		orderTypeValue.text = OrderTypeToken.fromCode(OrderTypeToken.MARKET.code
		).label
		estimatedValue = view.findViewById(R.id.estimated_value)
		// Both estimate views stay hidden until showEstimate gets a non-null response; INVISIBLE
		// keeps their layout space, so the sheet does not jump when they appear.
		estimatedValue.visibility = View.INVISIBLE
		estimatedLabel = view.findViewById(R.id.estimated_label)
		estimatedLabel.visibility = View.INVISIBLE
		rates = view.findViewById(R.id.rates)
		subscribeRates()
		convert = view.findViewById(R.id.convert)
		convert.setOnClickListener { view: View -> onConvertClick(view) }
		convertDisclaimer = view.findViewById(R.id.convert_disclaimer)
		// The holder reports through this callback whether converting is allowed, and the Convert
		// button and its disclaimer are shown or hidden together.
		balanceTableAdapter = BalanceViewHolder(
			view
		) { visible: Boolean ->
			setConvertControlsVisible(
				visible
			)
		}
		fromCurrencySymbol.text = fromCurrency?.code
		toCurrencySymbol.text = toCurrency?.code
		val balanceFormat = ImpactConverterFragment.currencyFormatter()
		fromCurrencyBalance.text = balanceFormat.format(subscription.getPrimaryValue())
		toCurrencyBalance.text = balanceFormat.format(subscription.getSecondaryValue())
		// The callback is registered before the refreshes are queued so that a finished download
		// reloads the flags; the direct loadCurrencyFlags call shows any image that is already
		// available.
		FlagImageLoader.instance().registerCallback(fileDownloadListener)
		fromCurrency?.code?.let { code ->
			FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(code))
		}
		toCurrency?.code?.let { code ->
			FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(code))
		}
		loadCurrencyFlags()
		val impactPreviewResponse =
			subscription.lastImpact
		// A preview kept by the subscription, for example after the view is recreated, is reused
		// instead of being requested again.
		if (impactPreviewResponse != null) {
			showEstimate(impactPreviewResponse)
		} else {
			subscription.requestImpactPreview()
		}
	}

	override fun getSubscriptionName(): String {
		return "ImpactConverterPreviewBottomSheetDialog"
	}

	override fun onAttach(activity: Activity) {
		super.onAttach(activity)
		// Throws ClassCastException if the host is any other activity.
		subscription = (activity as ImpactCurrencyConverterActivity).getSubscription4()
		fromCurrency = subscription.getActiveFromInstrument()
		toCurrency = subscription.getActiveToInstrument()
		// Dismisses and logs when either currency is missing; the fields stay null.
		if (fromCurrency == null || toCurrency == null) {
			dismiss()
			CommonUtils2.logError("Converter preview bottom sheet is missing from or to currency data.")
		}
	}

	override fun onDestroyView() {
		FlagImageLoader.instance().removeCallback(fileDownloadListener)
		// The cached impact is cleared only when the fragment is really being removed, so a view
		// rebuilt while the fragment stays can still reuse lastImpact.
		if (isRemoving) {
			subscription.clearImpact()
		}
		super.onDestroyView()
	}

	override fun onResume() {
		super.onResume()
		// Shows again whatever preview the subscription holds, because a response may have arrived
		// while the sheet was paused.
		subscription.lastImpact?.let { impactPreviewResponse ->
			showEstimate(
				impactPreviewResponse
			)
		}
	}

	// Reloads the currency flags once remote files have been downloaded.
	private val fileDownloadListener = BaseRemoteFileDownloader.DownloadListener2 { data: String?, data2: String? ->
		onRemoteFilesDownloaded(
			data,
			data2
		)
	}

	private fun onRemoteFilesDownloaded(data: String?, data2: String?) {
		loadCurrencyFlags()
	}

	private fun onCancelClick(view: View) {
		dismiss()
	}

	private fun onConvertClick(view: View) {
		subscription.transmitOrder()
	}

	private fun setConvertControlsVisible(visible: Boolean) {
		BaseUIUtil.setVisibleOrInvisible(convert, visible)
		BaseUIUtil.setVisibleOrInvisible(convertDisclaimer, visible)
	}

	private fun subscribeRates() {
		// The RATES link is fetched asynchronously. Only the first link under the RATES key is
		// used, and it is applied on the UI thread only while an activity is still attached.
		LinksCache.getInstance().requestLinks(LinkType.RATES, object : LinkAvailabilityListener {
			override fun onLinksFailed(message: String?) {
				CommonUtils2.logError("Failed to get " + LinkType.RATES.key())
			}

			override fun onLinksReceived(links: Map<String, List<LinkInfo>>) {
				val ratesLinks = links[LinkType.RATES.key()]
				if (!ratesLinks.isNullOrEmpty()) {
					val ratesUri = ratesLinks[0].url()
					activity?.let { activity ->
						activity.runOnUiThread {
							displayDisclosureUri(ratesUri)
						}
					}
				}
			}

			private fun displayDisclosureUri(uri: String?) {
				rates.setOnClickListener { view: View ->
					openRates(
						uri,
						view
					)
				}
				// A null URL leaves the rates view invisible even though a click listener is set.
				rates.visibility = if (uri != null) View.VISIBLE else View.INVISIBLE
			}

			private fun openRates(uri: String?, view: View) {
				BaseClient.getInstance().sendSso(uri)
			}
		})
	}

	/**
	 * Requests each flag that has a currency code and sets the returned bitmap on the matching
	 * ImageView; it is called both at setup and after downloads.
	 */
	private fun loadCurrencyFlags() {
		fromCurrency?.code?.let { code ->
			FlagImageLoader.instance().loadImageBySize(
				FlagImageLoader.imageFileName(code),
				fromCurrencyFlag.hashCode()
			) { flagBitmap: Bitmap? ->
				setFromFlagBitmap(
					flagBitmap
				)
			}
		}
		toCurrency?.code?.let { code ->
			FlagImageLoader.instance().loadImageBySize(
				FlagImageLoader.imageFileName(code),
				toCurrencyFlag.hashCode()
			) { flagBitmap: Bitmap? ->
				setToFlagBitmap(
					flagBitmap
				)
			}
		}
	}

	private fun setFromFlagBitmap(bitmap: Bitmap?) {
		fromCurrencyFlag.setImageBitmap(bitmap)
	}

	private fun setToFlagBitmap(bitmap: Bitmap?) {
		toCurrencyFlag.setImageBitmap(bitmap)
	}

	/**
	 * Forwards the text unchanged to the balance holder's warning display.
	 */
	fun setBalanceFilter(toString: String?) {
		balanceTableAdapter.showWarning(toString)
	}

	/**
	 * The response, even null, always goes to the balance table; only a non-null response updates
	 * and reveals the commission estimate.
	 */
	fun showEstimate(previewResponse: ImpactPreviewResponse?) {
		balanceTableAdapter.bind(previewResponse)
		if (previewResponse != null) {
			estimatedValue.text = previewResponse.getCommission()
			estimatedValue.visibility = View.VISIBLE
			estimatedLabel.visibility = View.VISIBLE
		}
	}

	/**
	 * Returned as the base type, so callers need no more than the bottom-sheet API.
	 */
	companion object {
		fun create(): TwsBottomSheetDialogFragment {
			return ImpactConverterPreviewBottomSheetDialog()
		}
	}
}
