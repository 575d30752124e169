/*
 * Shows one market data value cell. After the base class binds the text, an empty value (ignoring
 * Unicode formatting characters) is replaced by a dash in the primary theme color, with no
 * background.
 */
package app.sydalio

import android.view.View
import app.model.ColumnItem
import atws.app.R
import atws.shared.sydalio.WebAppBasedViewHolder
import atws.shared.sydalio.WebAppColumn
import atws.shared.util.BaseUIUtil

class MarketDataValueViewHolder(column: WebAppColumn<*>, parent: View) :
    WebAppBasedViewHolder(column, parent, R.id.market_data_value, 0, false) {

  private val primaryColor: Int = BaseUIUtil.getThemeColorForView(parent, R.attr.fg_primary)

  override fun bind(position: Int, item: ColumnItem?) {
    super.bind(position, item)
    val text = BaseUIUtil.removeUnicodeFormattingCharacters(textView().text.toString())
    if (text.isEmpty()) {
      val textView = textView()
      textView.text = "-"
      textView.setTextColor(primaryColor)
      textView.background = null
    }
    // When an image view exists, exactly one of image and text is visible, chosen by whether the
    // image has a drawable.
    imageView?.let {
      val hasImage = it.drawable != null
      it.visibility = if (hasImage) View.VISIBLE else View.GONE
      textView().visibility = if (hasImage) View.GONE else View.VISIBLE
    }
  }
}
