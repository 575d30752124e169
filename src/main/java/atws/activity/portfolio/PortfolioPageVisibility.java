/*
 * Reports whether a portfolio page is visible, optionally from cached state.
 */
package atws.activity.portfolio;

public interface PortfolioPageVisibility {
    boolean isPageVisible(PortfolioPageNames page, boolean useCached);
}
