/*
 * Shows the result of a finished conversion: both currency flags and a sentence with the converted
 * amounts, plus buttons to close the converter or start a new conversion. The fragment opens no
 * subscription of its own. onAttachGuarded2 copies the shared subscription and its from and to
 * instruments from the host activity, and onViewReady reads the amounts from it, so attach must
 * run before the view is built. Flags are loaded once directly, and again after each finished
 * download, through a listener that onViewReady registers and clearRootView removes.
 */
package atws.impact.converter

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import currency.Currency2
import app.ui.flag.FlagImageLoader
import org.json.JSONException
import ixrivik.BaseRemoteFileDownloader
import resources.StringResources

class ImpactConverterPostTradeFragment : ImpactConverterBaseFragment() {

    override fun getToolbarBehavior() = BaseFragmentActivity.ToolbarBehavior.NONE

    override fun onConvertAction() {

    }

    /**
     * Returns the shared empty subscription, since all data comes from the activity's converter
     * subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun getSubscriptionName(): String? {
        return ImpactConverterPostTradeFragment::class.java.simpleName
    }

    override fun getConversionType(): ImpactConverterBaseFragment.Type = ImpactConverterBaseFragment.Type.POST

    override fun getSubtitle2() = ""


    /**
     * Set only when the host is ImpactCurrencyConverterActivity; under any other host onViewReady
     * throws when it reads the amounts.
     */
    lateinit var m_subscription: ImpactCurrencyConverterSubscription
    private var fromCurrency: Currency2? = null
    private var toCurrency: Currency2? = null
    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView
    private lateinit var m_description: TextView
    private lateinit var m_secondaryAction: View
    private lateinit var finishButton: View

    override fun onAttachGuarded2(context: Context?) {
        super.onAttachGuarded2(context)
        baseActivity?.let {
            if (it is ImpactCurrencyConverterActivity) {
                m_subscription = it.subscription4
                fromCurrency = m_subscription.getFromInstrument()
                toCurrency = m_subscription.getToInstrument()
            }
        }
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_converter_post_trade_fragment, container, false)
    }

    override fun clearRootView() {
        FlagImageLoader.instance().removeCallback(downloadListener)
        super.clearRootView()
    }

    /**
     * Detaches the activity's presenter each time this screen resumes. The cast throws if the host
     * is a different activity type.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        (activity as ImpactCurrencyConverterActivity?)?.detachPresenter()
    }

    @Throws(JSONException::class)
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        m_description = view.findViewById(R.id.description)
        m_secondaryAction = view.findViewById(R.id.secondary_action)
        finishButton = view.findViewById<View>(R.id.finish_conversion).apply {
            setOnClickListener {
                activity?.finish()
            }
        }
        // The listener is registered before enqueueRefresh, so a download that finishes during
        // setup still triggers a reload. loadCurrencyFlags also requests the images immediately.
        FlagImageLoader.instance().registerCallback(downloadListener)
        fromCurrency?.code?.let { FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(it)) }
        toCurrency?.code?.let { FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(it)) }
        loadCurrencyFlags()
        // Each amount is formatted with the shared default format and followed by its currency
        // code.
        val fromValue = ImpactConverterFragment.defaultFormat.format(m_subscription.getPrimaryValue()) + " " + fromCurrency?.code
        val toValue = ImpactConverterFragment.defaultFormat.format(m_subscription.getSecondaryValue()) + " " + toCurrency?.code
        m_description.text = StringResources.getString(R.string.YOU_CONVERTER_X_TO_Y, fromValue, toValue)
        // Closes this activity and starts a fresh converter from the same context.
        m_secondaryAction.setOnClickListener {
            activity?.let {
                it.finish()
                ImpactCurrencyConverterActivity.start(it)
            }
        }
        (baseActivity as? ImpactCurrencyConverterActivity)?.toolbars?.forEach {
            it.navigationView?.visibility = View.GONE
        }
    }

    /**
     * Each flag request is keyed by its ImageView's hash code, and a currency without a code gets
     * no request.
     */
    private fun loadCurrencyFlags() {
        fromCurrency?.code?.let {
            FlagImageLoader.instance().loadImageBySize(FlagImageLoader.imageFileName(it),
                m_fromCurrencyFlag.hashCode()
            ) { bitmap: Bitmap? ->
                m_fromCurrencyFlag.setImageBitmap(bitmap)
            }
        }
        toCurrency?.code?.let {
            FlagImageLoader.instance().loadImageBySize(FlagImageLoader.imageFileName(it),
                m_toCurrencyFlag.hashCode()
            ) { bitmap: Bitmap? ->
                m_toCurrencyFlag.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Ignores both callback arguments and reloads both flags after every finished download,
     * whichever file it was.
     */
    private val downloadListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ -> loadCurrencyFlags() }
}
