package app.feedback;

import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import atws.activity.feedback.FeedbackBottomSheet;
import atws.shared.app.CounterMgr;
import atws.shared.log.Uploader;

import java.util.Iterator;
import java.util.List;

/**
 * Opens the feedback sheet from an activity's feedback views, naming the screen after the
 * activity's main fragment when there is one.
 */
public class FeedbackClickHandler {
    public final BaseActivity activity;

    public FeedbackClickHandler(BaseActivity activity) {
        this.activity = activity;
    }

    public void attachClickListeners() {
        if (!canShow()) {
            return;
        }
        // Runs only when the activity allows feedback. Every element of the list must be a View,
        // or the cast throws ClassCastException.
        Iterator iterator = getClickableViews().iterator();
        while (iterator.hasNext()) {
            ((View) iterator.next()).setOnClickListener(this::onFeedbackClick);
        }
    }

    /** Shows the feedback bottom sheet for the given screen name. */
    public void showFeedback(String screen) {
        // Refreshed before the sheet is shown, so the upload holds the screen as it looks when the
        // sheet opens.
        Uploader.refreshScreenshot(this.activity.getWindow().getDecorView());
        FeedbackBottomSheet.Companion.show(this.activity.getSupportFragmentManager(), screen);
    }

    /**
     * Offers the customer effort survey of the given trigger (for example "RevertLegacyNav") when
     * one is pending for it.
     * @return true when the survey was shown
     */
    public boolean showMessage(String trigger) {
        return BaseCustomerEffortScoreBottomSheet.showIfNeeded(trigger, activity.getSupportFragmentManager());
    }

    /** Opens the feedback sheet for the given screen name. */
    public void openFeedback(String screen) {
        showFeedback(screen);
    }

    public boolean show(String trigger) {
        return showMessage(trigger);
    }

    public static void countLogin() {
        CounterMgr.increment(CounterMgr.CounterType.LOGIN);
    }

    public final boolean canShow() {
        return this.activity.isFeedbackAllowed();
    }

    /**
     * Views that open the feedback sheet when clicked.
     */
    public List getClickableViews() {
        return this.activity.getFeedbackViews();
    }

    public final void onFeedbackClick(View view) {
        showFeedback(getScreenName());
    }

    /** The title of the screen that feedback names; null names it by its fragment. */
    public String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public final String getScreenName() {
        if (title != null && !title.isEmpty()) {
            return title;
        }
        // Without a main fragment the name falls back to this handler's own class name, not the
        // activity's.
        String screen = getClass().getSimpleName();
        if (this.activity instanceof FragmentHostActivity) {
            BaseFragmentHost fragment = ((FragmentHostActivity) this.activity).getMainFragment();
            if (fragment != null) {
                screen = fragment.getClass().getSimpleName();
            }
        }
        return screen;
    }
}
