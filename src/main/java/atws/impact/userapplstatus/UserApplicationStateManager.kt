package atws.impact.userapplstatus

import android.app.Activity
import android.text.Html
import android.text.Spanned
import androidx.fragment.app.FragmentManager
import app.http2.CqeManager
import app.http2.CqePendingTasksInfo
import atws.app.R
import atws.shared.util.BaseUIUtil
import resources.StringResources
import utils.CommonUtils2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What the user still has to do on the account application before the app can be used in full,
 * as the server reports it (the pending portal tasks of the CQE service), and whether the sheet
 * that tells the user has been shown in this session.
 */
class UserApplicationStateManager private constructor() {

    private val bottomSheetShown = AtomicBoolean(false)

    /**
     * Set once the sheet is shown, so it shows once a session.
     */
    fun bottomSheetShown(): AtomicBoolean = bottomSheetShown

    fun currentStateAndData(): StateAndData {
        val info = CqeManager.getCqeManager().getState()
        val state = if (info.hasTasks()) UserApplicationState.PENDING_TASKS else UserApplicationState.NONE
        return StateAndData(state, info)
    }

    /**
     * The sheet is due when the state has something to show, it was not shown yet and the screen
     * can still show a dialog.
     */
    fun shouldShow(fragmentManager: FragmentManager): Boolean =
        !bottomSheetShown.get() && !fragmentManager.isStateSaved && currentStateAndData().state.allowToShowUI()

    enum class UserApplicationState {
        /** Nothing left to do. */
        NONE {
            override fun allowToShowUI() = false
            override fun message(): Spanned? = null
            override fun tasksCounter(data: CqePendingTasksInfo): Number? = null
            override fun captionOfAction(): String = ""
            override fun hintOfAction(): String? = null
            override fun executeAction(activity: Activity) {
                CommonUtils2.logError("UserApplicationState.NONE has no action")
            }
            override fun isUIcancellable() = true
        },

        /** Tasks are waiting in the client portal. */
        PENDING_TASKS {
            override fun allowToShowUI() = true

            override fun message(): Spanned? {
                val text = CqeManager.getCqeManager().getState().message()
                return if (text.isNullOrEmpty()) null else Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
            }

            override fun tasksCounter(data: CqePendingTasksInfo): Number? = data.taskCount

            override fun captionOfAction(): String =
                CqeManager.getCqeManager().getState().button() ?: StringResources.getString(R.string.REVIEW_TASKS)

            override fun hintOfAction(): String? = StringResources.getString(R.string.IMPACT_CQE_PENDING_TASKS_HELP)

            override fun executeAction(activity: Activity) {
                val url = CqeManager.getCqeManager().getState().url()
                if (url.isNullOrEmpty() || !BaseUIUtil.openUrlInBrowser(activity, url)) {
                    CommonUtils2.logError("UserApplicationState.PENDING_TASKS can't open the tasks: $url")
                }
            }

            override fun isUIcancellable() = true
        };

        abstract fun allowToShowUI(): Boolean

        abstract fun message(): Spanned?

        abstract fun tasksCounter(data: CqePendingTasksInfo): Number?

        abstract fun captionOfAction(): String

        abstract fun hintOfAction(): String?

        abstract fun executeAction(activity: Activity)

        abstract fun isUIcancellable(): Boolean
    }

    companion object {
        private val instance = UserApplicationStateManager()

        @JvmStatic
        fun getInstance(): UserApplicationStateManager = instance
    }
}
