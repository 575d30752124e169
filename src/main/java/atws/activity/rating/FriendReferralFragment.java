/*
 * Base fragment for a refer-a-friend screen whose layouts and texts arrive as arguments.
 * newArguments packs them into a Bundle. createContentView inflates a shell, fills two view stubs
 * from the given layout ids, and passes the share-action bit mask to the subclass's
 * setupShareActions, which calls bindShareButton once per action. Button clicks forward the action
 * code to the ShareListener. A ProgressIndicator tracks NONE, LOADING or ERROR: saveState stores
 * it by ordinal, onCreateGuarded2 restores it, and it redraws once bound to its view.
 */
package atws.activity.rating;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.locale.LanguageManager;

import utils.CommonUtils2;

public abstract class FriendReferralFragment extends BaseFragment {

    /**
     * Stores the ProgressIndicator state as its enum ordinal across recreation.
     */
    private static final String PROGRESS_STATE_KEY = "FriendReferralFragment.progressState";

    /**
     * Argument keys written by newArguments and read back in createContentView. SHARE_ACTIONS
     * holds a bit mask of action codes.
     */
    public static final String SHARE_ACTIONS_KEY = "FriendReferralFragment.SHARE_ACTIONS";
    public static final String DESCRIPTION_LAYOUT_KEY = "FriendReferralFragment.DESCRIPTION_LAYOUT";
    public static final String ACTIONS_LAYOUT_KEY = "FriendReferralFragment.ACTIONS_LAYOUT";
    public static final String CONTENT_IMAGE_KEY = "FriendReferralFragment.CONTENT_IMAGE";
    public static final String TITLE_TEXT_KEY = "FriendReferralFragment.TITLE_TEXT";
    public static final String CONTENT_TEXT_KEY = "FriendReferralFragment.CONTENT_TEXT";
    public static final String BOLD_TITLES_KEY = "FriendReferralFragment.BOLD_TITLES";

    /**
     * Created together with the fragment, so setProgressState works before the view exists. The
     * state is shown once bind runs.
     */
    public final ProgressIndicator progressIndicator = new ProgressIndicator();

    /**
     * May stay null, in which case notifyAction drops share clicks.
     */
    public ShareListener listener;

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * createContentView reads these keys from getArguments() without a null check, so this Bundle
     * must be set as the fragment's arguments before its view is created.
     */
    public static Bundle newArguments(int shareActions, int descriptionLayoutId, int actionsLayoutId,
                               int contentImageId, int titleTextId, CharSequence contentText, boolean boldTitles)
    {
        Bundle args = new Bundle();
        args.putInt(SHARE_ACTIONS_KEY, shareActions);
        args.putInt(DESCRIPTION_LAYOUT_KEY, descriptionLayoutId);
        args.putInt(ACTIONS_LAYOUT_KEY, actionsLayoutId);
        args.putInt(CONTENT_IMAGE_KEY, contentImageId);
        args.putInt(TITLE_TEXT_KEY, titleTextId);
        args.putCharSequence(CONTENT_TEXT_KEY, contentText);
        args.putBoolean(BOLD_TITLES_KEY, boldTitles);
        return args;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restoring by ordinal relies on the enum order matching the one that was saved. A
            // missing key reads as 0, which is NONE.
            ProgressIndicator.State state = ProgressIndicator.State.values()[savedInstanceState.getInt(PROGRESS_STATE_KEY)];
            progressIndicator.setState(state);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_referral_fragment, container, false);

        ViewStub descriptionView = view.findViewById(R.id.descriptionViewStub);
        // A ViewStub needs its layout resource set before inflate replaces it with that layout.
        descriptionView.setLayoutResource(getArguments().getInt(DESCRIPTION_LAYOUT_KEY));
        descriptionView.inflate();

        ViewStub actionsView = view.findViewById(R.id.actionsViewStub);
        actionsView.setLayoutResource(getArguments().getInt(ACTIONS_LAYOUT_KEY));
        actionsView.inflate();

        ImageView contentImageView = view.findViewById(R.id.contentImageView);
        if (contentImageView != null) {
            // The image view may be absent from the layout. Without the key, the launcher icon is
            // used.
            contentImageView.setImageResource(getArguments().getInt(CONTENT_IMAGE_KEY, R.mipmap.ic_launcher));
        }

        TextView titleTextView = view.findViewById(R.id.titleTextView);
        titleTextView.setText(getArguments().getInt(TITLE_TEXT_KEY));

        TextView contentTextView = view.findViewById(R.id.contentTextView);
        contentTextView.setText(getArguments().getCharSequence(CONTENT_TEXT_KEY));

        // The extra text buttons are offered only when the app runs in its default language.
        setupShareActions(view, getArguments().getInt(SHARE_ACTIONS_KEY), LanguageManager.isDefaultLanguage());

        View shareProgressIndicator = view.findViewById(R.id.progressIndicator);
        // bind applies whatever state was restored in onCreateGuarded2 or set earlier.
        progressIndicator.bind(shareProgressIndicator);

        TextView disclaimerTextView = view.findViewById(R.id.disclaimerTextView);
        setDisclaimer(disclaimerTextView);

        if (getArguments().getBoolean(BOLD_TITLES_KEY)) {
            titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
            // Bold titles also raise the title's top padding to the nav_l dimension and keep the
            // left and right padding.
            titleTextView.setPadding(
                    titleTextView.getPaddingLeft(),
                    getResources().getDimensionPixelSize(R.dimen.nav_l),
                    titleTextView.getPaddingRight(),
                    titleTextView.getTotalPaddingBottom()
            );

            TextView shareTextView = view.findViewById(R.id.shareTextView);
            shareTextView.setTypeface(shareTextView.getTypeface(), Typeface.BOLD);
        }

        return view;
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt(PROGRESS_STATE_KEY, progressIndicator.getState().ordinal());
    }

    /**
     * A control is shown only when its action bit is set in the mask. With shareActions 3, action
     * 2 gives 3 & 2 = 2 and shows it, while action 8 gives 0 and hides both views. The second
     * button appears only with extraActionButtons, and both views report the same action code.
     */
    public final void bindShareButton(View view, int imgId, int buttonId, final int action, final int shareActions, boolean extraActionButtons) {
        View smsButtonContainer = view.findViewById(imgId);
        View smsButton = view.findViewById(buttonId);
        if ((shareActions & action) > 0) {
            smsButtonContainer.setVisibility(View.VISIBLE);
            smsButtonContainer.setOnClickListener(v -> onSmsClick(action, v));

            if (extraActionButtons) {
                smsButton.setVisibility(View.VISIBLE);
                smsButton.setOnClickListener(v -> onEmailClick(action, v));
            } else {
                smsButton.setVisibility(View.GONE);
            }
        } else {
            smsButtonContainer.setVisibility(View.GONE);
            smsButton.setVisibility(View.GONE);
        }
    }

    public abstract void setupShareActions(View view, int shareActions, boolean extraActionButtons);

    /**
     * Both click handlers ignore the view and forward the same action code.
     */
    public final void onSmsClick(int action, View v) {
        notifyAction(action);
    }

    public final void onEmailClick(int action, View v) {
        notifyAction(action);
    }

    public void notifyAction(int action) {
        if (listener != null) {
            listener.onShareAction(action);
        }
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey bindKey, Object... controllerIds) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    /**
     * Can be called before the view exists; the indicator redraws only once it is bound.
     */
    public void setProgressState(ProgressIndicator.State state) {
        progressIndicator.setState(state);
    }

    public abstract void setDisclaimer(TextView disclaimerTextView);

    /**
     * Does nothing here; subclasses override it to show a link labelled with the given text.
     */
    public void showActionLink(String label) {
    }

    public interface ShareListener {
        void onShareAction(int action);
    }

    /**
     * Holds its state apart from any views. setState only records the state until bind supplies
     * the container, and after that each change redraws.
     */
    public static class ProgressIndicator {
        public State state = State.NONE;

        public enum State {
            NONE,
            LOADING,
            ERROR,
        }

        public View container;
        public View loadingView;
        public View errorView;
        public TextView messageView;

        public State getState() {
            return state;
        }

        public void bind(View view) {
            container = view;
            loadingView = container.findViewById(R.id.loadingProgressBar);
            errorView = container.findViewById(R.id.errorImageView);
            messageView = container.findViewById(R.id.messageTextView);

            updateViews();
        }

        public void setState(State state) {
            // Setting the current state again does not redraw.
            if (this.state != state) {
                this.state = state;
                if (container != null) {
                    updateViews();
                }
            }
        }

        /**
         * Requires bind to have run. NONE hides the whole container. LOADING and ERROR show it
         * with either the progress bar or the error image, plus a matching message.
         */
        public final void updateViews() {
            switch (state) {
                case LOADING: {
                    container.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_PROGRESS);
                    break;
                }
                case ERROR: {
                    container.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_ERROR);
                    break;
                }
                case NONE:
                    container.setVisibility(View.GONE);
                    break;
                // Reached only if State gains a constant without a case here. It logs, hides the
                // indicator and resets the state to NONE.
                default:
                    CommonUtils2.logError("Unknown State was set to ProgressIndicator in \"Refer a Friend\" screen");
                    container.setVisibility(View.GONE);
                    state = State.NONE;
                    break;
            }
        }
    }

}
