/*
 * Adapts the adapter's getBitmapFragmentLazy call to a Kotlin function type, and asks the adapter
 * again on each invoke.
 */
package atws.activity.navmenu

import atws.activity.lorvavia.debitcard.BitmapFragment

class BitmapFragmentProvider(private val adapter: NavMenuItemsAdapter) : Function0<BitmapFragment> {
    override fun invoke(): BitmapFragment {
        return adapter.getBitmapFragmentLazy()
    }
}
