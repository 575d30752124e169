/*
 * Builds the alert that ends a finished authenticator step, with an image, a message and one Done
 * button, on the shared alert layout. newInstance packs these into the fragment arguments, and
 * each getter gives the base alert class the view id that holds one part of that alert (image,
 * title, content, note and both buttons).
 */
package atws.activity.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

/**
 * The alert that closes a finished authenticator step: an image and a message, confirmed with
 * Done.
 */
public class LorvaViaActivatedFragment extends LorvaViaAlertFragment {

    public static LorvaViaActivatedFragment newInstance(int imageId, String message) {
        LorvaViaActivatedFragment fragment = new LorvaViaActivatedFragment();
        // Only the message, the image id and the DONE string are given here. Every other argument
        // is left as zero, null or false.
        fragment.setArguments(createArgs(0, 0, null, false, message, null, imageId, 0, R.string.DONE, 0));
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflated view detached, so the fragment's container adds it.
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
        // The name is fixed and matches the class name.
        return "LorvaViaActivatedFragment";
    }
}
