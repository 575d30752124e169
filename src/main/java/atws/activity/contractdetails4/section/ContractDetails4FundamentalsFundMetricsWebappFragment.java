/*
 * Fund metrics section: inherits all behaviour from the fundamentals webapp fragment and only
 * supplies its own logger name.
 */
package atws.activity.contractdetails4.section;

/**
 * Section that holds Fund Metrics content
 */
public final class ContractDetails4FundamentalsFundMetricsWebappFragment extends ContractDetails4FundamentalsWebappFragment {

    @Override
    public String loggerName() {
        return "ContractDetails4FundamentalsFundMetricsWebappFragment";
    }
}
