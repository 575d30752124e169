package atws.activity.contractdetails2;

import atws.activity.contractdetails.TradingPermissionPanel;

/**
 * State flags about the details view, exposed as a trading permission panel host.
 */
public interface ContractDetailsViewState extends TradingPermissionPanel.PanelHost {
	boolean isShowing();
	boolean isLoaded();
	boolean isExpanded();
}
