package atws.activity.contractdetails4;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A light contract details view: a fixed list of sections shown outside the contract details
 * screen, for instance the bond description in the order entry.
 */
public enum ContractDetails4LightDescriptor {
    BOND("bond",
            ContractDetails4SectionDescriptor.BOND_GENERAL_INFO,
            ContractDetails4SectionDescriptor.BOND_CHARACTERISTICS,
            ContractDetails4SectionDescriptor.BOND_DESCRIPTION,
            ContractDetails4SectionDescriptor.BOND_NEXT_OPT);

    private final String codeName;
    private final List<ContractDetails4SectionDescriptor> sections;

    ContractDetails4LightDescriptor(String codeName, ContractDetails4SectionDescriptor... sections) {
        this.codeName = codeName;
        this.sections = Collections.unmodifiableList(Arrays.asList(sections));
    }

    public String codeName() {
        return codeName;
    }

    public List<ContractDetails4SectionDescriptor> getSections() {
        return sections;
    }

    /**
     * The light fragment for the contract of the model; it finds this descriptor again through the
     * "cd4_light_key" argument.
     */
    public Fragment createFragment(ContractDetailsViewModel model) {
        Bundle args = new Bundle();
        args.putString("cd4_light_key", name());
        args.putParcelable("atws.contractdetails.data", model.getContractDetailsData());
        args.putString("atws.activity.conidExchange", model.getRecord().conidExch());
        ContractDetails4LightFragment fragment = new ContractDetails4LightFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
