/*
 * Draws attention to two screen targets by pulsing a highlighter view over each one, driven by a
 * bit mask read from ConfigStorage. The mask is read once at construction; if no bit is set, no
 * animator is created and every public method does nothing. One shared animator pulses a single
 * highlighter at a time, choosing the market-data one before the page-config one. restartHighlight
 * clears the dismissed view's bit and moves the pulse to the next candidate. Scrolling the app bar
 * away from fully expanded pauses the pulse, and returning to expanded resumes it.
 */
package atws.activity.contractdetails4

import android.animation.Animator
import android.animation.AnimatorInflater
import android.view.View

import atws.app.R
import atws.shared.persistent.ConfigStorage

import com.google.android.material.appbar.AppBarLayout

class HighlighterAnimator(private val m_mktDataExpHighlighter: View,
                          private val m_pageConfigBtnHighlighter: View,
                          appBarLayout: AppBarLayout) {

    private var highlightedView: View?
    private val highlightAnim: Animator?

    init {
        highlightedView = null
        val config = persistentStorage
        // Missing storage is treated as an empty mask, which leaves both highlighters GONE and
        // creates no animator.
        val highlightBits = config?.qd4ItemsHighlight ?: 0
        updateHighlighters(highlightBits)
        highlightAnim = if (highlightBits == 0) {
            null
        } else {
            // Example: mask 5 sets both FM_STRIP and PAGE_CONFIG, so the market-data highlighter
            // pulses first; once its bit is cleared the mask becomes 4 and the page-config
            // highlighter takes over.
            val animator = AnimatorInflater.loadAnimator(m_mktDataExpHighlighter.context, R.animator.pulsing_anim)
            applyHighlightState(animator, highlightBits)
            appBarLayout.addOnOffsetChangedListener(AppBarOffsetListener())
            animator
        }
    }

    private fun updateHighlighters(highlightBits: Int) {
        updateVisibility(highlightBits, FM_STRIP, m_mktDataExpHighlighter)
        updateVisibility(highlightBits, PAGE_CONFIG, m_pageConfigBtnHighlighter)
    }

    private fun updateVisibility(highlightBits: Int, bitField: Int, animTarget: View) {
        // A view that is already GONE stays GONE even when its bit is set, and only
        // showHighlighter can bring it back; a view with its bit set otherwise becomes INVISIBLE
        // until startHighlight makes it VISIBLE.
        animTarget.visibility = if (((highlightBits and bitField) != 0) && (animTarget.visibility != View.GONE)) View.INVISIBLE else View.GONE
    }

    private fun applyHighlightState(animator: Animator, highlightBits: Int) {
        // The branch order sets the priority: the market-data highlighter wins whenever its bit is
        // set and it is not GONE.
        when {
            ((highlightBits and FM_STRIP) != 0) && (m_mktDataExpHighlighter.visibility != View.GONE) ->
                startHighlight(animator, m_mktDataExpHighlighter)
            ((highlightBits and PAGE_CONFIG) != 0) && (m_pageConfigBtnHighlighter.visibility != View.GONE) ->
                startHighlight(animator, m_pageConfigBtnHighlighter)
            else -> {
                highlightedView = null
                animator.cancel()
            }
        }
    }

    private fun startHighlight(animator: Animator, view: View) {
        val hv = highlightedView
        // Retargeting only when the target changes keeps the current pulse from restarting, and
        // the previously pulsing view drops back to INVISIBLE.
        if (hv !== view) {
            hv?.visibility = View.INVISIBLE
            view.visibility = View.VISIBLE
            animator.setTarget(view)
            animator.start()
            highlightedView = view
        }
    }

    fun restartHighlight(highlighterView: View) {
        highlightAnim?.let {
            val state: ConfigStorage? = persistentStorage
            // Only a true result from clearHighlightBit for one of the two known highlighters
            // leads to re-reading the mask; a null storage or any other view leaves everything as
            // it is.
            val needReset = state != null && when (highlighterView) {
                m_mktDataExpHighlighter -> state.clearHighlightBit(FM_STRIP)
                m_pageConfigBtnHighlighter -> state.clearHighlightBit(PAGE_CONFIG)
                else -> false
            }
            if (needReset) {
                val highlightBits = state!!.qd4ItemsHighlight
                updateHighlighters(highlightBits)
                applyHighlightState(it, highlightBits)
            }
        }
    }

    fun pauseHighlight() {
        highlightAnim?.let {
            // Pausing also hides the highlighted view, so a frozen pulse frame is not left on
            // screen.
            highlightedView?.visibility = View.INVISIBLE
            it.pause()
        }
    }

    fun resumeHighlight() {
        highlightAnim?.let {
            highlightedView?.visibility = View.VISIBLE
            it.resume()
        }
    }

    fun showHighlighter(highlighterView: View) {
        highlightAnim?.let { animator ->
            val state = persistentStorage
            val needHighlight = highlighterView === m_mktDataExpHighlighter || highlighterView === m_pageConfigBtnHighlighter
            // A highlighter is revived only if it is one of the two known views and is currently
            // GONE; selection is then re-run against the stored mask, which may still pick the
            // other view.
            if (state != null && needHighlight && (highlighterView.visibility == View.GONE)) {
                highlighterView.visibility = View.INVISIBLE
                applyHighlightState(animator, state.qd4ItemsHighlight)
            }
        }
    }

    private inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
            // An offset of 0 means the app bar is fully expanded; any other offset pauses the
            // pulse.
            if (i == 0) {
                resumeHighlight()
            } else {
                pauseHighlight()
            }
        }
    }

    private val persistentStorage: ConfigStorage?
        get() = ConfigStorage.instance

    companion object {
        // Bits of the stored highlight mask.
        private const val FM_STRIP = 1
        /**
         * PAGE_CONFIG has the value 4, so a mask of 5 holds both bits.
         */
        private const val PAGE_CONFIG = 1 shl 2
    }
}
