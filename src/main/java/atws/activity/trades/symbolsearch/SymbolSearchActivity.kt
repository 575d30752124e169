/*
 * Hosts the symbol search screen as one main fragment built from the launching intent's extras,
 * with the header hidden and the window resizing for the keyboard. The companion's
 * launchSymbolSearch builds that intent and starts it through a result launcher.
 */
package atws.activity.trades.symbolsearch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import atws.activity.base.FragmentHostActivity

class SymbolSearchActivity : FragmentHostActivity() {
  override fun onCreateContent(bundle: Bundle?) {
    disableHeader()
    super.onCreateContent(bundle)
  }

  override fun createMainFragment(): SymbolSearchFragment {
    // Every extra set by launchSymbolSearch reaches the fragment through this bundle.
    return SymbolSearchFragment.newInstance(intent.extras)
  }

  override fun isThemeable(): Boolean = true
  override fun isMaxWidthDisabled(): Boolean = true

  override fun hasAdjustResizeMode(): Boolean = true
  override fun isImpactApp(): Boolean = false

  override fun getSubscriptionName(): String = "SymbolSearchActivity"
  
  companion object {
    fun launchSymbolSearch(
      activity: Activity,
      launcher: ActivityResultLauncher<Intent>?,
      filters: String?,
      selectedFilters: String?,
      dateSelection: String?,
      isCapped: Boolean?
    ) {
      val intent = Intent(activity, SymbolSearchActivity::class.java)
      // The filter, date and capped extras and the transparent flag are added only when filters is
      // non-null; with null filters the activity opens with no extras.
      filters?.let {
        intent.putExtra("atws.activity.transparent", true)
        intent.putExtra("UNLIMITED_TRADES_FILTERS", filters)
        intent.putExtra("UNLIMITED_TRADES_SELECTED_FILTERS", selectedFilters)
        intent.putExtra("SYMBOL_SEARCH_DATES", dateSelection)
        intent.putExtra("SYMBOL_SEARCH_CAPPED", isCapped)
      }
      // Nothing is launched when launcher is null; any result comes back through that launcher's
      // registered callback.
      launcher?.launch(intent)
    }
  }
}
