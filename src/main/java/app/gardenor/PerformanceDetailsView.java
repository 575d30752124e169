/*
 * A contract-details section wrapper for performance details, built from the section's id, layout
 * and caption resource, and backed by the IServer web app type.
 */
package app.gardenor;

import android.view.ViewGroup;

import app.contracts.ContractDescription2;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.WebDrivenCdSectionWrapper;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

import melneno.WebAppType;

public class PerformanceDetailsView extends WebDrivenCdSectionWrapper {
    /**
     * The section id and the caption both come from the same CdSectionWrapperId entry, so they
     * stay matched.
     */
    public PerformanceDetailsView(ViewGroup viewGroup, ContractDetailsHost contractDetailsHost, ContractDescription2 sectionOwner) {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.getId(), viewGroup, contractDetailsHost, sectionOwner, R.layout.performance_details, CdSectionWrapperId.PERFORMANCE_DETAILS.getCaptionResId());
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }
}
