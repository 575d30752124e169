/*
 * Drives a promo banner whose title, description and three buttons are looked up once at
 * construction, so a missing view id throws right away. show makes the banner visible, sets its
 * text and binds the buttons; hide sets it to GONE so it takes no layout space.
 */
package app.talbenex

import android.view.View
import android.widget.TextView
import atws.app.R

class ThemePromoBannerView(container: View) {
    private val root: View = container

    private val titleView: TextView = container.requireViewById(R.id.tvTitle)
    private val descView: TextView = container.requireViewById(R.id.tvDesc)

    private val enableButton: View = container.requireViewById(R.id.btnEnable)
    private val maybeLaterButton: View = container.requireViewById(R.id.btnMaybeLater)
    private val closeButton: View = container.requireViewById(R.id.ivClose)

    fun hide() {
        root.visibility = View.GONE
    }

    fun show(
        title: CharSequence,
        desc: CharSequence,
        onEnable: Runnable,
        onMaybeLater: Runnable,
        onClose: Runnable
    ) {
        root.visibility = View.VISIBLE
        titleView.text = title
        descView.text = desc

        // Each button hides the banner before running its callback, and each call to show replaces
        // the listeners, so only the latest callbacks run.
        enableButton.setOnClickListener { hide(); onEnable.run() }
        maybeLaterButton.setOnClickListener { hide(); onMaybeLater.run() }
        closeButton.setOnClickListener { hide(); onClose.run() }
    }
}
