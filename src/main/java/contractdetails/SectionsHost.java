package contractdetails;

import control.Record;

import sections.IContractDetailsFragment;

/**
 * The screen that holds the contract details sections.
 */
public interface SectionsHost {

    Record getRecord();

    IContractDetailsFragment findSectionFragment(String sectionCodeName);
}
