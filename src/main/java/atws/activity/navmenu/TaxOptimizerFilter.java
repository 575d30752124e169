package atws.activity.navmenu;

/**
 * Adds the TAX_OPTIMIZER key to the inherited link items at construction.
 */
public final class TaxOptimizerFilter extends LinksNavMenuLogic {
    public TaxOptimizerFilter() {
        getLinkItems().add("TAX_OPTIMIZER");
    }
}
