/*
 * Hosts the Carbon Offsets web app inside an Impact container with an account selector, giving the
 * child fragment the container's own arguments. Feedback is hidden when the arguments carry no web
 * app params or an empty relative URL.
 */
package atws.impact.carbonoffsets;

import app.logging.StringUtils;

import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

/**
 * Carbon Offsets webapp container fragment.
 */
public final class CarbonOffsetsContainerFragment extends ImpactContainerForWebAppWithAccountSelector<CarbonOffsetsWebAppFragment> {
  @Override
  public CarbonOffsetsWebAppFragment createChildFragment() {
    return CarbonOffsetsWebAppFragment.Companion.newInstance(getArguments());
  }

  @Override
  public boolean isFeedbackHidden() {
    WebAppParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
    return StringUtils.isEmpty(params != null ? params.getRelUrl() : null);
  }

  @Override
  public String loggerName() {
    return "CarbonOffsetsContainerFragment";
  }
}
