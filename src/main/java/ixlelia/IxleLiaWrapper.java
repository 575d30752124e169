package ixlelia;

import app.contracts.ContractDescription2;

import android.view.ViewGroup;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.WebDrivenCdSectionWrapper;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

import melneno.WebAppType;

/**
 * Contract-details section for funds, shown by the IServer web app and sharing the FUND section id
 * with IxleLiaSubscription.
 */
public class IxleLiaWrapper extends WebDrivenCdSectionWrapper {

	public IxleLiaWrapper(ViewGroup parent, ContractDetailsHost host, ContractDescription2 cd) {
		super(CdSectionWrapperId.FUND.getId(), parent, host, cd, R.layout.fund_description, CdSectionWrapperId.FUND.getCaptionResId());
	}

	@Override
	public WebAppType getWebAppType() {
		return WebAppType.IServer;
	}
}
