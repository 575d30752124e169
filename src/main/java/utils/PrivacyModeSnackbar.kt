/*
 * Shows a Material snackbar with a privacy-mode message at most once per activity intent or
 * fragment argument bundle, and only while privacy mode is on and the user has not dismissed it.
 * The activity and fragment entry points read a boolean flag under alreadyShownKey from the intent
 * extras or fragment arguments and require the activity to be ready. They then delegate to
 * showIfNeeded and set the flag only when it reports that the snackbar was shown. The snackbar's
 * action calls onUndoClick, which stores a dismissed flag in the user settings, so every later
 * showIfNeeded call returns false.
 */
package utils

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.ActivityStateUtils
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import app.resources.StringIds
import resources.StringResources

/**
 * This class makes it a bit easier to display a snackbar once being shown to the user,
 * when they are in the Privacy Mode
 * [ConfigStorage.ChartPreferencesHolder.isPrivacyModeEnabled]
 */
class PrivacyModeSnackbar(val duration: Int = 4000, val message: String = StringResources.getString(StringIds.privacyModeMessage)) {

    companion object Factory {

        /**
         * The same key is used in activity intent extras and in fragment argument bundles, so the
         * shown flag travels with that intent or bundle.
         */
        val alreadyShownKey = "atws.app.privacyModeSnackbarShown"

        /**
         * Keeps the default duration and only swaps in a message that names the given screen.
         */
        fun createMessage(screenName: String) : PrivacyModeSnackbar = PrivacyModeSnackbar(message = StringResources.getString(StringIds.privacyModeScreenMessage, screenName))

        /**
         * The view supplies only the context for the toast; without current user settings nothing
         * is stored and no toast appears.
         */
        fun onUndoClick(view: View, snackbarView: View) {
            val settings = UserPersistentStorage.currentSettings()
            settings?.let{
                it.setPrivacyModeSnackbarDismissed(true)
                Toast.makeText(view.context, StringResources.getString(StringIds.privacyModeActionConfirmation), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showInActivity(activity: Activity, view: View?) = showInActivityWithCallback(activity, view)

    fun showInActivityWithCallback(activity: Activity, view: View?, callback: BaseTransientBottomBar.BaseCallback<Snackbar>? = null): Boolean {
        // Missing extras and a missing key both read as false, so the first call on a fresh intent
        // may show the snackbar.
        val alreadyShown = activity.intent.extras?.getBoolean(alreadyShownKey, false) ?: false
        if (!alreadyShown && ActivityStateUtils.isActivityReady(activity)) {
            // The flag is set only when the snackbar was really shown, so a call that returns
            // false, for example because privacy mode is off, leaves later calls free to try
            // again.
            return showIfNeeded(view, callback).also { result ->
                if (result) {
                    activity.intent.putExtra(alreadyShownKey, true)
                }
            }
        }
        return false
    }

    fun showInFragment(fragment: Fragment, view: View?) = showInFragmentWithCallback(fragment, view)

    /** Shows the snackbar in the fragment (as showInFragment). */
    fun show(fragment: Fragment, view: View?) = showInFragment(fragment, view)

    /** Shows the snackbar in the activity (as showInActivity). */
    fun show(activity: Activity, view: View?) = showInActivity(activity, view)

    fun showInFragmentWithCallback(fragment: Fragment, view: View?, callback: BaseTransientBottomBar.BaseCallback<Snackbar>? = null): Boolean {
        // A fragment that is not attached to an activity never shows the snackbar.
        val activity = fragment.activity ?: return false
        val alreadyShown = fragment.arguments?.getBoolean(alreadyShownKey, false) ?: false
        if (!alreadyShown && ActivityStateUtils.isActivityReady(activity)) {
            return showIfNeeded(view, callback).also { result ->
                if (result) {
                    // Fragments without arguments get a new bundle holding only the flag;
                    // otherwise the flag is added to the existing bundle.
                    if (fragment.arguments == null) {
                        fragment.arguments = bundleOf(alreadyShownKey to true)
                    } else {
                        fragment.arguments?.putBoolean(alreadyShownKey, true )
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true only when a snackbar was built and shown; a null view or missing user settings
     * give false.
     */
    fun showIfNeeded(view: View?, callback: BaseTransientBottomBar.BaseCallback<Snackbar>?): Boolean {
        if (view == null) return false

        val settings = UserPersistentStorage.currentSettings() ?: return false
        if (ConfigStorage.ChartPreferencesHolder.isPrivacyModeEnabled() && !settings.isPrivacyModeSnackbarDismissed()) {
            // The indefinite length is replaced on the next line by duration, which Snackbar takes
            // as milliseconds, 4000 by default.
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
            snackbar.setDuration(duration)
            snackbar.setAction(StringResources.getString(StringIds.privacyModeAction)) {
                onUndoClick(view, it)
            }
            // A null callback is passed through as given.
            snackbar.addCallback(callback)
            snackbar.show()
            return true
        }
        return false
    }

}
