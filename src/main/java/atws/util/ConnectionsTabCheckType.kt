/*
 * Decides whether the connections (related) tab may be offered for a record at each entry point:
 * every constant first requires the ATWS app and the related-tab feature, then adds its own
 * checks.
 */
package atws.util

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import control.AppType
import control.Record
import utils.CommonUtils2
import utils.FeaturesHelper

enum class ConnectionsTabCheckType {

    CD4 {
        override fun allowed(record: Record): Boolean {
            if (!super.allowed(record)) return false
            return ContractDetails4SectionDescriptor.isWebSectionAllowed(record, ContractDetails4SectionDescriptor.RELATED)
        }
    },
    LONG_PRESS_MENU {
        override fun allowed(record: Record): Boolean {
            if (!super.allowed(record)) return false
            if (record.contractData == null) return false
            // A restricted record is refused only when the restricted-connections feature is on,
            // and a null hasConnections() counts as false.
            if (record.isRestricted() && FeaturesHelper.instance().connectionsRestricted()) return false
            return CommonUtils2.valueOrDefaultBoolean(record.hasConnections(), false) && FeaturesHelper.instance().longPressConnectionsEnabled()
        }
    };

    open fun allowed(record: Record): Boolean = (AppType.currentApp() == AppType.ATWS) && FeaturesHelper.instance().relatedTabEnabled()
}
