package app.activity.base;

import static com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED;
import static com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.appbar.AppBarLayout;

import utils.CommonUtils2;

/**
 * Listener to auto-disable scrolling when the 'scrollable child' is fully 
 * displayed, and to re-enable it when the child no longer fits.
 * This class is generic enough to be used with other types of views.
 */
public class AppBarScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final View toolbar;
	public final ViewGroup scrollContainer;
	public Runnable pendingAction;

	/**
	 * @param toolbar         to inspect the screen layout
	 * @param scrollContainer target scrollable view e.g. a ScrollView.
	 **/
	public AppBarScrollListener(View toolbar, ViewGroup scrollContainer) {
		this.toolbar = toolbar;
		this.scrollContainer = scrollContainer;
	}

	/**
	 * Turns SCROLL_FLAG_SCROLL off when the content plus padding fits beside the toolbar, and back
	 * on when it no longer fits the container.
	 */
	@Override
	public void onGlobalLayout() {
		View scrollContentView = scrollContainer.getChildAt(0);
		if (scrollContentView != null) {

			int totalHeight = scrollContentView.getHeight() + scrollContainer.getPaddingTop() + scrollContainer.getPaddingBottom();
			AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

			if ((toolbarParams.getScrollFlags() & SCROLL_FLAG_SCROLL) > 0) {
				boolean toolbarScrolledOff = (toolbarParams.getScrollFlags() & SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0;
				// Example: a 1000 px container with a 200 px toolbar leaves 800. With
				// exit-until-collapsed and a 56 px minimum height it becomes 856.
				int sharedHeight = scrollContainer.getHeight() - toolbar.getHeight();
				if (toolbarScrolledOff) {
					// The collapsed toolbar still keeps its minimum height on screen.
					sharedHeight += toolbar.getMinimumHeight();
				}
				if (totalHeight <= sharedHeight) {
					toolbarParams.setScrollFlags(toolbarParams.getScrollFlags() & ~SCROLL_FLAG_SCROLL);
					toolbar.requestLayout();
				}
			} else if (totalHeight > scrollContainer.getHeight()) {
				// Auto-enable
				toolbarParams.setScrollFlags(toolbarParams.getScrollFlags() | SCROLL_FLAG_SCROLL);
				toolbar.requestLayout();
			}
		} else {
			CommonUtils2.logWarning("ScrollView doesn't have a child in Order Edit screen. It is strange.");
		}
		// Runs once after the next layout pass, even when the container has no child, then is
		// cleared.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
}
