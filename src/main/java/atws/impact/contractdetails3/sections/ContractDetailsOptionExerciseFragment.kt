/*
 * Shows an option-exercise section on the contract details screen that appears only for options
 * with fewer than 8 days left to expiration, offering close, roll-over and exercise actions.
 * onViewReady builds the view model from the fragment arguments, binds the views and attaches the
 * click handlers. Each record update arrives through setRecord2, which stores the record, parses
 * the days left, toggles the section's visibility and fills the header. Each action button
 * disables itself when tapped so it can't be tapped twice, and onResumeGuarded enables all three
 * again. The close action needs a record that setRecord2 has already delivered.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsHost
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import control.Record
import app.logging.StringUtils
import app.locale.LanguageManager
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.nav.AppFacade
import portfolio.PositionUtils
import resources.StringResources

class ContractDetailsOptionExerciseFragment :
    BaseContractDetailsFragment<BaseSubscription>(),
    ContractDetailsHost {

    private var sectionHeader: TextView? = null

    /**
     * Starts at Int.MAX_VALUE, so the section stays hidden until a record with a parseable day
     * count arrives. When a later record has an empty day string, the previous value is kept.
     */
    private var daysToExercise: Int? = Int.MAX_VALUE
    /**
     * Latest record from setRecord2. It is null until the first update, and the close action does
     * nothing else while it is null.
     */
    private var record: Record? = null

    /**
     * Set in onViewReady; the click handlers read it, so they must not run before the view is
     * ready.
     */
    private lateinit var cdData: ContractDetailsViewModel

    private var closeItView: View? = null
    private var rollItOverView: View? = null
    private var exerciseItView: View? = null

    override fun onViewReady(v: View, savedInstanceState: Bundle?) {
        super.onViewReady(v, savedInstanceState)

        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments.
        cdData = ContractDetailsViewModel(requireArguments())

        sectionHeader = v.findViewById(R.id.section_header)

        // apply returns the view itself, so each field keeps the view together with its listener.
        closeItView = v.findViewById<View>(R.id.close_it).apply { setOnClickListener(::onCloseItClick) }
        rollItOverView = v.findViewById<View>(R.id.roll_it_over).apply { setOnClickListener(::onRollItOverClick) }
        exerciseItView = v.findViewById<View>(R.id.exercise_it).apply { setOnClickListener(::onExerciseItClick) }

        // The help view is optional; when the layout lacks it, no FAQ link is bound.
        v.findViewById<View?>(R.id.help_me_decide)?.apply { LinksUtils2.bindFaqClick(this, "options_help_me_decide") }
        // Flip image according to layout direction
        v.findViewById<ImageView?>(R.id.image)?.rotationY = if (BaseUIUtil.isRtl()) 180f else 0f
    }

    private fun onCloseItClick(v: View) {
        // Stays disabled until onResumeGuarded, also when no record is available and nothing
        // opens.
        closeItView?.isEnabled = false

        val record = record
        if (record != null) {
            // Uses the record stored by setRecord2 rather than the view model's record, together
            // with the view model's contract details data.
            ContractDetailsActUtils.startOrderActivity(
                this,
                record,
                null,
                cdData.getContractDetailsData(),
                'B',
                true
            )
        } else {
            logger().warning(".onViewCreatedGuarded can't execute close it action. No data to do it")
        }
    }

    private fun onRollItOverClick(v: View) {
        rollItOverView?.isEnabled = false

        // The button stays disabled until onResumeGuarded.
        ContractDetailsActUtils.openOptionChain(this, cdData, true, logger())
    }

    private fun onExerciseItClick(v: View) {
        exerciseItView?.isEnabled = false

        // When the fragment is detached there is no activity, so nothing opens, but the button
        // stays disabled.
        activity?.let { activity ->
            AppFacade.getHistoryStore().startActivityWithName(activity, cdData.getRecord().getConidExchange())
        }
    }

    override fun setRecord2(record: Record) {
        this.record = record

        // Update UI
        getRootView()?.let { rootView ->
            val numString = record.getDaysToExpiration()
            // A null or empty string skips parsing and keeps the last parsed day count.
            if (StringUtils.isNotEmpty(numString)) {
                try {
                    daysToExercise = numString!!.toInt()
                } catch (e: NumberFormatException) {
                    logger().warning(".updateUiFromRecord. Can't parse string '$numString' to int")
                    // A non-numeric value ends the update early, leaving the visibility and the
                    // header as they were.
                    return
                }
            }

            // Show only if fewer than 8 days remain
            val isVisible = record.isOption() && compareValues(daysToExercise, 8) < 0

            // check current visibility to avoid relayout
            val currentlyVisible = rootView.visibility == View.VISIBLE
            // For example, "5" parses to 5, which is below 8, so the section shows; "8" gives 8,
            // which is not below 8, so it hides.
            if (currentlyVisible != isVisible) {
                BaseUIUtil.setVisibleOrGone(rootView, isVisible)
            }

            // Init dependent and static UI elements, if visible
            if (rootView.visibility == View.VISIBLE) {
                // The exercise button is shown only for positions that
                // PositionUtils.isExitStrategyEligible accepts for this record.
                exerciseItView?.let {
                    BaseUIUtil.setVisibleOrGone(it, PositionUtils.isExitStrategyEligible(record))
                }

                // 0 gives the today header and 1 gives tomorrow. Any other count, such as 5, is
                // formatted into a days template with "5" wrapped for bidi text. Non-default
                // languages use a separate template.
                sectionHeader?.let { sectionHeader ->
                    sectionHeader.text = when (daysToExercise) {
                        0 -> StringResources.get(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TODAY)
                        1 -> StringResources.get(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TOMORROW)
                        else -> {
                            if (LanguageManager.isDefaultLanguage()) {
                                StringResources.format(
                                    R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS,
                                    BaseUIUtil.wrapWithBidi(daysToExercise.toString())
                                )
                            } else {
                                StringResources.format(
                                    R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS_NON_ENGLISH,
                                    BaseUIUtil.wrapWithBidi(daysToExercise.toString())
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loading state is ignored by this section.
     */
    override fun setLoading2(b: Boolean) {
    }

    /**
     * Declares the three market data fields this section asks for in its rows.
     */
    override fun getRowFlags(): FlagSet {
        return FlagSet(MarketDataField.tag10, MarketDataField.tag60, MarketDataField.tag135)
    }

    /**
     * Re-enables every action disabled by a tap, so the actions work again after the user comes
     * back from the screen they opened.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        closeItView?.isEnabled = true
        rollItOverView?.isEnabled = true
        exerciseItView?.isEnabled = true
    }

    override fun getFragmentName(): String =
        "ContractDetailsOptionExerciseFragment"

    companion object {
    }
}
