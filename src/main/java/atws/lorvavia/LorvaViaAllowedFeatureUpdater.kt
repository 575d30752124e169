/*
 * Background thread that asks the default API to update the allowed features, passing the current
 * busy flag, and logs any KeyCallbackError.
 */
package atws.lorvavia

import app.action.BaseModel
import app.thread.DumpableThread
import AlvoVik.KeyCallbackError
import utils.Logger

class LorvaViaAllowedFeatureUpdater : DumpableThread("LorvaViaAllowedFeatureUpdater") {
    override fun runBody() {
        if (isRunning()) {
            BaseModel.createDefaultApi().updateAllowedFeatures(BaseModel.isBusy()) {
                logError(it)
            }
        }
    }

    companion object {
        private fun logError(error: KeyCallbackError) {
            Logger.logWithFlag(error.toString(), true)
        }

        @JvmStatic
        fun launchUpdater() {
            // Each call creates and starts a new thread; concurrent calls are not merged.
            LorvaViaAllowedFeatureUpdater().start()
        }
    }
}
