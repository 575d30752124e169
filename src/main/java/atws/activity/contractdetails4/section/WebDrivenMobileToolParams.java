package atws.activity.contractdetails4.section;

import java.util.List;

import atws.shared.util.MobileTool;
import control.Record;

/**
 * What a web app section hands to a mobile tool that it opens (feedback, disclosures...): who owns
 * the request, which fields to show, and the contract with its description.
 */
public abstract class WebDrivenMobileToolParams {
    private final String ownerName;
    private final List<?> fieldsToShow;

    protected WebDrivenMobileToolParams(String ownerName, List<?> fieldsToShow) {
        this.ownerName = ownerName;
        this.fieldsToShow = fieldsToShow;
    }

    public String ownerName() {
        return ownerName;
    }

    public List<?> fieldsToShow() {
        return fieldsToShow;
    }

    public abstract Record contractRecord();

    /**
     * The contract as the tool shows it; null when the tool shows no contract.
     */
    public abstract String contractDescription(MobileTool mobileTool);
}
