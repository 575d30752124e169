/*
 * Declares three named web-view page flags and tests lists of flags for them.
 */
package give;

import atws.shared.web.WebViewFlag;

import java.util.List;

public class GiveWebPage extends WebViewFlag {

  public static final GiveWebPage DETAILS = new GiveWebPage("give_details");
  public static final GiveWebPage SEARCH = new GiveWebPage("give_search");
  public static final GiveWebPage DONATE = new GiveWebPage("give_donate");

  public GiveWebPage(String place) {
    super(place);
  }

  public static boolean shouldIgnoreSafeArea(List flags) {
    // True only when IGNORE_SAFE_AREA is present and none of LONG_DISCLOSURE, DETAILS or DONATE is
    // in the list.
    return !containsFlag(LONG_DISCLOSURE, flags)
        && !containsFlag(DETAILS, flags)
        && !containsFlag(DONATE, flags)
        && containsFlag(IGNORE_SAFE_AREA, flags);
  }

  public static boolean isDonate(List<WebViewFlag> flags) {
    return containsFlag(DONATE, flags);
  }
}
