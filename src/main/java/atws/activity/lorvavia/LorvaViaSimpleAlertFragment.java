/*
 * Concrete alert fragment that packs its options into fragment arguments through the base
 * createArgs. It inflates lorvavia_alert_fragment and gives the base class the ids of the image,
 * title, content, note and both buttons in that layout.
 */
package atws.activity.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

/**
 * Alert fragment whose base class finds its views through the id getters below. Each getter must
 * match an id in lorvavia_alert_fragment.
 */
public class LorvaViaSimpleAlertFragment extends LorvaViaAlertFragment {

    public static LorvaViaSimpleAlertFragment newInstance(final int requestCode, final int initialTextProviderId, final String text, final boolean hideNoteSection, final String positiveText, final String negativeText, final int negativeColorAttrRes, final int logId, final int messageResId, final int noteResId) {
        LorvaViaSimpleAlertFragment tradingRestrictionFragment = new LorvaViaSimpleAlertFragment();
        // Options go through setArguments rather than fields, so the platform restores them when
        // it recreates the fragment. Each parameter is passed to createArgs unchanged and in the
        // same order.
        tradingRestrictionFragment.setArguments(createArgs(requestCode, initialTextProviderId, text, hideNoteSection, positiveText, negativeText, negativeColorAttrRes, logId, messageResId, noteResId));
        return tradingRestrictionFragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lorvavia_alert_fragment, container, false);
    }

    @Override
    public int getImageViewId() {
        return R.id.image;
    }

    @Override
    public int getContentViewId() {
        return R.id.contentTextView;
    }

    @Override
    public int getNegativeButtonId() {
        return R.id.negativeButton;
    }

    @Override
    public int getNoteViewId() {
        return R.id.noteTextView;
    }

    @Override
    public int getPositiveButtonId() {
        return R.id.positiveButton;
    }

    @Override
    public int getTitleViewId() {
        return R.id.titleTextView;
    }

    @Override
    public String getSubscriptionName() {
        // Fixed name reported to the base fragment as this screen's subscription name.
        return "LorvaViaSimpleAlertFragment";
    }
}
