/*
 * Callbacks a portfolio page container implements: page selection, data loading and page settings
 * access.
 */
package atws.activity.portfolio;

import atws.activity.base.BaseFragmentHost;

import control.RecordListener;

public interface PortfolioContainerView extends BaseFragmentHost, RecordListener {
    void onPageSelected();

    PortfolioSubscription.SelectionListener getPageSettings();

    void onDataLoaded();
}
