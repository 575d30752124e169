package contractdetails.bottomsheet;

import android.os.Bundle;

import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor;

/**
 * The section read back from a section fragment's arguments (see
 * ContractDetails3SectionDescriptor.prepareFragmentBundle). Missing arguments give no section.
 */
public class SectionArguments {
    private final ContractDetails3Section section;

    public SectionArguments(Bundle arguments) {
        section = arguments != null ? (ContractDetails3Section) arguments.getSerializable(ContractDetails3SectionDescriptor.SECTION_KEY) : null;
    }

    public ContractDetails3Section getSection() {
        return section;
    }

    public ContractDetails3Section getConfig() {
        return section;
    }

    public String getCodeName() {
        return section != null ? section.getCodeName() : null;
    }

    /**
     * The web sections are opened with their code name as the SSO parameters.
     */
    public String getSsoParams() {
        return getCodeName();
    }
}
