package albevik

/**
 * The user asked to clear every criterion; the screen asks for confirmation first.
 */
class ClearAllCriteriaEvent
