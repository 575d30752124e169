package albevik

/**
 * A new criteria selector took over the criteria list; the screen hands its list adapter the new
 * listener.
 */
class CriteriaAdapterListenerChangedEvent
