/*
 * Holdings section: inherits all behaviour from the fundamentals webapp fragment and only supplies
 * its own logger name.
 */
package atws.activity.contractdetails4.section;

/**
 * Section with holdings content
 */
public final class ContractDetails4FundamentalsHoldingsWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsHoldingsWebappFragment";
    }
}
