/*
 * A BaseUiView whose setup always ends with reload, so each call to setup also reloads its
 * content.
 */
package app.gardenor;

import android.view.View;

import atws.shared.ui.BaseUiView;

public class ReloadingView extends BaseUiView {

    public ReloadingView(View mainView, int layoutResId, int captionResId, String webAppsPageType, boolean isExpandedByDefault) {
        super(mainView, layoutResId, captionResId, webAppsPageType, isExpandedByDefault);
    }

    @Override
    public void setup() {
        super.setup();
        reload();
    }
}
