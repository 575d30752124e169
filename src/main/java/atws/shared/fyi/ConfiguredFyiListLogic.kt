/*
 * Builds a FyiTableModelAdapter for the FYI list; the !! checks throw if activity or model is
 * null.
 */
package atws.shared.fyi

import android.app.Activity

class ConfiguredFyiListLogic(provider: FyiView) : BaseFyiListLogic(provider) {

    override fun createAdapter(activity: Activity?, model: FyiListTableModel?) : BaseFyiTableModelAdapter {
        return FyiTableModelAdapter(activity!!, this, model!!)
    }
}
