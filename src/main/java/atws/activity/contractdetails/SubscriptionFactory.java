/*
 * Separates how a section subscription is created from a section descriptor from how it is later
 * bound with an update mask.
 */
package atws.activity.contractdetails;

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.shared.activity.base.BaseSubscription;

public interface SubscriptionFactory {
    BaseSubscription createSubscription(ContractDetails4SectionDescriptor sectionDescriptor);
    void bindSubscription(BaseSubscription sub, int updateMask);
}
