/*
 * Shows a market open or close countdown in a TextView and refreshes it every second from a
 * java.util.Timer. showRecord stores the record and starts the timer once. Each tick reads the
 * latest record through an AtomicReference on the timer thread and posts the formatting to the
 * view. stop is final, because every later showRecord call returns at once.
 */
package atws.shared.util

import resources.StringResources
import app.resources.ColorIds
import app.resources.StringIds

import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import androidx.core.util.component1
import androidx.core.util.component2

import control.Record

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

import kotlin.concurrent.timerTask

class TimedTextUpdater(val textView: TextView, private val highlightEnabled: Boolean) {
    private var timer: Timer? = null
    private var cancelled = false
    private var compact = false
    private val highlightColor = BaseUIUtil.getThemeColor(textView.context, ColorIds.countdown_highlight_color)
    private val currentRecord = AtomicReference<Record?>()

    fun createUpdateTask(): TimerTask = timerTask {
        currentRecord.get()?.let { rec ->
            textView.post {
                // A null countdown leaves the current text in place, and compact picks the short
                // reopen string.
                RecordUiUtils.getMarketCountdown(rec, true)?.let { (showReopenMessage, countdown) ->
                    val stringId = if (showReopenMessage) {
                        if (compact) StringIds.market_reopen_countdown_short else StringIds.market_reopen_countdown
                    } else {
                        StringIds.market_countdown
                    }
                    var countdownText: CharSequence = StringResources.formatString(stringId, countdown)
                    val target = textView
                    if (highlightEnabled && RecordUiUtils.isOpeningSoon(rec)) {
                        countdownText = SpannableString(countdownText).apply {
                            // The highlight runs from the first occurrence of the countdown text
                            // to the end of the string.
                            val start = this.indexOf(countdown)
                            setSpan(ForegroundColorSpan(highlightColor), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    target.text = countdownText
                }
            }
        }
    }

    fun stop() {
        cancelled = true
        timer?.cancel()
        timer = null
        currentRecord.set(null)
    }

    fun showRecord(record: Record, compact: Boolean) {
        if (cancelled) return
        currentRecord.set(record)
        this.compact = compact

        // Without an open or close time the view's visibility is not changed and no timer is
        // started, but the record is still stored for a timer that is already running.
        if (record.marketOpenTime() != null || record.marketCloseTime() != null) {
            BaseUIUtil.setVisibleOrGone(textView, true)
            // Only one timer ever runs, so later calls just swap the record and the compact flag.
            if (timer == null) {
                timer = Timer().also {
                    // The first tick runs at once, then one runs every second.
                    it.schedule(createUpdateTask(), 0, DateUtils.SECOND_IN_MILLIS)
                }
            }
        }
    }
}
