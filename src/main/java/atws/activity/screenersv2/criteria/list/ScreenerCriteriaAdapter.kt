/*
 * Renders a RecyclerView of screener criteria rows (toggles, filter panels with histograms and
 * range inputs, factor sort panels, company counts and dividers) and forwards user actions to a
 * CriteriaListener. Each item's itemType id is its view type: onCreateViewHolder picks the holder
 * class for it, and bindItem casts both holder and item by that same type. A toggle or filter icon
 * click sets isPendingScroll, and the next insertion then scrolls the list so the newly inserted
 * rows come into view. Date and time filters use fragment-result dialogs, where a date pick on a
 * time-valued filter opens a time picker next. Either result ends in applyRangeUpdate, which
 * builds the new range and reports it to the listener, and any data change dismisses the open
 * tooltip.
 */
package atws.activity.screenersv2.criteria.list

import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.screenersv2.criteria.CompanyCountItem
import atws.activity.screenersv2.criteria.FactorSortPanelItem
import atws.activity.screenersv2.criteria.FilterPanelItem
import atws.activity.screenersv2.criteria.IScreenerCriteriaItem
import atws.activity.screenersv2.criteria.IScreenerCriteriaItem.ItemType
import atws.activity.screenersv2.criteria.ScreenerCriteriaSelectorLogic
import atws.activity.screenersv2.criteria.ScreenerCriteriaToggleItem
import atws.app.R
import atws.shared.ui.component.HistogramController
import atws.shared.ui.component.HistogramView
import atws.shared.ui.tooltip.TextTooltip
import atws.shared.ui.tooltip.Tooltip
import column.WebAppColumnsDescriptorWrapper
import com.google.android.material.slider.RangeSlider
import itemdiff.ItemDiffCallback
import java.text.MessageFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.parcelize.Parcelize
import app.view.ViewActionHandler
import resutils.toPixelSize
import selvetro.Filter
import text.TextChecks
import utils.DatePickerDialogFragment
import utils.DatePickerParams
import utils.DatePickerResult
import utils.PrefixedLogger2
import utils.TimePickerDialogFragment
import utils.TimePickerDialogFragmentParams
import utils.TimePickerDialogFragmentResult
import utils.getItemForHolder
import utils.inflateView
import app.webdata.ChartDataResponse

/**
 * offsetProvider returns how many layout positions come before the first data item, which is used
 * to turn layout positions into currentList indices; it counts as 0 when absent. The fragment
 * manager and lifecycle owner carry the picker dialog results back to this adapter.
 */
class ScreenerCriteriaAdapter(
  val activity: BaseActivity,
  private val recyclerView: RecyclerView,
  var listener: CriteriaListener?,
  private val popupListManager: ViewActionHandler,
  private val offsetProvider: (() -> Int)? = null,
  private val fragmentManagerForDatePickerDialog: FragmentManager,
  lifecycleOwnerForDatePickerDialog: LifecycleOwner,
) : ListAdapter<IScreenerCriteriaItem, ScreenerCriteriaAdapter.ScreenerViewHolder>(ItemDiffCallback) {

  /**
   * Holds the info tooltip currently shown, so that the next data change can dismiss it.
   */
  private var tooltip: Tooltip? = null
  private val logger = PrefixedLogger2("Screener.CriteriaAdapter@${hashCode()}")

  init {
    val animator = FocusClearingItemAnimator()
    // With change animations off, a changed row is rebound in place instead of cross-faded between
    // two holders.
    animator.supportsChangeAnimations = false
    recyclerView.itemAnimator = animator

    registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() = onDataChanged()
      override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onDataChanged()
      override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = onDataChanged()
      // The scroll logic works on currentList indices, where a data index is the layout position
      // minus offset. For example, with offset 1 and the last visible layout position 8, the data
      // index is 7. If index 5 is the nearest toggle above it and 2 rows are inserted at 6, the
      // search continues from 6 to the next toggle, for example at 8. The list then scrolls to
      // layout position 9, which brings the inserted rows above that toggle into view.
      override fun onItemRangeInserted(start: Int, count: Int) {
        onDataChanged()
        if (!isPendingScroll) return
        // When count equals the new itemCount, the list was empty before this insert, so a freshly
        // submitted list is never scrolled.
        if (count == itemCount /*new list*/) return
        val offset: Int = offsetProvider?.invoke() ?: 0

        val lm = recyclerView.layoutManager as LinearLayoutManager
        val lastVisiblePositionWithoutOffset = lm.findLastVisibleItemPosition() - offset
        val lastVisibleView: View? = lm.findViewByPosition(lastVisiblePositionWithoutOffset + offset)
        val lastVisibleDataItemPositionToTrack = (lastVisibleView?.layoutParams as? RecyclerView.LayoutParams)
          ?.bindingAdapterPosition
        // Stops when the last visible view cannot be found or has no binding adapter position.
        if (lastVisibleDataItemPositionToTrack == null || lastVisibleDataItemPositionToTrack == RecyclerView.NO_POSITION) return

        // Safety check to prevent IndexOutOfBoundsException (should not happen)
        if (lastVisiblePositionWithoutOffset > currentList.size - 1) {
          logger.warning("Safety check prevented IndexOutOfBoundsException in ScreenerCriteriaListFragment - should not happen")
          return
        }

        // Traverse up to the nearest criteria toggle, stopping at the offset
        var lastVisibleDataItemPositionToTrackPostNotification = lastVisiblePositionWithoutOffset
        // Walks upward from the last visible data index to the nearest toggle, but goes no further
        // than the index equal to offset. If no toggle is found, the last visible index is tracked
        // as it is.
        if (offset <= lastVisiblePositionWithoutOffset) {
          var upwardPosition = lastVisiblePositionWithoutOffset
          while (true) {
            if (currentList[upwardPosition].itemType == IScreenerCriteriaItem.ItemType.CRITERIA_TOGGLE) {
              lastVisibleDataItemPositionToTrackPostNotification = upwardPosition
              break
            }
            if (upwardPosition == offset) break
            upwardPosition--
          }
        }

        // The inserted range ends above the tracked item, so no scrolling is needed
        if (start + count < lastVisibleDataItemPositionToTrackPostNotification)
          return

        // Find the next criteria toggle below the tracked item
        var traversePosition = lastVisibleDataItemPositionToTrackPostNotification + 1
        var newItemsIndex: Int? = null

        // itemCount is the size of currentList here, so the scan ends at the last data item.
        while (traversePosition < itemCount) {
          if (currentList[traversePosition].itemType == IScreenerCriteriaItem.ItemType.CRITERIA_TOGGLE) {
            newItemsIndex = traversePosition
            break
          }
          traversePosition++
        }

        // Converts the found data index back to a layout position. With no toggle below, for
        // example with itemCount 10 and offset 1, the target is 10.
        val nextDataItemPositionAfterNotification: Int =
          newItemsIndex?.plus(offset)
            ?: ((itemCount + offset) - 1) // no toggle found below: go to the last item

        // The target is -1 only when itemCount plus offset is 0.
        if (nextDataItemPositionAfterNotification != -1) {
          lm.scrollToPosition(nextDataItemPositionAfterNotification)
        }
      }

      override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onDataChanged()
      override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onDataChanged()
    })

    // The request keys must match the keys the picker fragments publish their results under.
    // FragmentManager delivers each result once the lifecycle owner is at least STARTED, and it
    // removes the listener when the owner is destroyed.
    fragmentManagerForDatePickerDialog.setFragmentResultListener("DatePickerDialogFragment", lifecycleOwnerForDatePickerDialog) { _: String, bundle: Bundle ->
      onDatePickerResult(bundle)
    }
    fragmentManagerForDatePickerDialog.setFragmentResultListener("TimePickerDialogFragment", lifecycleOwnerForDatePickerDialog) { _: String, bundle: Bundle ->
      onTimePickerResult(bundle)
    }
  }

  /**
   * Sent into the date dialog's extras and returned with its result. hour and minute seed the
   * follow-up time picker, and addClearButton carries the item's error flag through to that
   * picker.
   */
  @Parcelize
  data class DatePickerExtraHolder(
    val filterId: String,
    val isFromValuePressed: Boolean,
    val hour: Int,
    val minute: Int,
    val addClearButton: Boolean
  ) : Parcelable

  /**
   * Carries the chosen date through the time dialog so that the time result can be combined with
   * it into one instant.
   */
  @Parcelize
  data class TimePickerExtraHolder(
    val filterId: String,
    val isFromValuePressed: Boolean,
    val year: Int,
    val monthValue: Int,
    val dayOfMonth: Int,
  ) : Parcelable

  private fun onDataChanged() {
    dismissTooltip()
  }

  /**
   * Set by toggle and filter icon clicks so that the insertion they cause triggers a scroll; only
   * clearItems resets it.
   */
  private var isPendingScroll: Boolean = false

  private fun dismissTooltip() {
    tooltip?.let { it.dismiss() }
    tooltip = null
  }

  /**
   * findCriteria lets the dialog handlers read the current state of an item when a result arrives,
   * rather than the item captured when the row was bound.
   */
  interface CriteriaListener {
    fun onCriteriaSelected(criteriaId: String)
    fun onCriteriaIconClicked(filterId: String)
    fun onRangeChanged(filterId: String, range: FilterPanelItem.ValueRange, allowFrom: Boolean, allowTo: Boolean)
    fun onImportanceSelected(filterId: String, importance: FactorSortPanelItem.FactorDataImportance)
    fun onValueRangeSelected(filterId: String, valueRange: FactorSortPanelItem.FactorDataValueRange)
    fun onPanelBound(filterId: String)
    fun findCriteria(filterId: String): FilterPanelItem?
    fun onNoDataClicked()
  }

  fun clearItems() {
    // Submitting null empties the list, and clearing the flag stops a later list from scrolling
    // because of an old click.
    submitList(null)
    isPendingScroll = false
  }

  /**
   * The casts hold only because onCreateViewHolder chose the holder from the same type id; DIVIDER
   * rows and any other types are left unbound.
   */
  fun bindItem(holder: ScreenerViewHolder, position: Int) {
    val item = currentList[position]
    when (item.itemType) {
      ItemType.CRITERIA_TOGGLE -> (holder as ToggleViewHolder).bind(item as ScreenerCriteriaToggleItem)
      ItemType.FILTER_PANEL -> (holder as FilterPanelViewHolder).bind(item as FilterPanelItem)
      ItemType.FACTOR_SORT_PANEL -> (holder as FactorSortPanelViewHolder).bind(item as FactorSortPanelItem)
      ItemType.COMPANY_COUNT -> (holder as CompanyCountViewHolder).bind(item as CompanyCountItem)
      else -> Unit
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenerViewHolder {
    // Unknown view types fall back to a toggle row.
    return when (viewType) {
      ItemType.CRITERIA_TOGGLE.id -> ToggleViewHolder(parent)
      ItemType.FILTER_PANEL.id -> FilterPanelViewHolder(parent)
      ItemType.FACTOR_SORT_PANEL.id -> FactorSortPanelViewHolder(parent)
      ItemType.COMPANY_COUNT.id -> CompanyCountViewHolder(parent)
      ItemType.DIVIDER.id -> SeparatorViewHolder(parent)
      else -> ToggleViewHolder(parent)
    }
  }

  override fun onBindViewHolder(holder: ScreenerViewHolder, position: Int) {
    bindItem(holder, position)
  }

  override fun getItemViewType(position: Int) = currentList[position].itemType.id

  /**
   * Inflates layoutId into parent, so every subclass only has to name its layout.
   */
  abstract inner class ScreenerViewHolder(parent: ViewGroup, layoutId: Int) : RecyclerView.ViewHolder(inflateView(parent, layoutId))

  inner class SeparatorViewHolder(parent: ViewGroup) :
    ScreenerViewHolder(parent, R.layout.separator_1dp) {
    init {
      itemView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        // Indents the divider by the same horizontal padding that the criteria rows use.
        marginStart = R.dimen.screener_criteria_horizontal_padding.toPixelSize()
      }
    }
  }

  inner class ToggleViewHolder(parent: ViewGroup) : ScreenerViewHolder(parent, R.layout.screener_criteria_toggle_view_holder) {
    private val labelView = itemView.requireViewById<TextView>(R.id.tvLabel)
    private val toggleIcon = itemView.requireViewById<ImageView>(R.id.ivFilterToggle)
    private val toggleSwitch = itemView.requireViewById<SwitchCompat>(R.id.swSelection)
    private val infoButton = itemView.requireViewById<ImageView>(R.id.ivInfo).apply {
      setOnClickListener {
        showInfoTooltip(it)
      }
    }
    private var tooltipText: String? = null

    /**
     * The click listeners are replaced on every bind so that they capture the item now in this
     * row. The flag is set before the listener call so the insertion that follows sees it.
     */
    fun bind(item: ScreenerCriteriaToggleItem) {
      itemView.setOnClickListener {
        isPendingScroll = true
        listener?.onCriteriaSelected(item.filterId)
      }

      labelView.text = item.label

      toggleIcon.visibility = if (item.showFilterIcon) View.VISIBLE else View.GONE
      toggleIcon.isActivated = item.isFilterIconSelected
      toggleIcon.setOnClickListener {
        isPendingScroll = true
        listener?.onCriteriaIconClicked(item.filterId)
      }

      toggleSwitch.isChecked = item.isSelected
      // The description comes from the column descriptor of hmdsColumnId. The info button stays
      // hidden when there is no column id or no description text.
      tooltipText = item.hmdsColumnId?.let { hmdsId ->
        WebAppColumnsDescriptorWrapper.findDescriptor(hmdsId.toInt())?.description
      }
      infoButton.isVisible = TextChecks.hasText(tooltipText)
    }

    private fun showInfoTooltip(view: View) {
      // The tooltip is stored in the adapter field so the next data change dismisses it.
      val textTooltip = TextTooltip(activity, null, tooltipText, Gravity.TOP or Gravity.END, TextTooltip.HighlightMode.NONE, null, true)
      tooltip = textTooltip
      activity.showTooltip(textTooltip, infoButton)
    }

  }

  inner class FilterPanelViewHolder(parent: ViewGroup) :
    ScreenerViewHolder(parent, R.layout.screener_filter_panel_view_holder) {
    private val histogram = itemView.requireViewById<HistogramView>(R.id.histogram)
    private val rangeSlider = itemView.requireViewById<RangeSlider>(R.id.range_slider)
    private val fromInput = itemView.requireViewById<EditText>(R.id.etFrom)
    private val fromLabel = itemView.requireViewById<TextView>(R.id.tvFrom)
    private val fromContainer = itemView.requireViewById<ViewGroup>(R.id.fromContainer)
    private val toInput = itemView.requireViewById<EditText>(R.id.etTo)
    private val toLabel = itemView.requireViewById<TextView>(R.id.tvTo)
    private val toContainer = itemView.requireViewById<ViewGroup>(R.id.toContainer)
    private val greaterLabel = itemView.requireViewById<TextView>(R.id.tvGreaterLabel)
    private val toCaption = itemView.requireViewById<TextView>(R.id.tvToLabel)
    private val histogramContainer = itemView.requireViewById<ViewGroup>(R.id.histogramContainer)
    private val noDataLabel = itemView.requireViewById<TextView>(R.id.tvNoData)
    private val progressBar = itemView.requireViewById<ProgressBar>(R.id.progressBar)
    private val textFieldContainer = itemView.requireViewById<ViewGroup>(R.id.textFieldContainer)
    /**
     * Connects the slider, the histogram and the from/to inputs, so a change made on one of them
     * is reflected in the others and reported through the range listener.
     */
    private val histogramController = HistogramController(
      rangeSlider,
      histogram,
      greaterLabel,
      fromInput,
      fromLabel,
      fromContainer,
      toCaption,
      toInput,
      toLabel,
      toContainer,
    )

    init {
      noDataLabel.setOnClickListener { onNoDataClick() }
    }

    private fun onNoDataClick() {
      listener?.onNoDataClicked()
    }

    fun bind(item: FilterPanelItem) {
      // Notifies the listener on every bind, not only the first.
      listener?.onPanelBound(item.filterId)

      // The listener is replaced on each bind so that it reports against the current filterId,
      // together with the controller's current validity of each bound.
      histogramController.setRangeListener { low, high ->
        listener?.onRangeChanged(
          filterId = item.filterId,
          range = FilterPanelItem.ValueRange(low, high),
          allowFrom = histogramController.isLowerValid,
          allowTo = histogramController.isUpperValid,
        )
      }
      // Shows progress when there is no error and no snapshot yet, or when there is an error but
      // the snapshot is not up to date. An error with an up-to-date snapshot shows the no-data
      // label instead.
      val showProgress = (!item.isError && item.histogramSnapshot == null) ||
        (item.isError && !item.isHistogramSnapshotUpToDate)
      progressBar.isVisible = showProgress
      noDataLabel.isVisible = item.isError && !showProgress
      histogramContainer.isVisible = item.histogramSnapshot != null
      fromContainer.isVisible = item.histogramSnapshot != null
      toContainer.isVisible = item.histogramSnapshot != null
      greaterLabel.isVisible = item.histogramSnapshot != null
      toCaption.isVisible = item.histogramSnapshot != null
      // Adds bottom space under the text fields only in the error state.
      textFieldContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        bottomMargin = if (item.isError) R.dimen.nav_s.toPixelSize() else 0
      }
      val snapshot = item.histogramSnapshot
      val savedRange = item.value
      // The histogram is bound only when both the data and a saved range exist; otherwise the
      // controller keeps its earlier state unless the error branch below resets it.
      if (snapshot != null && savedRange != null) {
        bindHistogram(
          snapshot,
          item.filterDefinition,
          savedRange,
          item.allowShowingFromValueInErrorState,
          item.allowShowingToValueInErrorState,
        )
      }

      // In the error state, the controller is configured with no buckets and infinite chart
      // bounds, so the inputs still work without data. This runs after bindHistogram, so it
      // overrides any histogram bound above.
      if (item.isError) {
        histogramController.apply {
          configure(
            item.filterDefinition.type == Filter.Type.RANGE,
            item.allowShowingFromValueInErrorState,
            item.allowShowingToValueInErrorState,
            item.filterDefinition.validation == true,
            item.filterDefinition.defaultEnabled == true,
          )
          setData(
            Float.NEGATIVE_INFINITY,
            emptyArray(),
            Float.POSITIVE_INFINITY,
            true,
          )
          if (savedRange != null) {
            setRange(savedRange.low, savedRange.high)
          } else {
            setRange(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY)
          }
        }
      }

      // These labels open the date picker, and for time-valued filters the time picker after it.
      fromLabel.setOnClickListener { onFromClick(item, it) }
      toLabel.setOnClickListener { onToClick(item, it) }
    }

    private fun onFromClick(item: FilterPanelItem, view: View) {
      openDatePicker(isLowerRange = true, filterId = item.filterId)
    }

    private fun onToClick(item: FilterPanelItem, view: View) {
      openDatePicker(isLowerRange = false, filterId = item.filterId)
    }

    /**
     * With defaultEnabled true, the value is read as an epoch day, so 1 gives 1970-01-02T00:00.
     * With validation true, it is read as epoch seconds in UTC, so 1 gives 1970-01-01T00:00:01.
     * Any other filter throws, which is why openDatePicker returns early for those filters.
     */
    private fun toDateTime(item: FilterPanelItem, epochValue: Long): LocalDateTime {
      return when {
        item.filterDefinition.defaultEnabled == true -> {
          val localDate = LocalDate.ofEpochDay(epochValue)
          localDate.atStartOfDay()
        }

        item.filterDefinition.validation == true -> {
          LocalDateTime.ofEpochSecond(epochValue, 0, ZoneOffset.UTC)
        }

        else -> {
          throw IllegalArgumentException("Filter must be is_date or is_time")
        }
      }
    }

    /**
     * Reads the item fresh through the listener and does nothing if the listener or the item is
     * missing. The initial date is the saved end of the range if it is finite, otherwise the chart
     * start or end of the snapshot, otherwise the current time.
     */
    private fun openDatePicker(isLowerRange: Boolean, filterId: String) {
      listener?.findCriteria(filterId)?.also { item ->
        if (item.filterDefinition.defaultEnabled != true && item.filterDefinition.validation != true)
          return

        val savedValue = if (isLowerRange)
          item.value?.low
        else
          item.value?.high

        // An infinite value marks an open end of the range, so it cannot be used as a date.
        val defaultDate = if (savedValue == null || savedValue.isInfinite()) {
          if (isLowerRange) {
            item.histogramSnapshot
              ?.chartStart
              ?.let { t -> toDateTime(item, t.toLong()) }
          } else {
            item.histogramSnapshot
              ?.chartEnd
              ?.let { t -> toDateTime(item, t.toLong()) }
          } ?: LocalDateTime.now()
        } else {
          toDateTime(item, savedValue.toLong())
        }

        // The default hour and minute go into the extras and not into the date parameters, because
        // only the time picker that may follow uses them.
        DatePickerDialogFragment.show(
          fragmentManagerForDatePickerDialog,
          DatePickerParams(defaultDate.year, defaultDate.monthValue, defaultDate.dayOfMonth, item.isError),
          bundleOf(
            DATE_PICKER_EXTRA_KEY to DatePickerExtraHolder(
              filterId,
              isLowerRange,
              defaultDate.hour,
              defaultDate.minute,
              item.isError
            )
          )
        )
      }
    }

    /**
     * The chart bounds and the metrics are converted into slider units through
     * ScreenerCriteriaSelectorLogic.toPixels before they reach the controller. requireNotNull
     * throws if the snapshot has no chart start or end.
     */
    private fun bindHistogram(
      snapshot: ChartDataResponse,
      filterDefinition: Filter.Criterion,
      range: FilterPanelItem.ValueRange,
      isLowerRangeVisible: Boolean,
      isUpperRangeVisible: Boolean
    ) {
      histogramController.apply {
        configure(
          filterDefinition.type == Filter.Type.RANGE,
          isLowerRangeVisible,
          isUpperRangeVisible,
          filterDefinition.validation == true,
          filterDefinition.defaultEnabled == true
        )

        val selectorLogic = ScreenerCriteriaSelectorLogic
        val chartMin = selectorLogic.toPixels(requireNotNull(snapshot.chartStart).toFloat(), filterDefinition)
        val chartMax = selectorLogic.toPixels(requireNotNull(snapshot.chartEnd).toFloat(), filterDefinition)

        val metrics = snapshot.metrics
        val scaledMetrics = ArrayList<Double>(metrics.size)
        for (metric in metrics) scaledMetrics.add(ScreenerCriteriaSelectorLogic.toPixels(metric.toFloat(), filterDefinition).toDouble())
        val buckets: Array<FloatArray> = buildHistogramBuckets(scaledMetrics, snapshot.counts, snapshot.filteredCounts)

        histogramController.setData(chartMin, buckets, chartMax, false)
        histogramController.setRange(range.low, range.high)
      }
    }

    // Each bucket holds the metric, the count and the filtered count
    private fun buildHistogramBuckets(metrics: List<Number>, counts: List<Number>, filteredCounts: List<Number>): Array<FloatArray> {
      // The bucket count is the length of the shortest list; with sizes 10, 9 and 9, the tenth
      // metric is dropped and 9 buckets are built.
      val min: Int = minOf(metrics.size, minOf(counts.size, filteredCounts.size))
      return Array(min) { bucket ->
        FloatArray(3) { column ->
          when (column) {
            0 -> metrics[bucket].toDouble().toFloat()
            // The counts are truncated to whole numbers before they are stored as floats.
            1 -> counts[bucket].toInt().toFloat()
            else -> filteredCounts[bucket].toInt().toFloat()
          }
        }
      }
    }
  }

  /**
   * Shows the value range and importance chosen for a factor, and opens popup lists to change
   * them.
   */
  inner class FactorSortPanelViewHolder(parent: ViewGroup) : ScreenerViewHolder(parent, R.layout.screener_factor_sort_panel_view_holder) {
    private val valuesLabel: TextView = itemView.findViewById<TextView>(R.id.tvValuesSelector)
    private val importanceBackground = itemView.requireViewById<View>(R.id.importanceSelectorBackground)
    private val valueBackground = itemView.requireViewById<View>(R.id.valueSelectorBackground)
    private val importanceText: TextView = itemView.findViewById<TextView>(R.id.tvImportanceSelector)
    private val importanceIcon: View = itemView.findViewById<View>(R.id.ivImportanceSelector)

    init {
      importanceBackground.setOnClickListener { onImportanceClick() }
      valueBackground.setOnClickListener { onValueRangeClick() }
    }

    private fun onImportanceClick() {
      showImportancePicker()
    }

    private fun onValueRangeClick() {
      showValueRangePicker()
    }

    /**
     * Resolves the item for this holder through getItemForHolder at selection time, and sends
     * nothing when no item comes back.
     */
    private fun FactorSortPanelItem.FactorDataImportance.select(adapter: ScreenerCriteriaAdapter) {
      getItemForHolder(this@FactorSortPanelViewHolder, adapter.currentList, FactorSortPanelItem::class.java)
        ?.also { item ->
          adapter.listener?.onImportanceSelected(item.filterId, this)
        }
    }

    private fun FactorSortPanelItem.FactorDataValueRange.select(adapter: ScreenerCriteriaAdapter) {
      getItemForHolder(this@FactorSortPanelViewHolder, adapter.currentList, FactorSortPanelItem::class.java)
        ?.also { item ->
          adapter.listener?.onValueRangeSelected(item.filterId, this)
        }
    }

    fun bind(item: FactorSortPanelItem) {
      valuesLabel.text = item.valueRange.label
      importanceText.text = item.importance.label
      // The importance chip is hidden whenever the value range is NO_PREFERENCE.
      val showImportanceChip = item.valueRange != FactorSortPanelItem.FactorDataValueRange.NO_PREFERENCE
      importanceBackground.isVisible = showImportanceChip
      importanceText.isVisible = showImportanceChip
      importanceIcon.isVisible = showImportanceChip
    }

    private fun showImportancePicker() {
      // Passes every enum entry, the current label, an id mapper and a label mapper to the popup,
      // and the chosen entry is routed through select.
      getItemForHolder(this, currentList, FactorSortPanelItem::class.java)?.also { item ->
        popupListManager.bindView(
          importanceBackground,
          FactorSortPanelItem.FactorDataImportance.entries,
          item.importance.label,
          { it: FactorSortPanelItem.FactorDataImportance -> it.id.toString() },
          { it: FactorSortPanelItem.FactorDataImportance -> it.label },
        ) { importance: FactorSortPanelItem.FactorDataImportance ->
          importance.select(this@ScreenerCriteriaAdapter)
        }
      }
    }

    private fun showValueRangePicker() {
      getItemForHolder(this, currentList, FactorSortPanelItem::class.java)?.also { item ->
        popupListManager.bindView(
          valueBackground,
          FactorSortPanelItem.FactorDataValueRange.entries,
          item.valueRange.label,
          { it: FactorSortPanelItem.FactorDataValueRange -> it.id.toString() },
          { it: FactorSortPanelItem.FactorDataValueRange -> it.label },
        ) { valueRange: FactorSortPanelItem.FactorDataValueRange ->
          valueRange.select(this@ScreenerCriteriaAdapter)
        }
      }
    }
  }

  inner class CompanyCountViewHolder(parent: ViewGroup) : ScreenerViewHolder(parent, R.layout.screener_company_count_view_holder) {
    private val countView = itemView.findViewById<TextView>(R.id.tvCompanyCount)
    /**
     * The pattern is formatted with Locale.ENGLISH, so the digit grouping does not follow the
     * device locale.
     */
    private val formatter = MessageFormat(itemView.resources.getText(R.string.X_COMPANIES).toString(), Locale.ENGLISH)

    fun bind(item: CompanyCountItem) {
      val count: Int? = item.count
      // A null count shows a dash instead of a number.
      countView.text = formatter.format(arrayOf<Any>(count ?: "—"))
    }
  }

  /**
   * The picked amount is clamped to the chart bounds of the snapshot, and a missing bound leaves
   * that side unclamped. For example, with chart 100..200 and current range 120..180, picking
   * "from" 250 clamps to 200 and gives low = min(200, 180), so the range is 180..180. Picking "to"
   * 90 clamps to 100 and gives high = max(100, 120), so the range is 120..120.
   */
  private fun applyRangeUpdate(item: FilterPanelItem, isFromValuePressed: Boolean, amount: Float?) {
    val amountInRange: Float? = amount?.coerceIn(item.histogramSnapshot?.chartStart?.toFloat(), item.histogramSnapshot?.chartEnd?.toFloat())
    val currentRange: FilterPanelItem.ValueRange? = item.value
    val newRange = when {
      // With no saved range, the picked side is set and the other side stays open.
      currentRange == null && amountInRange != null -> FilterPanelItem.ValueRange(
        if (isFromValuePressed) amountInRange else Float.NEGATIVE_INFINITY,
        if (!isFromValuePressed) amountInRange else Float.POSITIVE_INFINITY
      )

      // A cleared value opens the pressed side of the range
      currentRange != null && amountInRange == null -> FilterPanelItem.ValueRange(
        if (!isFromValuePressed) currentRange.low else Float.NEGATIVE_INFINITY,
        if (isFromValuePressed) currentRange.high else Float.POSITIVE_INFINITY
      )

      // The pressed end is limited so it never crosses the other end, which is kept.
      currentRange != null && amountInRange != null -> {
        FilterPanelItem.ValueRange(
          if (!isFromValuePressed) currentRange.low else minOf(amountInRange, currentRange.high),
          if (isFromValuePressed) currentRange.high else maxOf(amountInRange, currentRange.low)
        )
      }

      else -> return
    }

    // The pressed side is allowed only if a value was picked, and the other side keeps the item's
    // stored flag.
    listener?.onRangeChanged(
      filterId = item.filterId,
      range = newRange,
      allowFrom = if (isFromValuePressed) amountInRange != null else item.allowShowingFromValueInErrorState,
      allowTo = if (!isFromValuePressed) amountInRange != null else item.allowShowingToValueInErrorState
    )
  }

  /**
   * Results without the extras holder are ignored. A null date result means the value was cleared,
   * and it goes to applyRangeUpdate as null.
   */
  private fun onDatePickerResult(bundle: Bundle) {
    val datePickerExtra = bundle.getBundle("EXTRA")?.getParcelable<DatePickerExtraHolder>(DATE_PICKER_EXTRA_KEY) ?: return
    listener?.findCriteria(datePickerExtra.filterId)?.also { item ->
      val datePickerResult = bundle.getParcelable<Parcelable>("RESULT_KEY") as? DatePickerResult
      // Time-valued filters open the time picker with the chosen date and stop there. Date filters
      // are applied at once.
      if (datePickerResult != null && item.filterDefinition.validation == true) {
        // Pick Hour Minute
        TimePickerDialogFragment.showDialog(
          fragmentManagerForDatePickerDialog,
          TimePickerDialogFragmentParams(datePickerExtra.hour, datePickerExtra.minute, datePickerExtra.addClearButton),
          bundleOf(
            TIME_PICKER_EXTRA_KEY to TimePickerExtraHolder(
              item.filterId,
              datePickerExtra.isFromValuePressed,
              datePickerResult.year,
              datePickerResult.monthValue,
              datePickerResult.dayOfMonth
            )
          )
        )
      } else {
        // A date becomes its epoch day, so 1970-01-11 gives 10f.
        val amount = datePickerResult?.let { result -> LocalDate.of(result.year, result.monthValue, result.dayOfMonth).toEpochDay().toFloat() }
        applyRangeUpdate(item, datePickerExtra.isFromValuePressed, amount)
      }
    }
  }

  /**
   * Combines the carried date with the picked hour and minute into UTC epoch seconds, so
   * 1970-01-01 01:00 gives 3600f. A null result means the value was cleared.
   */
  private fun onTimePickerResult(bundle: Bundle) {
    val timePickerExtra = bundle.getBundle("EXTRA")?.getParcelable<TimePickerExtraHolder>(TIME_PICKER_EXTRA_KEY) ?: return
    listener?.findCriteria(timePickerExtra.filterId)?.also { item ->
      val timePickerResult = bundle.getParcelable<Parcelable>("RESULT_KEY") as? TimePickerDialogFragmentResult
      val amount = timePickerResult?.let {
        LocalDateTime.of(
          timePickerExtra.year, timePickerExtra.monthValue, timePickerExtra.dayOfMonth, it.hourOfDay, it.minute
        ).toEpochSecond(ZoneOffset.UTC).toFloat()
      }
      applyRangeUpdate(item, timePickerExtra.isFromValuePressed, amount)
    }
  }

  /**
   * Clears the focus of items that move vertically or are removed before animating them.
   */
  class FocusClearingItemAnimator : DefaultItemAnimator() {
    override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
      // Only rows that change their vertical position lose focus, so a purely horizontal move
      // keeps it.
      if (fromY != toY) {
        val editText: View = holder.itemView
        editText.clearFocus()
      }
      return super.animateMove(holder, fromX, fromY, toX, toY)
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
      val editText: View = holder.itemView
      editText.clearFocus()
      return super.animateRemove(holder)
    }
  }

  companion object {
    /**
     * Keys under which the holders are stored in the extras bundle passed to each picker dialog.
     */
    private const val DATE_PICKER_EXTRA_KEY = "DATE_PICKER_EXTRA_KEY"
    private const val TIME_PICKER_EXTRA_KEY = "TIME_PICKER_EXTRA_KEY"
  }
}
