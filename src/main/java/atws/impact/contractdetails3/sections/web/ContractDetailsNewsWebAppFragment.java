/*
 * News web section: it requests only the news id column and uses each record to fill in the
 * subscription's contract id. Visibility depends on the record's security type and the presence of
 * a news id. Account changes resubscribe when a subscription exists.
 */
package atws.impact.contractdetails3.sections.web;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.logging.StringUtils;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import account.Account;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.Record;

import app.contractdetails.subscription.ContractDetailsNewsSubscription;

public class ContractDetailsNewsWebAppFragment extends ContractDetailsWebappFragment<ContractDetailsNewsSubscription> {
  /**
   * Only the news id is requested, because setRecord2 and isSectionVisible read nothing else from
   * the record.
   */
  public static final FlagSet NEWS_COLUMNS = new FlagSet(MarketDataField.newsId);

  @Override
  public void setRecord2(Record r) {
    super.setRecord2(r);
    ContractDetailsNewsSubscription subscription = getWebAppSubscription();
    String newsId = r.getNewsId();
    // The contract id is set once, from the first record with a non-empty news id parsed as a
    // ComboContract. Later records never replace it.
    if (subscription.getContractId() == null && StringUtils.isNotEmpty(newsId)) {
      subscription.setContractId(new ComboContract(newsId).getConId());
    }

  }

  @Override
  public FlagSet getRowFlags() {
    return NEWS_COLUMNS;
  }

  @Override
  public void onAccountChanged(Account newAcct) {
    ContractDetailsNewsSubscription currentSubscription =  getSubscription();
    if (currentSubscription == null) {
      getLog().warn(".onAccountChanged webapp will not reloaded. Subscription was not found");
      return;
    }
    currentSubscription.resubscribe();
  }

  @Override
  public boolean isSectionVisible() {
    Record record = getSectionRecord();
    if (record == null) {
      return false;
    }

    // A null record or an unrecognised security code hides the section. Securities and combos then
    // need a news id, and all other types are shown.
    SecurityType secType = SecurityType.fromCode(record.getSecType());
    if (secType == SecurityType.UNKNOWN) {
      return false;
    }

    // for securities and combos, show only when a news id is present
    return secType.isSecurity() || secType == SecurityType.BAG ?
        StringUtils.isNotEmpty(record.getNewsId()) : true;
  }

  @Override
  public ContractDetailsNewsSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
    // Null params are replaced with an empty WebAppParams so the news subscription is never built
    // without params.
    if (params == null) {
      params = new WebAppParams();
    }
    return new ContractDetailsNewsSubscription(key, params);
  }

  @Override
  public String getFragmentName() {
    return "ContractDetailsNewsWebAppFragment";
  }

}
