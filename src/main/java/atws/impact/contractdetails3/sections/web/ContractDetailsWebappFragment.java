/*
 * Base fragment that hosts a REST web app as a contract details section. SectionArguments are read
 * from the fragment arguments in onAttachGuarded; the config they carry drives the layout, SSO
 * params, header, subscription key and subscription creation, and getSectionConfig returns null
 * before attach. View creation wraps the web app view in a section container. onViewReady then
 * binds the header views, and onStartFragment fills the header from the config. Records pushed
 * through setRecord2 are kept for getSectionRecord. Subclasses choose their subscription type by
 * overriding createSubscription(key, params).
 */
package atws.impact.contractdetails3.sections.web;

import app.logging.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import control.Record;

import app.contractdetails.view.ContractDetailsView;

import contractdetails.bottomsheet.SectionArguments;

import app.contractdetails.ContractDetailsSection;

import app.contractdetails.subscription.ContractDetailsSubscription;

import org.json.JSONException;

import melneno.WebAppType;

/**
 * A web app view for contract details.
 */
public class ContractDetailsWebappFragment<SubsT extends ContractDetailsSubscription> extends RestWebAppFragment<SubsT> implements ContractDetailsSection {

  /**
   * Kept so that recreation with saved state returns the same wrapper instead of building a new
   * one.
   */
  public ViewGroup sectionContainer;
  public TextView titleView;
  public TextView linkView;
  public ViewGroup headerContainer;
  public ContractDetailsView link;
  /**
   * Assigned in onAttachGuarded; while null, getSectionConfig returns null and the varargs
   * createSubscription throws.
   */
  public SectionArguments sectionData;
  public Record sectionRecord;

  @Override
  public boolean isBackgroundAllowed() {
    return false;
  }

  @Override
  public void setRecord2(Record record) {
    this.sectionRecord = record;
  }

  @Override
  public int getWebAppLayoutResId() {
    ContractDetails3Section s = getSectionConfig();
    if (s != null) {
      int res = s.getLayoutResId();
      // Integer.MIN_VALUE means the config defines no layout of its own, so the default section
      // layout is used.
      if (res != Integer.MIN_VALUE) {
        return res;
      }
    }

    return R.layout.web_driven_layout_cd_section;
  }

  @Override
  public void onAttachGuarded(Context context) {
    super.onAttachGuarded(context);
    sectionData = new SectionArguments(getArguments());
  }

  @Override
  public WebAppType getWebAppType() {
    return WebAppType.RestApi_SSO;
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // With saved state, an existing wrapper or root view is reused as is; the view is rebuilt only
    // when neither exists.
    if (savedInstanceState != null) {
      View v = sectionContainer != null ? sectionContainer : getRootView2();
      if (v != null) {
        return v;
      }
    }

    // The wrapper may be null. The web app view is then inflated against the given container and
    // returned directly.
    sectionContainer = ContractDetailsSection.createSectionWrapper(getSectionConfig(), inflater, container);
    ViewGroup webAppTarget = null;
    if (sectionContainer != null) {
      webAppTarget = sectionContainer.findViewById(R.id.cd_section);
    }

    View v = super.onCreateViewGuarded(inflater, webAppTarget != null ? webAppTarget : container, savedInstanceState);
    if (webAppTarget != null) {
      // The web app view goes into the wrapper's cd_section slot, and the wrapper, not the inner
      // view, is returned.
      webAppTarget.addView(v);
    }

    attachWebApp(v, getSectionConfig(), R.id.web_app_container);

    return sectionContainer != null ? sectionContainer : v;
  }

  public void attachWebApp(View v, ContractDetails3Section s, int webAppId) {
    if (s == null) {
      return;
    }

    View webAppDest = v.findViewById(webAppId);
    // Binding happens only when the target exists and is a ViewGroup; a null config or any other
    // view makes this a no-op.
    if (webAppDest instanceof ViewGroup) {
      ContractDetailsSection.bindSectionView(webAppDest, s);
    }
  }

  @Override
  public String getSsoParams() {
    ContractDetails3Section section = getSectionConfig();
    // The section code name serves as the SSO params and also becomes part of the subscription key
    // string.
    return section != null ? section.getCodeName() : null;
  }

  @Override
  public void onStartFragment() {
    super.onStartFragment();
    updateHeader();
  }

  private void updateHeader() {
    ContractDetails3Section s = getSectionConfig();
    if (s == null) {
      getLog().warn(".updateHeader section descriptor is null");
      return;
    }

    String name = s.getTitle();
    // Hides the whole header when the config turns it off or the title is empty. The link is shown
    // only if the view exists and a "more" title is set.
    if (!s.getShowHeader() || !StringUtils.isNotEmpty(name)) {
      BaseUIUtil.setVisibleOrGone(headerContainer, false);
      return;
    }

    if (titleView != null) {
      titleView.setText(name);
      BaseUIUtil.setVisibleOrGone(titleView, true);
    }

    String moreTitle = s.getShowMoreLinkTitle();
    if (linkView != null && StringUtils.isNotEmpty(moreTitle)) {
      linkView.setText(moreTitle);
      BaseUIUtil.setVisibleOrGone(linkView, true);
      linkView.setOnClickListener(this::onLinkClick);
    }
    BaseUIUtil.setVisibleOrGone(headerContainer, true);
  }

  @Override
  public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewReady(view, savedInstanceState);
    titleView = view.findViewById(R.id.section_title);
    linkView = view.findViewById(R.id.section_link);
    headerContainer = view.findViewById(R.id.cd_section_header);
  }

  @Override
  public Record getSectionRecord() {
    return sectionRecord;
  }

  @Override
  public void onTextChanged(String text) {
    sendToWebApp(text);
  }

  @Override
  public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
    // The key is built once and cached. The counter comes from the arguments first, then the
    // activity intent, and -1 yields a key without a counter. Example: code name "news" gives
    // params "<class name>_news", and a null code name gives "<class name>_null".
    if (subscriptionKey == null) {
      Bundle args = getArguments();
      int counter = args != null ? args.getInt("atws.intent.counter", -1) : -1;
      Activity activity = getActivity();
      if (activity == null) {
        // A missing activity is only logged; the key is still built, using at most the argument
        // counter.
        getLog().logException(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
      }
      if (counter == -1 && activity != null) {
        counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
      }

      String params = getClass().getName() + "_" + getSsoParams();
      BaseSubscription.SubscriptionKey parent = getSubscriptionKeyForActivity();
      if (counter == -1) {
        subscriptionKey = new BaseSubscription.SubscriptionKey(params, parent);
      } else {
        subscriptionKey = new BaseSubscription.SubscriptionKey(params, parent, counter);
      }
    }

    return subscriptionKey;
  }

  @Override
  public void setDataSource(ContractDetailsView cdLinks) {
    this.link = cdLinks;
  }

  @Override
  public boolean shouldSkipCache() {
    return false;
  }

  @Override
  public ContractDetails3Section getSectionConfig() {
    return sectionData != null ? sectionData.getConfig() : null;
  }

  @Override
  public ContractDetailsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    // Converts the section config into a web entry and delegates to the typed overload that
    // subclasses override. It throws if the config is not available yet.
    ContractDetails3Section config = sectionData != null ? sectionData.getConfig() : null;
    if (config == null) {
      throw new IllegalStateException("Section data was not found");
    }

    return createSubscription(key, config.toWebEntry());
  }

  public ContractDetailsView getLinkInfo() {
    return this.link;
  }

  public final void onLinkClick(View v) {
    ContractDetailsView link = this.link;
    // The link title comes from the data set through setDataSource; without one, an empty name is
    // passed to openMoreUrl.
    String linkName = link != null ? link.getTitle() : "";
    getWebAppSubscription().openMoreUrl(linkName);
  }

  @Override
  public ContractDetailsSubscription createSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
    // Default subscription; subclasses override this to supply their own subscription type.
    return new ContractDetailsSubscription(key, params);
  }

  @Override
  public String getFragmentName() {
    return "ContractDetailsWebappFragment";
  }
}
