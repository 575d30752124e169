package atws.shared.ui;

/**
 * Type of the objects that keep an order screen's price panel in step with its record. It declares
 * no members: each updater binds its own panel and record when it is made.
 */
public interface PricePanelUpdater {
}
