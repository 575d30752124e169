/*
 * Dialog state: annotation response, screen and property names, plus a mutable learn-more flag.
 */
package atws.model

import listeners.ComplianceAnnotationResponse

data class ComplianceAnnotationBottomSheetDialogViewState(
    var isLearnMoreClicked: Boolean,
    val response: ComplianceAnnotationResponse,
    val screen: String?,
    val structuredProperty: String?
)
