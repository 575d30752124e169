/*
 * Subscription behind the contract details screen. It owns an orders table model for the contract
 * and lazily built child subscriptions: one per section id in sections, REST web-app sections in
 * restApiSections, and optional combo and performance subscriptions. All child subscriptions are
 * registered with this one. The activity drives it through onStart and onStop, which restore or
 * dismiss the order sheet, and onDetach, which releases the children. subscribe and unsubscribe
 * also show or hide the orders table, and unsubscribe clears the REST sections. The constructor
 * registers the instance with SubscriptionMgr so findByConid can reach it by conid.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartView;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.BaseUIUtil;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import control.Control;
import control.Record;

import ixlelia.IxleLiaSubscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltavio.LiveOrderRow;
import jaltavio.OrdersTableRow;

import app.impact.icons.MarketDataField;

import app.nav.AppFacade;

import orders.OrdersStatusFilter;

import org.json.JSONException;
import org.json.JSONObject;

import app.gardenor.PerformanceDetailsSubscription;

import portfolio.PositionUtils;

import app.quote.QuotePersistentItem;

import resources.StringResources;

import app.contract.selection.ContractSelectedParcelable;

import app.logging.StringUtils;

import app.attrs.SubscriptionMgr;

import utils.CommonUtils;
import utils.PrefixedLogger2;

public abstract class ContractDetailsSubscription extends BaseContractDetailsSubscription {

  public static final PrefixedLogger2 LOG = new PrefixedLogger2("ContractDetailsSubscription2: ");

  /**
   * Arrays.asList gives a fixed-size list, so the orders table gets its own copy.
   */
  public static final List FIELDS = Arrays.asList(MarketDataField.tag14, MarketDataField.tag15, MarketDataField.tag16,
      MarketDataField.tag19, MarketDataField.tag48, MarketDataField.tag51, MarketDataField.tag18, MarketDataField.tag565);

  public final OrdersTableRow jaltaVioTable;
  /**
   * Section id to section subscription, filled by getOrCreateSection and emptied by
   * unsubscribeAllSections.
   */
  public Map sections = new HashMap();
  /**
   * Synchronized map of section id to REST web-app section; clearRestApiSections copies its values
   * before iterating.
   */
  public final Map restApiSections = Collections.synchronizedMap(new HashMap());

  /**
   * This and comboSubscription are created on first use by their update methods and released in
   * releaseSubscriptions.
   */
  public PerformanceDetailsSubscription performanceSubscription;
  public LiveOrderRow portfolioHolder;
  public IxleLiaSubscription comboSubscription;
  
  // conidEx for close side legs
  public String lastConidEx;

  /**
   * Close-side conidEx codes from the JSON keys CLSP and CLSC; closeComboPart uses clspCode when
   * isPut is true and clscCode otherwise.
   */
  public String clspCode;

  public String clscCode;

  public ContractDetailsSubscription(ContractDetailsActivity2 activity, Record record) {
    super(BaseSubscription.forActivity(activity), record);
    jaltaVioTable = new OrdersTableRow(record.getContract(), new ArrayList<>(FIELDS)) {
      @Override
      public String getTag() {
        return "ContractDetailsSubscription2.ContractJaltaVioTableModel";
      }

      @Override
      public String getEmptyMessage() {
        return StringResources.getString(atws.app.R.string.NO_ORDERS);
      }

      @Override
      public List getSupportedOrderTypes() {
        // Order types from the base class plus the supported statuses, in a new list so the base
        // list is not changed.
        List result = new ArrayList<>(super.getSupportedOrderTypes());
        result.addAll(OrdersTableRow.SUPPORTED_STATUSES);
        return result;
      }

      @Override
      public String getEmptyMessage2() {
        return "cd";
      }
    };

    // Shows orders of every status, and marks the filter as not persistent.
    jaltaVioTable.getFilter().setStatusFilter(OrdersStatusFilter.ALL);
    jaltaVioTable.getFilter().setPersistent(false);
    // Otherwise the table is handed to the activity later, in onMarketDataStatus.
    if (ChartDebug.isEnabled(record)) {
      getBaseActivity().setJaltaVioTable(jaltaVioTable);
    }
    SubscriptionMgr.setSubscription(this);
  }

  /**
   * Looks up the registered subscription by the activity class name and conid and returns its base
   * activity, or null when none is registered.
   */
  public static ChartSubscription findByConid(int conid) {
    String subscriptionMgrName = ContractDetailsActivity2.class.getName();
    ContractDetailsSubscription sub =  (ContractDetailsSubscription)SubscriptionMgr.getSubscription(
        new BaseSubscription.SubscriptionKey(subscriptionMgrName, conid));

    return sub != null ? sub.getBaseActivity() : null;
  }

  /**
   * Opens a new contract details screen for the closing side of the combo. A positive position
   * gives side 'S', and zero or negative gives 'B'; e.g. 2.5 gives 'S'. The absolute position is
   * passed as the order size extra.
   */
  private void openCloseComboOrder(String closeSideConidEx) {
    final ContractDetailsActivity2 cd = (ContractDetailsActivity2) getActivity();
    // With no activity attached nothing is opened.
    if (cd != null) {
      double position = BaseUIUtil.parsePosition(getRecord().getPosition());
      int orderSide = position > 0 ? 'S' : 'B';

      final ContractSelectedParcelable csp = new ContractSelectedParcelable(
          new QuotePersistentItem.Builder(new ComboContract(closeSideConidEx))
          .setUnderlying(getRecord().getRecordData().getUnderlying())
          .setSecType(SecurityType.BAG.getCode())
          .build());

      final Intent i = new Intent(cd.getBaseContext(), AppFacade.getAlertIntents().getContractDetailsClass());
      i.putExtra("atws.contractdetails.data", csp);
      i.putExtra("atws.act.contractdetails.orderSize", Math.abs(position));
      i.putExtra("atws.act.contractdetails.orderSide", (char) orderSide);
      i.putExtra("atws.activity.orders.sameRecord", true);
      i.putExtra("atws.activity.order.open.combo.conid", getRecord().getComboConid());
      i.putExtra("atws.act.contractdetails.orderCloseSide", true);
      // Marked before the new screen starts, as this screen goes to the background.
      setNeedsSubscribe(true);
      cd.startActivity(i);
    }
  }

  @Override
  public BaseSubscription.SurvivalLevel getSurvivalLevel() {
    return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
  }

  /**
   * Stops the table refresh and unbinds and releases the performance and combo subscriptions
   * before the base detach.
   */
  public void releaseSubscriptions(ContractDetailsActivity2 activity) {
    if (jaltaVioTable != null) {
      jaltaVioTable.stopRefresh();
    }
    if (performanceSubscription != null) {
      performanceSubscription.unbindActivity(activity);
      performanceSubscription.release();
    }
    if (comboSubscription != null) {
      comboSubscription.unbindActivity(activity);
      comboSubscription.release();
    }
    super.onDetach(activity);
  }

  @Override
  public void onDetach(Activity activity) {
    releaseSubscriptions((ContractDetailsActivity2) activity);
  }

  /**
   * Collects first and removes afterwards, because removing from sections while iterating its
   * values would throw ConcurrentModificationException. Each section whose id the activity no
   * longer shows is unsubscribed, dropped from the map and deregistered.
   */
  public void removeUnguiSections(ContractDetailsActivity2 activity) {
    List<BaseCdSectionSubscription> sectionsWithoutUi = new ArrayList();

    for (BaseCdSectionSubscription sectionSubscription : (Collection<BaseCdSectionSubscription>) sections.values()) {
      if (activity.getSectionById(sectionSubscription.getSectionId()) == null) {
        sectionsWithoutUi.add(sectionSubscription);
      }
    }
    for (BaseCdSectionSubscription sectionSubscription : sectionsWithoutUi) {
      getLogger().debug(String.format(".unsubscribeSectionSubscriptionWithoutUI: %s has no GUI, destroying", sectionSubscription.toString()));

      sectionSubscription.unsubscribeRecord(true);
      sections.remove(sectionSubscription.getSectionId());
      removeSubscription(sectionSubscription);
    }
  }

  public void closeComboPart(boolean isPut) {
    // Refreshes the codes from the current record first, so they match its latest JSON.
    updateLegsInfo(getRecord().getConidExJson());
    String closeSideConidEx = isPut ? clspCode : clscCode;

    // An empty code, which optString also gives for a missing key, logs a warning and opens
    // nothing.
    if (StringUtils.isEmpty(closeSideConidEx)) {
      LOG.logWarning("Unable to close part of combo due to missing legs info !");
      return;
    }

    openCloseComboOrder(closeSideConidEx);
  }

  public abstract ChartView.Mode getChartMode();
  
  public RestWebAppSectionSubscription findRestApiSection(CdSectionWrapperId id) {
    return (RestWebAppSectionSubscription) restApiSections.get(id.getId());
  }

  /**
   * Builds the section subscription on the first request for an id and returns the same instance
   * afterwards. The class is chosen by id: for example the MKT_DATA id gives a
   * ContractDetailsDataSubscription, and an id matching none of the four checks gives a plain
   * BaseCdSectionSubscription. Each new instance is stored and registered once.
   */
  public BaseCdSectionSubscription getOrCreateSection(Activity activity, String id) {
    BaseCdSectionSubscription res = (BaseCdSectionSubscription) sections.get(id);
    if (res == null) {
      if (CdSectionWrapperId.REMOVABLE_RELATED_POSITIONS.getId().equals(id)) {
        res = new MelroViaActivityHelper(activity);
      } else if (CdSectionWrapperId.UNDERLYING.getId().equals(id)) {
        res = new UnderlyingSubscription(activity);
      } else if (CdSectionWrapperId.MKT_DATA.getId().equals(id)) {
        res = new ContractDetailsDataSubscription(activity);
      } else if (CdSectionWrapperId.COMBO_MARGIN.getId().equals(id)) {
        res = new ContractDetailsSectionSubscription(activity);
      } else {
        res = new BaseCdSectionSubscription(activity, id);
      }
      sections.put(id, res);
      registerSubscription(res);
    }
    return res;
  }
  /**
   * Parses only when the text differs from the last one. Empty text sets both codes to null. A
   * JSON with only CLSC gives clspCode "" from optString. On a parse error the previous codes
   * stay, but lastConidEx is still updated, so the same text is not parsed again.
   */
  public final void updateLegsInfo(String conidExJson) {
    if (!StringUtils.equals(lastConidEx, conidExJson)) {
      if (StringUtils.isEmpty(conidExJson)) {
        clscCode = null;
        clspCode = null;
      } else {
        try {
          JSONObject json = new JSONObject(conidExJson);
          clscCode = json.optString("CLSC");
          clspCode = json.optString("CLSP");
        } catch (JSONException e) {
          getLogger().logWarning("PositionAdapter: cannot parse conidEx " + e);
        }
      }
      lastConidEx = conidExJson;
    }
  }

  @Override
  public String getSubscriptionName() {
    return "ContractDetailsSubscription2";
  }

  public OrdersTableRow getJaltaVioModel() {
    return jaltaVioTable;
  }

  /**
   * Hands the table to the activity and passes the new security type to every section.
   */
  public void onMarketDataStatus(SecurityType newSecType) {
    getBaseActivity().setJaltaVioTable(jaltaVioTable);
    for (BaseCdSectionSubscription sub : (Collection<BaseCdSectionSubscription>) sections.values()) {
      sub.setDetailsData(newSecType);
    }
  }

  @Override
  public Subscription createSubscription() {
    return new ChartSubscription(this, false, getChartMode());
  }

  /**
   * The order sheet is dismissed before the base stop, and onActivityStarting restores it before
   * attaching again.
   */
  public void onActivityStopping(ContractDetailsActivity2 activity) {
    if (activity.getOrderSheet() != null) {
      activity.dismissOrderSheet();
    }
    super.onStop(activity);
  }

  public void onActivityStarting(ContractDetailsActivity2 activity) {
    if (activity.getOrderSheet() != null) {
      activity.restoreOrderSheet();
    }
    super.attachToActivity(activity, activity.getRecordListener());
  }

  public LiveOrderRow getPortfolioHolder() {
    return portfolioHolder;
  }

  public void setPortfolioHolder(LiveOrderRow portfolioHolder) {
    this.portfolioHolder = portfolioHolder;
  }

  /**
   * With no contract nothing happens. The subscription is created and registered once; only that
   * first call attaches and force-subscribes it, while later calls only update its section key to
   * the combo spec.
   */
  public void updateComboSubscription() {
    ComboContract combo = getRecord().getContract();
    if (combo == null) {
      return;
    }
    boolean newInstance = false;
    if (comboSubscription == null) {
      comboSubscription = new IxleLiaSubscription();
      registerSubscription(comboSubscription);
      newInstance = true;
    }
    comboSubscription.setSectionKey(combo.getSpec());
    if (newInstance) {
      comboSubscription.attachToActivity(getActivity());
      comboSubscription.forceSubscribe(true);
    }
  }

  /**
   * Same pattern as updateComboSubscription, but only for exchange codes
   * PerformanceDetailsSubscription supports.
   */
  public void updatePerformanceSubscription(ContractDetailsActivity2 cda) {
    if (!PerformanceDetailsSubscription.isSupported(getRecord().getExchangeCode())) {
      return;
    }

    ComboContract combo = getRecord().getContract();
    if (combo == null) {
      return;
    }
    boolean newInstance = false;
    if (performanceSubscription == null) {
      performanceSubscription = new PerformanceDetailsSubscription();
      registerSubscription(performanceSubscription);
      newInstance = true;
    }
    performanceSubscription.setSectionKey(combo.getSpec());
    if (newInstance) {
      performanceSubscription.attachToActivity(cda);
      performanceSubscription.forceSubscribe(true);
    }
  }

  /**
   * Creates, stores, registers and attaches the REST section on the first call for an id. It then
   * fills in a missing conid, and a missing section key from the record's combo conid, and
   * force-subscribes only when this subscription is active, the section is not, and the section
   * has a wrapper.
   */
  public void subscribeRestApiSection(CdSectionWrapperId id, SectionExtraWebApp webApp) {
    final Record record = getRecord();
    RestWebAppSectionSubscription section = (RestWebAppSectionSubscription) restApiSections.get(id.getId());

    if (section == null) {
      boolean initiallyExpanded = webApp.isInitiallyExpanded();
      section = webApp.createWebApp(id, initiallyExpanded, record);
      restApiSections.put(id.getId(), section);
      registerSubscription(section);
      section.attachToActivity(getActivity());
    }
    if (CommonUtils.isNullOrZero(section.getConid())) {
      final SecurityType secType = SecurityType.fromCode(record.getSecTypeCode());
      // Listed and BAG types parse the record's conid text; when the text is not numeric or fails
      // to parse, conid stays Integer.MAX_VALUE. Other types take the conid from the contract. The
      // value is set only when StringUtils.isInvalid returns false.
      int conid = Integer.MAX_VALUE;
      final boolean isListedSecType = secType.isListed();
      if (isListedSecType || secType == SecurityType.BAG) {
        final String cId = record.getConidText();
        if (StringUtils.isNumeric(cId)) {
          try {
            conid = Integer.parseInt(cId);
          } catch (NumberFormatException e) {
            getLogger().logWarning(".subscribeForRestApiWebappSections. Conid parse error. Conid value = " + cId);
          }
        }
      } else {
        conid = record.getContract().getConId();
      }
      if (!StringUtils.isInvalid(conid)) {
        section.setConid(conid);
      }
    }
    if (StringUtils.isEmpty(section.getSectionKey())) {
      final String crkey = record.getComboConid();
      section.setSectionKey(crkey);
    }

    if (isActive() && !section.isActive() && section.getWrapper() != null) {
      section.forceSubscribe(true);
    }
  }

  /**
   * The pending-refresh check keeps onShow from being repeated; unsubscribeJaltaVio mirrors it
   * for onHide.
   */
  public final void subscribeJaltaVio() {
    if (jaltaVioTable != null && !jaltaVioTable.isRefreshPending()) {
      jaltaVioTable.onShow();
    }
  }

  /**
   * Unsubscribes and deregisters each section, empties the map, then resets the account cache in
   * Control.
   */
  public void unsubscribeAllSections() {
    for (BaseCdSectionSubscription section : (Collection<BaseCdSectionSubscription>) sections.values()) {
      section.unsubscribeRecord(true);
      removeSubscription(section);
    }
    sections.clear();

    Control.getInstance().resetAccountCache();
  }

  /**
   * The chart is subscribed while it is shown and released when it is hidden. Without a chart
   * subscription nothing happens.
   */
  public void onChartVisibilityChanged(boolean visible) {
    final ChartSubscription chart = getChartSubscription();
    if (chart == null) {
      return;
    }
    if (visible) {
      chart.subscribeToChart();
    } else {
      chart.resetChart(getRecord().getContract());
    }
  }

  public final void unsubscribeJaltaVio() {
    if (jaltaVioTable != null && jaltaVioTable.isRefreshPending()) {
      jaltaVioTable.onHide();
    }
  }

  /**
   * Each REST section is unsubscribed and deregistered before the map is emptied.
   */
  public final void clearRestApiSections() {
    ArrayList<RestWebAppSectionSubscription> list = new ArrayList<RestWebAppSectionSubscription>(restApiSections.values());
    for (RestWebAppSectionSubscription restApiSection : list) {
      restApiSection.unsubscribe();
      removeSubscription(restApiSection);
    }
    restApiSections.clear();
  }

  @Override
  public void onStop(Activity activity) {
    onActivityStopping((ContractDetailsActivity2) activity);
  }

  @Override
  public void onStart(Activity activity) {
    onActivityStarting((ContractDetailsActivity2) activity);
  }

  /**
   * The base subscription runs first, then the orders table is shown.
   */
  @Override
  public void subscribe() {
    super.subscribe();
    subscribeJaltaVio();

    LOG.logStatus("CDSubscription2  subscribed", true);
  }

  /**
   * qty stays 1 unless the position passes PositionUtils.isNonZeroNumber and parses as an int; if
   * a text like 2.5 passes the check, parseInt throws, a warning is logged and 1 is kept.
   */
  public void updatePerformanceQty(Record record) {
    if (performanceSubscription == null) {
      getLogger().debug(".updateQtyForPerformanceDetails can't update qty. Performance details subscription is null");
      return;
    }

    final String position = record.getPosition();
    int qty = 1;

    if (PositionUtils.isNonZeroNumber(position)) {
      try {
        qty = Integer.parseInt(position);
      } catch (NumberFormatException ne) {
        getLogger().logWarning(".subscribeForPerformanceDetailsIfNeeded can't parse position to int. Position: " + position);
      }
    }
    performanceSubscription.setQuantity(qty);
  }

  /**
   * Hides the orders table first, then unsubscribes the base and clears the REST sections.
   */
  @Override
  public void unsubscribe() {
    unsubscribeJaltaVio();
    super.unsubscribe();

    clearRestApiSections();
    LOG.logStatus("CDSubscription2  unsubscribed", true);
 }
}
