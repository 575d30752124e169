/*
 * Subscription for the FUND contract-details section that loads mfunds.html with the MFUNDS
 * command type. createWebApp builds an IxleLiaRequest keyed by getSectionKey(), and the
 * subscription name is a fixed string.
 */
package ixlelia;

import app.melneno.CdSectionSubscription;

import atws.shared.persistent.CdSectionWrapperId;

import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class IxleLiaSubscription extends CdSectionSubscription {
	public IxleLiaSubscription() {
		// Uses the same FUND section id as IxleLiaWrapper.
		super( CdSectionWrapperId.FUND.getId() );
	}

	@Override public WebDrivenCommand.Type getCommandType() {
		return WebDrivenCommand.Type.MFUNDS;
	}

	@Override public String getPageName() {
		return "mfunds.html";
	}

	@Override public WebAppHandshake createWebApp() {
		return new IxleLiaRequest( getSectionKey() );
	}

	@Override public String getSubscriptionName() {
		return "IxleLiaWebAppSubscription";
	}
}
