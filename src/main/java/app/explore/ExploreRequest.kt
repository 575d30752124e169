/*
 * Builds an explore request from the sub-type's code name and adds a symbol field only when the
 * industry is non-empty.
 */
package app.explore

import atws.impact.explore.ExploreTopDialects

class ExploreRequest(industry: String?, subType: ExploreTopDialects) :
    melneno.ImpactExploreRequest(subType.codeName()) {
    init {
        if (app.logging.StringUtils.isNotEmpty(industry)) {
            addField(app.xml.tags.AlertFieldIds.symbol.toFieldValue(industry))
        }
    }
}
