package atws.global.contractdetails3;

import android.view.View;

import atws.impact.contractdetails3.ContractDetailsFragment;

/**
 * Contract details fragment of the global trader app: the impact footer (disclosures, scoring
 * methodology) does not apply to it.
 */
public class GTContractDetailsFragment extends ContractDetailsFragment {

  @Override
  public void setupFooter(View footer) {
    footer.setVisibility(View.GONE);
  }

  @Override
  public String loggerName() {
    return "GTContractDetailsFragment";
  }
}
