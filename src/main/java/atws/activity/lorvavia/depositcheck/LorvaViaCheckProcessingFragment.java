/*
 * Shows the progress of two check steps, updating and scanning, each drawn by a StepView that
 * holds its state and, once bound, its row views. Owners call setUpdatingState and
 * setScanningState at any time; a step only records the state until bind attaches its views, and
 * after that each change is drawn at once. Both states are written as enum ordinals in saveState
 * and read back in onCreateGuarded2.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaCheckProcessingFragment extends LorvaViaBaseFragment {

    public enum StepState {
        SCHEDULED,
        IN_PROGRESS,
        COMPLETED
    }

    /**
     * Tracks one step row; it starts SCHEDULED and treats a non-null textView as proof that bind
     * has run.
     */
    public static class StepView {

        public final int titleResId;
        public View view;

        public TextView textView;
        public StepState state;
        public ViewFlipper flipper;


        public StepView(int titleResId) {
            this.titleResId = titleResId;
            state = StepState.SCHEDULED;
        }

        /**
         * SCHEDULED uses INVISIBLE, so the row keeps its space; in progress shows flipper child 1
         * with the text activated, and completed shows child 0 with it deactivated. What each
         * child displays depends on the layout.
         */
        public final void updateViews() {
            switch (state) {
                case SCHEDULED:
                    view.setVisibility(View.INVISIBLE);
                    break;
                case IN_PROGRESS:
                    view.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(1);
                    textView.setActivated(true);
                    break;
                case COMPLETED:
                    view.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(0);
                    textView.setActivated(false);
                    break;
            }
        }

        public StepState getState() {
            return state;
        }

        public void setState(StepState state) {
            this.state = state;
            if (textView != null) {
                updateViews();
            }
        }

        public void bind(View view) {
            this.view = view;
            textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(titleResId);
            flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
            updateViews();
        }
    }

    private static final String EXTRA_SCANNING_STATE = "LorvaViaCheckProcessingFragment.scanningState";
    private static final String EXTRA_UPDATING_STATE = "LorvaViaCheckProcessingFragment.updatingState";

    public final StepView updatingStep = new StepView(R.string.LORVAVIA_DEPOSITCHECK_PROCESSING_STEP_0);
    public final StepView scanningStep = new StepView(R.string.LORVAVIA_DEPOSITCHECK_PROCESSING_STEP_1);

    public LorvaViaCheckProcessingFragment() {
    }

    public void setScanningState(StepState scanningState) {
        scanningStep.setState(scanningState);
    }

    public void setUpdatingState(StepState updatingState) {
        updatingStep.setState(updatingState);
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);

        if (savedInstanceState != null) {
            // Ordinals are stored, so reordering the enum changes what saved values mean; for
            // example IN_PROGRESS is saved as 1 and read back as values()[1]. A missing key falls
            // back to the step's current ordinal, which leaves it unchanged.
            StepState state = StepState.values()[savedInstanceState.getInt(EXTRA_UPDATING_STATE, updatingStep.getState().ordinal())];
            updatingStep.setState(state);
            state = StepState.values()[savedInstanceState.getInt(EXTRA_SCANNING_STATE, scanningStep.getState().ordinal())];
            scanningStep.setState(state);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_check_processing_fragment, container, false);
        // Binding applies any state already set or restored, since bind ends by drawing the
        // current state.
        updatingStep.bind(view.findViewById(R.id.uploadingCheck));
        scanningStep.bind(view.findViewById(R.id.scanningCheck));

        return view;
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putInt(EXTRA_UPDATING_STATE, updatingStep.getState().ordinal());
        outState.putInt(EXTRA_SCANNING_STATE, scanningStep.getState().ordinal());
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCheckProcessingFragment";
    }
}
