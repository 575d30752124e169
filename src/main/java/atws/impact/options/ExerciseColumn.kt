/*
 * Renders the expiry cell for portfolio rows. It reads a day count from symbolCode and an
 * expiration from secIdType, then shows the date as "MMM d, yyyy" followed by a day label on a
 * rounded background colored by how close expiry is. It also updates the zigzag icon from
 * displaySide through OptionExerciseUtil. Rows that are not PortfolioRow leave the views
 * unchanged.
 */
package atws.impact.options

import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.ui.RoundedBackgroundSpan
import atws.shared.ui.table.BaseColumn
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.FieldIdsProvider
import atws.shared.util.BaseUIUtil
import atws.shared.util.OptionExerciseUtil
import java.text.SimpleDateFormat
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import app.rows.PortfolioRow
import resources.ResourceUtils
import app.logging.StringUtils
import utils.DateUtils2
import utils.Logger

class ExerciseColumn : BaseColumn(), FieldIdsProvider {

	override fun getFieldIds(): Array<Int> {
		return arrayOf(
			MarketDataField.CALENDAR_DAYS_TO_LTD,
			MarketDataField.OPTION_EXERCISE_SHORT_DESCRIPTION,
			MarketDataField.OPTION_EXERCISE_EXPIRATION,
			MarketDataField.OPTION_EXERCISE_ZIGZAG
		)
	}

	override fun createCell(view: View?): ColumnRenderer = ExerciseCellHolder(view)

	class ExerciseCellHolder(itemView: View?) : ColumnRenderer(itemView) {

		var descriptionView: TextView? = itemView?.findViewById(R.id.DESCRIPTION)
		val zigzagView: View? = itemView?.findViewById(R.id.zigzagIcon)
		// Formats the parsed expiration for display. The expiration itself is parsed with
		// DateUtils2.compactDateFormat.
		val dateFormat = SimpleDateFormat("MMM d, yyyy")

		override fun bindData(row: ColumnItem) {
			if (row is PortfolioRow) {

				val position = row.portfolioItem
				if (position != null) {
					var symbolCode = row.portfolioItem?.symbolCode

					// A missing symbolCode shows EXPIRED and skips the date entirely.
					if (StringUtils.isNull(symbolCode)) {
						descriptionView!!.text = ResourceUtils.getString(R.string.EXPIRED)
					} else {
						// The text is cleared first, so it stays empty if the count fails to parse
						// or the expiration is empty.
						descriptionView!!.text = ""
						try {
							// symbolCode is read as a day count. A non-numeric value is logged and
							// the description text is left empty on this bind.
							val daysToExpiration = Integer.parseInt(symbolCode)
							// A count of 0 shows TODAY and 1 shows TOMORROW. Any other count, such
							// as 12, becomes "12" followed by DAY_SHORT.
							symbolCode = when (daysToExpiration) {
								0 -> ResourceUtils.getString(R.string.TODAY)
								1 -> ResourceUtils.getString(R.string.TOMORROW)
								else -> "$symbolCode${ResourceUtils.getString(R.string.DAY_SHORT)}"
							}
							val expiration = position.secIdType
							if (!expiration.isNullOrEmpty()) {
								val date = DateUtils2.compactDateFormat.parse(expiration)
								val shortExpiration = dateFormat.format(date)

								val dateColor = BaseUIUtil.themeColor(descriptionView, R.attr.impact_fg_strong)
								val daysColor =
									BaseUIUtil.themeColor(descriptionView, if (daysToExpiration >= 7) R.attr.impact_grey else R.attr.impact_warning)

								// the days part after the date is drawn on a rounded background
								val spannable = SpannableString("$shortExpiration  $symbolCode ")
								spannable.setSpan(
									RoundedBackgroundSpan(dateColor, daysColor, 8f),
									shortExpiration.length + 1,
									spannable.length,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
								)
								descriptionView!!.text = spannable
							}
						} catch (e: NumberFormatException) {
							Logger.logError("days to expiration is not a number: $symbolCode")
						}
					}

					// The zigzag update runs whenever a position exists, including expired rows
					// and rows whose count failed to parse.
					zigzagView?.let {
						val exerciseStyle = position.displaySide
						OptionExerciseUtil.updateVisibility(it, exerciseStyle)
					}
				} else {
					Logger.logError("no position for row: $row")
				}
			}
		}
	}
}
