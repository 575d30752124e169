package atws.model

/**
 * The state of the compliance annotation sheet, as its fragment names it.
 */
typealias ComplianceAnnotationViewState = ComplianceAnnotationBottomSheetDialogViewState
