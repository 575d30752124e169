/*
 * Serves as the base for the converter's currency pickers: subclasses supply the layout manager,
 * an adapter built from the host activity's converter subscription, and handlers for a chosen
 * currency and for subscription updates. Views are wired only when the host is
 * ImpactCurrencyConverterActivity. The toolbar's expanded state is saved and restored and is also
 * reported as the keep-alive flag. onConvertAction hands the current subscription to
 * onSubscriptionChanged on the UI thread, and only while the fragment is added. No subscription of
 * its own is created.
 */
package atws.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import control.Control
import currency.Currency2
import utils.CommonUtils2

abstract class ImpactConverterSelectorFragment<T : RecyclerView.Adapter<*>> : ImpactConverterBaseFragment() {
	lateinit var recyclerView: RecyclerView

	/**
	 * Null selections are dropped, so onCurrencySelected always receives an instrument.
	 */
	val selectionListener: SelectionListener = object : SelectionListener {
		override fun onItemSelected(instrument: Currency2?) {
			instrument?.let {
				onCurrencySelected(
					it
				)
			}
		}
	}

	/**
	 * Defaults to true and is overwritten only from saved state.
	 */
	@JvmField
    protected var toolbarExpanded = true

	abstract fun createLayoutManager(): RecyclerView.LayoutManager

	abstract fun createAdapter(subscription: ImpactCurrencyConverterSubscription): RecyclerView.Adapter<*>
	abstract fun onSubscriptionChanged(subscription: ImpactCurrencyConverterSubscription)
	abstract fun onCurrencySelected(instrument: Currency2)

	override fun onCreateGuarded2(bundle: Bundle?) {
	}

	public override fun onCreateViewGuarded(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val rootView = inflater.inflate(
			R.layout.impact_converter_to_from,
			container,
			false
		)
		recyclerView = rootView.findViewById(R.id.recycler)
		// With any other host the recycler gets no adapter or layout manager, and the error is
		// logged.
		if (activity is ImpactCurrencyConverterActivity) {
			recyclerView.adapter = createAdapter(
				(activity as ImpactCurrencyConverterActivity).getSubscription4()
			)
			recyclerView.layoutManager = createLayoutManager()
			if (savedInstanceState != null) {
				toolbarExpanded =
					savedInstanceState.getBoolean("toolbar_expanded", true)
			}
		} else {
			CommonUtils2.logError("ImpactConverterSelectorFragment onCreateViewGuarded() activity is not ImpactCurrencyConverterActivity")
		}
		return rootView
	}

	override fun saveState(outState: Bundle) {
		super.saveState(outState)
		// The flag is written only when the activity has a collapsing layout; otherwise a restore
		// falls back to true.
		baseActivity?.collapsingLayout?.let { collapsingLayout ->
			outState.putBoolean("toolbar_expanded", collapsingLayout.isExpanded())
		}
	}

	public override fun createSubscription(
		key: BaseSubscription.SubscriptionKey,
		vararg extraData: Any?
	): BaseSubscription {
		return BaseSubscription.NULL_SUBSCRIPTION
	}

	/**
	 * The fragment asks to be kept alive exactly while the toolbar was last seen expanded.
	 */
	public override fun getKeepAliveFlag(): Boolean {
		return toolbarExpanded
	}

	public override fun getToolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
		// The toolbar shrinks only under the simple-allocation configuration.
		return if (Control.getInstance().config().simpleAllocation()) BaseFragmentActivity.ToolbarBehavior.SHRINK else BaseFragmentActivity.ToolbarBehavior.NONE
	}

	public override fun onConvertAction() {
		(activity as? ImpactCurrencyConverterActivity)?.let { activity ->
			activity.runOnUiThread {
				applySubscription(
					activity
				)
			}
		}
	}

	private fun applySubscription(activity: FragmentActivity) {
		// The isAdded check matters because the posted runnable can run after the fragment has
		// been detached.
		if (isAdded) {
			onSubscriptionChanged(
				(activity as ImpactCurrencyConverterActivity).getSubscription4()
			)
		}
	}

	interface SelectionListener {
		fun onItemSelected (instrument: Currency2?)
	}

}
