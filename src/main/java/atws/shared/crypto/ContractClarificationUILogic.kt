package atws.shared.crypto

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import atws.shared.ui.component.UrlOpener
import atws.shared.util.BaseUIUtil
import contract.clarification.ClarificationCache
import contract.clarification.ClarificationResult
import com.google.common.base.Objects
import app.logging.StringUtils
import app.contracts.ComboContract
import control.TradeAction
import crypto.ContractClarificationOrigin
import orders.OrderTypeSpec
import orders.TimeInForce
import app.resources.LayoutIds
import app.resources.ViewIds
import utils.PrefixedLogger2
import utils.inflateView

/**
 * UI helper for showing contract clarifications in a container view.
 *
 * Responsibilities:
 * - Looks up the container in [contentView] (by [containerId], or a default id when it is -1) and hides it initially.
 * - Receives clarification results from [ClarificationCache] via a [ClarificationCache.ClarificationWaiter].
 * - If the container has no own label, every clarification type with text is shown once: the container
 *   is made visible and an item layout [app.resources.LayoutIds.clarificationItem] is inflated into it.
 *   If [withDivider] is `true`, a divider layout [app.resources.LayoutIds.divider] is inflated into the
 *   same container right after the item.
 * - Otherwise the text is shown in the container's label according to [scope].
 *
 * [autoOpen] controls whether the action link of an item is shown. Clicking it invalidates the
 * clarification in the cache, hides the container and reports `true` to [callback].
 * Use [requestFor] / [requestClarification] / [requestForAll] to request specific clarification
 * types from the cache. Pending requests are removed by [flushPending].
 */
class ContractClarificationUILogic @JvmOverloads constructor(
  contentView: View,
  containerId: Int,
  zeroPadding: Boolean = false,
  private val autoOpen: Boolean = true,
  textCallback: TextCallback? = null,
  withDivider: Boolean = false,
  val scope: ClarificationScope = ClarificationScope.Default,
) {
  /**
   * Controls what is shown for a clarification.
   *
   * - [Default]: the generic clarification text.
   *
   * - [OrderType]: the order type description from [ClarificationResult.details],
   *   falling back to the generic text when it is missing.
   *
   * - [TimeInForce]: the time-in-force description from [ClarificationResult.details],
   *   falling back to the generic text when it is missing.
   *
   * - [Preview]: for "PRIIPS_KID" clarifications shown in the container's label, an action button
   *   with the label and URL of the details is shown when the details have an action.
   */
  enum class ClarificationScope { Default, OrderType, TimeInForce, Preview }

  /**
   * The hash code tells apart log lines from several instances.
   */
  private val logger = PrefixedLogger2("ContractClarificationUILogic@${hashCode()}")

  /**
   * -1 means "use the default container id".
   */
  private val container: ViewGroup? = if (containerId == -1) contentView.findViewById(ViewIds.clarificationContainer) else contentView.findViewById(containerId)
  private val clarificationLabel: TextView? = container?.findViewById(ViewIds.clarificationLabel)
  private val actionButton: Button? = contentView.findViewById<Button>(ViewIds.clarificationActionButton)
  private val pendingTypes: MutableList<String> = mutableListOf()
  private val shownTypes = mutableListOf<String>()
  private val listener = object : ClarificationCache.ClarificationWaiter() {
    override fun onResult(clarificationType: String, result: ClarificationResult?, fromCache: Boolean) {
      val currentText = result?.key
      val isTextExists = StringUtils.hasText(currentText)
      logger.log("ClarificationListener.onClarification type:$clarificationType text present:$isTextExists fromCache:$fromCache clarificationLabel present:${clarificationLabel != null} container present:${container != null} type is known:${shownTypes.contains(clarificationType)}")
      // With no label inside the container, each result becomes its own inflated item. Otherwise
      // the container's single label is rewritten.
      if (container != null && clarificationLabel == null) {
        // Each type is inflated at most once until reset(). Later results for that type and
        // results with empty text are ignored here and never hide the container.
        if (isTextExists && !shownTypes.contains(clarificationType)) {
          shownTypes.add(clarificationType)
          container.visibility = View.VISIBLE

          // The parent is passed only for layout params; the view is attached by addView below.
          val itemViewInflateView = LayoutInflater.from(container.context).inflate(LayoutIds.clarificationItem, container, false)
          val itemLabel = itemViewInflateView.findViewById<TextView>(ViewIds.clarificationLabel)
          itemLabel?.setText(BaseUIUtil.toStyledText(text(result)), TextView.BufferType.SPANNABLE)

          val actionLink = itemViewInflateView.findViewById<View>(ViewIds.clarificationAction)
          if (actionLink != null) {
            actionLink.setOnClickListener(clickListenerFor(clarificationType))
            actionLink.visibility = if (autoOpen) View.VISIBLE else View.GONE
          }

          container.addView(itemViewInflateView)
          if (withDivider) {
            // Attached right away, so the divider follows the item just added.
            inflateView(container, LayoutIds.divider, true)
          }
        }
      } else {
        // A null result leaves the label and visibility unchanged.
        result?.let { updateScoped(scope, clarificationType, result) }
      }
      if (textCallback != null) {
        // Called for every result, with null when there is none.
        textCallback.onTextSet(text(result))
      }
      // Cached results never notify the callback; only fresh ones do.
      if (!fromCache) {
        callback?.onResult(StringUtils.isDecisive(result))
      }
    }
  }

  /**
   * Callback invoked when a clarification result arrives from a fresh request or an item is clicked.
   */
  var callback: ClarificationCallback? = null
  private var side: TradeAction = TradeAction.UNKNOWN
  private var origin: ContractClarificationOrigin? = null
  private var orderData: OrderTypeSpec? = null
  private var sessionData: ComboContract? = null
  private var orderContext: TimeInForce? = null

  init {
    if (zeroPadding) {
      // zeroPadding requires the container to exist; `!!` throws otherwise.
      container!!.setPadding(0, 0, 0, 0)
    }

    // Always start hidden. Visibility is raised only when a matching (non-empty) clarification arrives.
    container?.visibility = View.GONE

    val actionLink: View? = container?.findViewById(ViewIds.clarificationAction)
    if (actionLink != null) {
      if (autoOpen) {
        actionLink.setOnClickListener { v -> pendingTypes.firstOrNull()?.let { clickListenerFor(it).onClick(v) } }
      } else {
        actionLink.visibility = View.GONE
      }
    }
  }

  /**
   * Hide the clarification container, remove its items and forget the shown types.
   */
  fun reset() {
    // Cache listeners stay registered; call flushPending() to remove them.
    hideContainer()
    container?.removeAllViews()
    shownTypes.clear()
  }

  /** Drops the pending cache listeners when the screen goes away. */
  fun release() = flushPending()

  /**
   * Hide the clarification container.
   */
  fun hideContainer() {
    container?.visibility = View.GONE
  }

  /**
   * Subscribe to a clarification type without a side or order data. Keeps track of pending types
   * and requests data from the cache.
   */
  fun requestFor(clarificationType: String, origin: ContractClarificationOrigin) {
    requestClarification(clarificationType, origin)
  }

  /**
   * Subscribe to a clarification type with explicit arguments. Records pending type and updates
   * internal state used for cleanup.
   */
  fun requestClarification(
    clarificationType: String,
    origin: ContractClarificationOrigin,
    side: TradeAction = TradeAction.UNKNOWN,
    orderType: OrderTypeSpec? = null,
    sessionData: ComboContract? = null,
    orderContext: TimeInForce? = null,
  ) {
    // The same type may be listed twice; flushPending() removes the waiter once per entry.
    pendingTypes.add(clarificationType)
    // Each request overwrites these fields, so flushPending() and clicks use the last request's
    // origin, side and session data.
    this.origin = origin
    this.side = side
    this.orderData = orderType
    this.sessionData = sessionData
    this.orderContext = orderContext
    ClarificationCache.getInstance().requestClarificationWith(clarificationType, origin, this.side, this.orderData, this.sessionData, this.orderContext, listener)
  }

  /**
   * Subscribe to a list of clarification types without a side or order data; null entries are skipped.
   */
  fun requestForAll(clarificationTypes: List<String?>, origin: ContractClarificationOrigin) {
    clarificationTypes.forEach { type -> type?.let { requestClarification(it, origin) } }
  }

  /**
   * Remove the listener for all pending clarification types from the cache.
   */
  fun flushPending() {
    // Before any request origin is null, so this does nothing.
    origin?.let { origin ->
      pendingTypes.forEach { type ->
        ClarificationCache.getInstance().removeWaiter(type, origin, side, sessionData, listener)
      }
      pendingTypes.clear()
    }
  }

  /**
   * Scoped details fall back to the key. With OrderType and details.orderType null, the key is
   * shown.
   */
  private fun text(result: ClarificationResult?): String? =
    when (scope) {
      ClarificationScope.OrderType -> result?.details?.orderType
      ClarificationScope.TimeInForce -> result?.details?.timeInForce
      else -> result?.key
    } ?: result?.key

  private fun updateScoped(scope: ClarificationScope, clarificationType: String, result: ClarificationResult) {
    when {
      // For this type, the OrderType and TimeInForce scopes show nothing at all.
      Objects.equal(clarificationType, "PRIIPS_KID") -> {
        when (scope) {
          ClarificationScope.Default -> setText(text(result))
          ClarificationScope.Preview -> showActionButton(result)
          else -> {}
        }
      }
      else -> {
        // fallback common behavior
        setText(text(result))
      }
    }
  }

  /**
   * Empty text hides the container, so a later empty result clears text shown earlier.
   */
  private fun setText(resolved: String?) {
    if (StringUtils.hasText(resolved)) {
      container?.visibility = View.VISIBLE
      clarificationLabel?.setText(BaseUIUtil.toStyledText(resolved), TextView.BufferType.SPANNABLE)
    } else {
      container?.visibility = View.GONE
    }
  }

  private fun showActionButton(result: ClarificationResult) {
    // The button is only ever made visible here, never hidden again.
    result.details?.takeIf { it.hasAction }?.let { details ->
      actionButton?.let { button ->
        button.visibility = View.VISIBLE
        button.text = Html.fromHtml(details.actionLabel, Html.FROM_HTML_MODE_LEGACY)
        button.setOnClickListener { UrlOpener.openUrl(button.context, details.actionUrl) }
      }
    }
  }

  /**
   * Click listener that invalidates the given clarification type in the cache, hides the container
   * and reports `true` to [callback].
   */
  fun clickListenerFor(clarificationType: String): View.OnClickListener = View.OnClickListener {
    // Clicks before any request do nothing, because origin is still null.
    origin?.let { origin ->
      ClarificationCache.getInstance().invalidate(clarificationType, origin, side, sessionData)
      container?.visibility = View.GONE
      callback?.onResult(true)
    }
  }

  /**
   * Callback notified when a clarification result arrives from a fresh request or an item is clicked.
   */
  interface ClarificationCallback {
    fun onResult(exists: Boolean)
  }

  interface TextCallback {
    fun onTextSet(resolved: String?)
  }

  companion object
}
