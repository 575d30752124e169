/*
 * Posts two notifications by hand. Each points at the app's launch intent, with a custom-scheme
 * URI set as the intent's data, so the app's handling of that URI when the notification is tapped
 * can be tried out. Both methods get the application through AppFacade and show nothing when the
 * package has no launch intent.
 */
package atws.activity.base

import android.net.Uri
import atws.shared.util.NotificationIconIds
import atws.shared.util.NotificationUtils
import app.nav.AppFacade

/**
 * Test notification utilities.
 *
 * Usage: call NotificationTests.showUpdateRequiredNotification() / NotificationTests.showAiInstructionNotification()
 */
internal abstract class NotificationTests {

    companion object {
        @JvmStatic
        fun showUpdateRequiredNotification() {
            val app = AppFacade.getApplicationProvider().provide()
            val packageName = app.applicationContext.packageName
            val launchIntent = app.packageManager.getLaunchIntentForPackage(packageName) ?: return

            // The same URI string is passed in both positions after the intent. The last string
            // argument is a per-test identifier.
            val fakeUrl = "tws://unknown_tool_id_test"
            launchIntent.data = Uri.parse(fakeUrl)
            NotificationUtils.showNotificationWithKey(
                app,
                launchIntent,
                fakeUrl,
                fakeUrl,
                NotificationIconIds.getDefaultIconId(),
                "Update Required",
                "Test notification for unrecognised tool ID",
                "UpdateRequiredTest",
            )
        }

        @JvmStatic
        fun showAiInstructionNotification() {
            val app = AppFacade.getApplicationProvider().provide()
            val packageName = app.applicationContext.packageName
            val launchIntent = app.packageManager.getLaunchIntentForPackage(packageName) ?: return

            // Differs from the update-required notification only in its URI, title, text and final
            // identifier string.
            val aiUrl = "tws://ai-instruction"
            launchIntent.data = Uri.parse(aiUrl)
            NotificationUtils.showNotificationWithKey(
                app,
                launchIntent,
                aiUrl,
                aiUrl,
                NotificationIconIds.getDefaultIconId(),
                "AI Instruction",
                "Test notification for AI Instruction tab",
                "AiInstructionNotificationTest",
            )
        }
    }
}
