/*
 * Builds the welcome page content from an integer of button flags stored in its arguments. Bit 1
 * makes the logo clickable and, in onViewReady, creates the LorvaVia entry-point controller; bits
 * 2 and 4 show the sign-up and trade buttons; bits 8 and 16 pick a one- or two-button bottom panel
 * with Contact Us and Learn More. Each click handler forwards to a SignupCallbacks listener set by
 * setCallbacks, and the same listener is handed to an attached signup bottom sheet. The
 * entry-point controller gets onResume calls and is unregistered and dropped when the root view is
 * cleared or releaseEntryPoint is called.
 */
package atws.activity.image;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.buildinfo.AppBuildConfig;
import app.signup.SignupCallbacks;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.activity.login.LorvaViaEntryPointController;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.LinksUtils;
import atws.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;
import atws.util.UiUtil;

import control.Control;

import resources.StringResources;

import org.json.JSONException;

public class WelcomeFragment extends LorvaViaBaseFragment {

    /**
     * Key of the button-flags int written by createTitleArgs and read in createContentView and
     * onViewReady.
     */
    private static final String BUTTON_FLAGS_ARG = "WelcomeFragment.buttonFlags";
    /**
     * Non-null only while button flag 1 is set and the view is ready; cleared by clearRootView and
     * releaseEntryPoint.
     */
    public LorvaViaEntryPointController entryPointController;
    /**
     * Every click handler checks this for null, so clicks before setCallbacks do nothing.
     */
    public SignupCallbacks listener;

    /**
     * Handlers map to callbacks as follows: logo to onSignupReset, Contact Us to
     * onSignupCompleted, Learn More to onSignupCancelled, sign-up to onSignupTypeSelected with
     * Universal, trade to onSignupFailed.
     */
    private void onLoginClicked(View v) {
        if (listener != null) {
            listener.onSignupReset();
        }
    }

    public final void onContactUsClicked(View v) {
        if (listener != null) {
            listener.onSignupCompleted();
        }
    }

    public final void onWhyClicked(View v) {
        if (listener != null) {
            listener.onSignupCancelled();
        }
    }

    private void onSignUpClicked(View v){
        if (listener != null) {
            listener.onSignupTypeSelected(LinksUtils.TwsSignupType.Universal);
        }
    }

    private void onTradeClicked(View v){
        if (listener != null) {
            listener.onSignupFailed();
        }
    }

    /**
     * Example: flags 1 | 2 | 8 = 11 give a clickable logo, the sign-up button and a single Contact
     * Us bottom button.
     */
    public static Bundle createTitleArgs(int buttonFlags) {
        Bundle result = new Bundle();
        result.putInt(BUTTON_FLAGS_ARG, buttonFlags);
        return result;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.welcome_fragment, container, false);
        boolean paperMode = Control.isPaperMode();
        // Without the key the flags are 0, which hides sign-up and trade, removes the bottom panel
        // and leaves the logo without a click handler.
        int buttonFlags = getArguments().getInt(BUTTON_FLAGS_ARG, 0);
        View logoView = UiUtil.inflateLogoView((ViewStub) parent.findViewById(R.id.companyLogoStub));
        TextView version = (TextView) logoView.findViewById(R.id.companyName);
        // Outside paper mode the logo's name text shows the app version; in paper mode it shows
        // the default region, and the motto's visibility follows the white-label resource flag.
        if (!paperMode) {
            if (version != null) {
                version.setText(AppBuildConfig.getAppVersionName());
            }
        } else {
            if (version != null) {
                version.setText(Control.getDefaultRegion());
            }
            UiUtil.setVisibleOrGone(parent.findViewById(R.id.companyMotto), getResources().getBoolean(R.bool.show_company_motto_wl));
        }
        if ((buttonFlags & 1) > 0) {
            logoView.setOnClickListener(v -> onLoginClicked(v));
        }
        // The separator always takes the motto's current visibility, so both are shown or hidden
        // together.
        parent.findViewById(R.id.separatorRectangle).setVisibility(parent.findViewById(R.id.companyMotto).getVisibility());
        setupBottomButtons(parent, (ViewStub) parent.findViewById(R.id.bottomButtonsPanel), buttonFlags);
        View signUpButton = parent.findViewById(R.id.signUpButton);
        if ((buttonFlags&2) > 0) {
            signUpButton.setVisibility(View.VISIBLE);
            signUpButton.setOnClickListener(v -> onSignUpClicked(v));
        } else {
            signUpButton.setVisibility(View.GONE);
        }
        // A bottom sheet that survived recreation is found by its tag and given this fragment's
        // listener, so its callbacks reach the new listener.
        Fragment bottomSheetFragment = getActivity().getSupportFragmentManager().findFragmentByTag("TwsSignupBottomSheetDialogFragment");
        if (bottomSheetFragment != null) {
            ((TwsSignupBottomSheetDialogFragment) bottomSheetFragment).setListener(listener);
        }
        View tradeButton = parent.findViewById(R.id.tradeButton);
        if ((buttonFlags&4) > 0) {
            tradeButton.setVisibility(View.VISIBLE);
            tradeButton.setOnClickListener(v -> onTradeClicked(v));
        } else {
            tradeButton.setVisibility(View.GONE);
        }

        TwsToolbar statusAndToolBar = parent.findViewById(R.id.twsToolbar0);
        // The toolbar's ellipsis icon opens the options menu of a BaseActivity host by calling
        // onCreateOptionsMenu with a null menu.
        View moreImageView = statusAndToolBar.findViewById(R.id.vertical_ellipsis_icon_id);
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    activity.onCreateOptionsMenu(null);
                }
            }
        });
        return parent;
    }

    /**
     * The bottom stub's layout is chosen by how many of bits 8 and 16 are set, and buttons are
     * filled in order: with only bit 16 set, Learn More takes firstButton in the one-button
     * layout.
     */
    public final void setupBottomButtons(ViewGroup parent, ViewStub bottomPanelStub, int buttonFlags) {
        boolean showContactUs = (buttonFlags & 8) > 0;
        boolean showLearnMore = (buttonFlags & 16) > 0;
        int visibleButtonCount = (showContactUs ? 1 : 0) + (showLearnMore ? 1 : 0);
        int nextBtnIndex = 0;
        int buttonIds[];
        switch (visibleButtonCount) {
            case 1: {
                bottomPanelStub.setLayoutResource(R.layout.welcome_fragment_bottom_1btn);
                buttonIds = new int[]{R.id.firstButton};
            }
            break;

            case 2: {
                bottomPanelStub.setLayoutResource(R.layout.welcome_fragment_bottom_2btn);
                buttonIds = new int[]{R.id.firstButton, R.id.secondButton};
            }
            break;
            default: {
                // With neither bit set the stub is removed and never inflated.
                parent.removeView(bottomPanelStub);
                return;
            }
        }

        // setLayoutResource must run before inflate, which is why the layout is chosen in the
        // switch first.
        View bottomPanel = bottomPanelStub.inflate();
        if (showContactUs) {
            TextView contactUsButton = (TextView) bottomPanel.findViewById(buttonIds[nextBtnIndex++]);
            contactUsButton.setText(R.string.CONTACT_US);
            contactUsButton.setOnClickListener(v -> onContactUsClicked(v));
        }

        if (showLearnMore) {
            TextView learnMoreButton = (TextView) bottomPanel.findViewById(buttonIds[nextBtnIndex++]);
            // The Learn More text is the formatted string with the company-name placeholder as its
            // argument.
            learnMoreButton.setText(StringResources.formatString(R.string.WHY_INTERACTIVE_BROKERS_3, "${companyNameLocal}"));
            learnMoreButton.setOnClickListener(v -> onWhyClicked(v));
        }
    }

    /**
     * Unregisters the entry-point controller as the base root view is cleared, so it does not
     * outlive the view that created it.
     */
    @Override
    public void clearRootView() {
        super.clearRootView();
        if (entryPointController != null) {
            entryPointController.unregisterReceiver2();
            entryPointController = null;
        }
    }

    public void releaseEntryPoint() {
        if (entryPointController != null) {
            entryPointController.unregisterReceiver2();
            entryPointController = null;
        }
    }

    /**
     * Stores the listener only; a bottom sheet that is already attached gets it the next time
     * createContentView runs.
     */
    public void setCallbacks(SignupCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (entryPointController != null) {
            entryPointController.onResume();
        }
    }

    @Override
    public void onViewReady(View contentView, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(contentView, savedInstanceState);

        // The controller is created only here and only for flag bit 1, hosting its fragment in the
        // lorvaViaEntryPointFragmentHolder container.
        if ((getArguments().getInt(BUTTON_FLAGS_ARG, 0) & 1) > 0) {
            entryPointController = new LorvaViaEntryPointController(savedInstanceState, requireContext(), getChildFragmentManager(), R.id.lorvaViaEntryPointFragmentHolder);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "WelcomeFragment";
    }

    @Override
    public int getThemeOverlay(Context context) {
        return 0;
    }
}
