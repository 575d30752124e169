/*
 * Contract details section that hosts a REST SSO web app with a hidden title. It cannot be
 * expanded, and showSection and setSectionExpanded do nothing, so its state stays fixed. It
 * creates the web view in its constructor. Its subscription, HotNewsSectionSubscription, builds
 * URL logic with the prefix CD that is marked singleton. When visibility changes it shows or hides
 * the web content and shows the lasthot section.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.SectionExtraWebApp;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import app.contracts.ContractDescription2;

import control.Record;

import app.gardenor.PerformanceDetailsWebViewWrapper;

import melneno.WebAppType;

public class SsoWebAppContainer extends SectionExtraWebApp {
  public SsoWebAppContainer(CdSectionWrapperId id, ViewGroup parent, ContractDetailsHost host, ContractDescription2 cd, int orderNo) {
    super(id, parent, host, cd, orderNo);
    // As the section is never expanded, the web view is created here rather than on expansion.
    setExpandable(false);
    ensureWebView();
  }

  @Override
  public HotNewsSectionSubscription createWebApp(CdSectionWrapperId id, boolean expanded, Record record) {
    return new HotNewsSectionSubscription(id, record);
  }

  @Override
  public void showSection() {
  }

  @Override
  public void setSectionExpanded(boolean expanded) {
  }

  @Override
  public WebAppType getWebAppType() {
    return WebAppType.RestApi_SSO;
  }

  @Override
  public boolean isTitleHidden() {
    return true;
  }

  public static class HotNewsSectionSubscription extends RestWebAppSectionSubscription {
    public HotNewsSectionSubscription(CdSectionWrapperId id, Record record) {
      super(id, true, record);
    }

    @Override
    public SectionUrlLogic createUrlLogic(WebAppParams params) {
      return new HotNewsCdSection(params, this);
    }

    @Override
    public String getSubscriptionName() {
      return "HotNewsWebAppSectionSubscription";
    }

    /**
     * The lasthot section's container is made visible for both values of sectionVisible. Only the
     * wrapper's content view follows sectionVisible, and the wrapper is cast to
     * PerformanceDetailsWebViewWrapper.
     */
    @Override
    public void setVisible(boolean sectionVisible) {
      ContractDetailsActivity2 activity = (ContractDetailsActivity2) getActivity();
      if (activity != null) {
        BaseCdSectionWrapper hotEvents = activity.getSectionById(CdSectionWrapperId.prefixId("lasthot"));
        if (hotEvents != null) {
          BaseUIUtil.setVisibleOrGone(hotEvents.getSectionContainer(), true);
        }
      }
      PerformanceDetailsWebViewWrapper gardeNor = (PerformanceDetailsWebViewWrapper)getWrapper();
      if (gardeNor != null) {
        gardeNor.getContentView().setVisibility(sectionVisible ? View.VISIBLE : View.GONE);
      }
    }

    public class HotNewsCdSection extends SectionUrlLogic {
      public HotNewsCdSection(WebAppParams params, WebDrivenHost host) {
        super(params, host);
      }

      @Override
    public String getPrefix() {
        return "CD";
      }

      @Override
    public boolean isSingleton() {
        return true;
      }
    }
  }
}
