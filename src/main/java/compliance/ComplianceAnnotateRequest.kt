package compliance

import app.fix.FixMessage
import app.xml.tags.AlertFieldIds

/**
 * The "CA" request: the content of a compliance annotation, asked for by its id. The reply is read
 * by ComplianceAnnotateCommand.
 */
class ComplianceAnnotateRequest : FixMessage("CA") {

    companion object {
        fun create(annotationId: String): FixMessage = ComplianceAnnotateRequest().apply {
            addNewId()
            addField(AlertFieldIds.ANNOTATION.of(annotationId))
        }
    }
}
