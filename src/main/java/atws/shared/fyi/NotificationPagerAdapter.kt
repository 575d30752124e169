/*
 * Sets up the notification tabs in the order FYI, bulletins, then TWS push when the config allows
 * it. Each page item supplies its own title and fragment based on its mode.
 */
package atws.shared.fyi

import androidx.fragment.app.Fragment

import app.strings.LocalizedStrings

import control.Control

class NotificationPagerAdapter(provider: INotificationFragmentProvider, fragment: Fragment): BaseNotificationPagerAdapter(provider, fragment) {

    init {
        pageItems.add(NotificationPageItem(NotificationMode.FYI))
        pageItems.add(NotificationPageItem(NotificationMode.BULLETIN))
        if (Control.instance().config().allowTwsPush()) {
            pageItems.add(NotificationPageItem(NotificationMode.TWS_PUSH))
        }
    }

    inner class NotificationPageItem(mode: NotificationMode) : BaseNotificationPagerAdapter.BaseNotificationPageItem(mode) {

        override fun getTabTitle(): String {
            // Titles use !!, so a null title or a null token replacement throws. Any other mode
            // gets an empty title.
            return when(mode){
                NotificationMode.FYI -> fyiTitle!!
                NotificationMode.BULLETIN -> bulletinsTitle!!
                NotificationMode.TWS_PUSH -> LocalizedStrings.getTokenReplacement("\${companyName}")!!
                else -> ""
            }
        }

        override fun createFragment(): Fragment {
            // The cast relies on notificationProvider holding the INotificationFragmentProvider
            // given to the constructor. FYI and any other mode fall back to the base fragment.
            val provider = this@NotificationPagerAdapter.notificationProvider as INotificationFragmentProvider
            return when (mode) {
                NotificationMode.BULLETIN -> provider.bulletinsFragmentFactory().newFragment()
                NotificationMode.TWS_PUSH -> provider.pushFragmentFactory().newFragment()
                else -> super.createFragment()
            }
        }
    }
}
