/*
 * Adds Impact-specific behaviour to contract details: an account listener that forwards account
 * changes to every section, a footer with disclosures, methodology and forecast trader links, and
 * a web app refresh on a given activity result. The listener is registered on resume and removed
 * on resource release. setupFooter stores the forecast trader views that refreshAll later shows or
 * hides by the record's event trading flag.
 */
package atws.impact.contractdetails3;

import account.Account;
import account.AccountFilter;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.impact.legal.ImpactLegalActivity;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;
import atws.shared.util.RecordUiUtils;

import control.Control;

import app.contractdetails.ContractDetailsSection;

import java.util.List;

/**
 * Contract details fragment for Impact.
 */
public class ImpactContractDetailsFragment extends ContractDetailsFragment {
  /**
   * Assigned in setupFooter; refreshAll relies on these references to toggle the disclosure.
   */
  public TextView forecastTraderDisclosure;
  public View forecastTraderSeparator;

  private void onAccountChanged(Account account) {
    for (ContractDetailsSection contractDetailsSection : (List<ContractDetailsSection>) getSectionFragments()) {
      contractDetailsSection.onAccountChanged(account);
    }
  }
  /**
   * Held in a final field so the same listener object is both added and removed; a new method
   * reference at removal would not match the registered one.
   */
  public final AccountFilter accountListener = this::onAccountChanged;

  @Override
  public void onReleaseResources() {
    // Unregistered before the base release so account changes no longer reach sections that are
    // being torn down.
    Control.getInstance().removeAccountListener(accountListener);
    super.onReleaseResources();
  }

  @Override
  public void refreshAll() {
    super.refreshAll();
    // The disclosure and its separator are shown for event trading records and removed from layout
    // otherwise.
    boolean isForecastTrader = getRecord().isEventTrading();
    BaseUIUtil.setVisibleOrGone(forecastTraderDisclosure, isForecastTrader);
    BaseUIUtil.setVisibleOrGone(forecastTraderSeparator, isForecastTrader);
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Registered on every resume, paired with the removal in onReleaseResources.
    Control.getInstance().addAccountListener(accountListener);
  }

  public final void onDisclosuresClicked(View view) {
    startActivity(new Intent(getContext(), ImpactLegalActivity.class));
  }

  @Override
  public void onActivityResult2(int requestCode, int resultCode, Intent data) {
    // Only the IMPACT_REFRESH request code is handled; any other result is ignored here.
    if (requestCode == ActivityRequestCodes.IMPACT_REFRESH) {
      refreshWebApp();
    }
  }

  public final void refreshWebApp() {
    String impactSectionId = CdSectionWrapperId.prefixId("impact");
    // The section id is the "impact" id with the wrapper prefix; if no such section exists, the
    // refresh is skipped.
    ContractDetailsSection impactSection = findSectionFragment(impactSectionId);
    if (impactSection != null) {
      // The refresh is delivered to the section as a JSON action string through its text-change
      // hook.
      impactSection.onTextChanged("{\"action\":\"refresh\"}");
    }
  }

  @Override
  public void setupFooter(View footer) {
    footer.setVisibility(View.VISIBLE);
    // requireViewById throws if the footer layout lacks any of these views, rather than leaving a
    // field null.
    footer.requireViewById(R.id.disclosures).setOnClickListener(this::onDisclosuresClicked);
    LinksUtils2.bindFaqClickForId(footer.requireViewById(R.id.scoring_methodology), "impact_methodology", R.string.IMPACT_SCORING_METHODOLOGY);
    forecastTraderDisclosure = footer.requireViewById(R.id.impact_forecast_trader_disclosure);
    forecastTraderSeparator = footer.requireViewById(R.id.forecast_trader_disclosure_separator);
    RecordUiUtils.bindDisclosuresLink(forecastTraderDisclosure);
  }

  @Override
  public String loggerName() {
    return "ImpactContractDetailsFragment";
  }
}
