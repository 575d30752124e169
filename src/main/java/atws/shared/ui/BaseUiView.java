package atws.shared.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A captioned section inside a main view: setup() inflates the section layout into the main view,
 * shown or collapsed as configured. The section shows a web app page of the given type; reload()
 * loads that page again.
 */
public class BaseUiView {
    public final View mainView;
    public final int layoutResId;
    public final int captionResId;
    public final String webAppsPageType;
    public boolean expanded;
    public View content;

    public BaseUiView(View mainView, int layoutResId, int captionResId, String webAppsPageType, boolean isExpandedByDefault) {
        this.mainView = mainView;
        this.layoutResId = layoutResId;
        this.captionResId = captionResId;
        this.webAppsPageType = webAppsPageType;
        this.expanded = isExpandedByDefault;
    }

    public void setup() {
        ViewGroup parent = (ViewGroup) mainView;
        if (content != null) {
            parent.removeView(content);
        }
        content = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        content.setTag(webAppsPageType);
        content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        parent.addView(content);
        mainView.setContentDescription(mainView.getResources().getString(captionResId));
    }

    /**
     * Reloads the page of every web view in the section.
     */
    public void reload() {
        if (content != null) {
            reload(content);
        }
    }

    private static void reload(View view) {
        if (view instanceof WebView) {
            ((WebView) view).reload();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                reload(group.getChildAt(i));
            }
        }
    }
}
