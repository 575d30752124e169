/*
 * Web-app activity that styles its window from display rules read from the launching intent's
 * extras and cached in webData. Before the base class creates the content, it may switch to the
 * IMPACT container type. Whenever fragments change, it highlights the toolbars, copies the main
 * container's title, subtitle and toolbar behavior, and raises the toolbar to a minimum height.
 */
package app.impact2;

import resources.StringResources;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;
import atws.shared.web.WebViewFlag;

import java.util.List;

import give.GiveWebPage;

public abstract class ImpactWindowActivity extends RestWebAppActivity {
  public WebAppParams webData;

  @Override public void onCreateContent(Bundle state) {
    WebAppParams data = getAccountData();
    List<WebViewFlag> flags = data != null ? data.getDisplayRules() : null;
    boolean ignoreSafeArea = flags != null && GiveWebPage.shouldIgnoreSafeArea(flags);
    // The container type is set before super.onCreateContent so it is already in place when the
    // base class builds the content; with no rules the default type stays.
    if (ignoreSafeArea) {
      setContainerType(BaseActivity.ContainerType.IMPACT);
    }
    super.onCreateContent(state);
  }

  @Override public void onFragmentsChanged() {
    WebAppParams data = getAccountData();
    if (data != null) {
      List<WebViewFlag> flags = data.getDisplayRules();
      if (WebViewFlag.containsFlag(WebViewFlag.HIGHLIGHT_NAV_ITEM, flags)) {
        for (TwsToolbar toolbar : getToolbars()) {
          toolbar.applyHighlightStyle();
        }
      }
    }
    BaseContainerForWebAppWithAccountSelector container = (BaseContainerForWebAppWithAccountSelector) getMainFragment();
    if (container != null) {
      setHeader(container.getTitle(), container.getSubtitle());
      setToolbarBehavior(container.getToolbarBehavior(), true);
    }
    // Keep the title bar at least as tall as the default action bar
    View toolbar = getToolbar();
    if (toolbar != null) {
      ViewGroup.LayoutParams params = toolbar.getLayoutParams();
      if (params != null) {
        int min = StringResources.getDimension(atws.app.R.dimen.abc_action_bar_default_height_material);
        // WRAP_CONTENT (-2) and MATCH_PARENT (-1) are below any positive dimension, so those
        // heights are also replaced by the default action-bar height.
        if (params.height <= min) {
          params.height = min;
        }
      }
    }
  }

  public WebAppParams getAccountData() {
    // A null parse result is not cached, so the extras are parsed again on the next call.
    if (webData == null) {
      webData = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
    }
    return webData;
  }

  @Override public int getHeaderLayoutRes() {
    return atws.app.R.layout.impact_window_title_account_chooser;
  }
}
