package atws.activity.contractdetails2;

import atws.activity.contractdetails.TradingPermissionPanel;

/**
 * State flags about the details view, exposed as a trading permission panel host.
 */
public interface ContractDetailsViewState extends TradingPermissionPanel.PanelHost {
	boolean isShowing();
	boolean isLoaded();
	boolean isExpanded();
	/** The host has finished setting up the panel it shows. */
	boolean isInitialized();
	/** The panel is folded away (only its floating button shows). */
	boolean isCollapsed();
	atws.activity.contractdetails.ContractDetailsViewModel getContractDetails();
}
