/*
 * Full-screen dialog fragment that dims what lies beneath it. It picks the platform full-screen
 * theme matching dark or light mode in onCreate, then paints its root view with the matching dim
 * color. The companion helpers add it only if no fragment with its tag exists, and do nothing for
 * a null manager.
 */
package utils

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.resources.ColorIds2
import app.ui.ResourceHelper
import atws.shared.util.ThemeUtils

class TwsFullScreenDimBackgroundDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle must run before the dialog is created, which is why the theme is chosen in
        // onCreate.
        val themeId = if (ThemeUtils.isDarkTheme(requireContext()))
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        else
            android.R.style.Theme_Light_NoTitleBar_Fullscreen

        setStyle(STYLE_NORMAL, themeId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view's own context decides the dark or light dim color, keeping it in step with the
        // theme chosen above.
        val themeId = if (ThemeUtils.isDarkTheme(view.context))
            ColorIds2.dimBackgroundDark
        else
            ColorIds2.dimBackgroundLight

        view.setBackgroundColor(ResourceHelper.getColor(themeId))
    }

    companion object {

        /**
         * show commits asynchronously, so an immediate second call may not yet find the fragment
         * by tag.
         */
        fun showIfAbsent(fragmentManager: FragmentManager?) {
            if (fragmentManager == null) return

            var fragment =
                fragmentManager.findFragmentByTag("TwsFullScreenDimBackgroundDialogFragment")
            if (fragment == null) {
                fragment = TwsFullScreenDimBackgroundDialogFragment()
                fragment.show(fragmentManager, "TwsFullScreenDimBackgroundDialogFragment")
            }
        }

        /**
         * showNow commits synchronously, so the fragment is findable by tag as soon as this
         * returns.
         */
        fun showNowIfAbsent(fragmentManager: FragmentManager?) {
            if (fragmentManager == null) return

            var fragment =
                fragmentManager.findFragmentByTag("TwsFullScreenDimBackgroundDialogFragment")
            if (fragment == null) {
                fragment = TwsFullScreenDimBackgroundDialogFragment()
                fragment.showNow(fragmentManager, "TwsFullScreenDimBackgroundDialogFragment")
            }
        }
    }
}
