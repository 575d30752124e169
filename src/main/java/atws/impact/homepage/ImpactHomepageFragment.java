/*
 * Concrete homepage fragment that adds only the root screen title layout and its log tag to the
 * shared homepage behavior.
 */
package atws.impact.homepage;

import atws.app.R;

public final class ImpactHomepageFragment extends BaseImpactHomepageFragment {

    @Override
    public int getTitleLayoutId() {
        return R.layout.root_screen_title;
    }

    @Override
    public String getLogTag() {
        return "ImpactHomepageFragment";
    }

}
