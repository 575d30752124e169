package app.lorvavia2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.action.BaseModel;
import app.action.ModelProvider;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;

/**
 * A controller that shows one content fragment (made by createFragment) in its container. It adds
 * the fragment on a fresh start and finds it again after a restore, then calls onFragmentCreated,
 * which records it and lets setupFragment bind it to the controller.
 */
public abstract class LorvaViaFragmentSetup extends LorvaViaFragmentController {
    private static final String CONTENT_TAG = "LorvaViaFragmentSetup.content";

    private Fragment fragment;

    public LorvaViaFragmentSetup(Bundle savedState, LorvaViaHostFragment host, int containerType) {
        this(savedState, host, containerType, null);
    }

    public LorvaViaFragmentSetup(Bundle savedState, LorvaViaHostFragment host, int containerType, Bundle args) {
        super(savedState, host, containerType, args);
        if (savedState == null) {
            fragment = createFragment();
            if (args != null && fragment.getArguments() == null) {
                fragment.setArguments(args);
            }
            getFragmentManager().beginTransaction().add(containerType, fragment, CONTENT_TAG).commitNow();
        } else {
            fragment = getFragmentManager().findFragmentByTag(CONTENT_TAG);
        }
        if (fragment != null) {
            onFragmentCreated(fragment, savedState);
        }
    }

    public abstract Fragment createFragment();

    public void onFragmentCreated(Fragment fragment, Bundle savedState) {
        this.fragment = fragment;
        setupFragment(fragment, savedState);
    }

    /**
     * Binds the content fragment to this controller; the screens that need it override this.
     */
    public void setupFragment(Fragment fragment, Bundle savedState) {
        logger.log(getClass().getSimpleName() + ".setupFragment() " + fragment);
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Fragment getContentFragment() {
        return fragment;
    }

    public Bundle getStarterArgs() {
        return getArgs();
    }

    public BaseModel getCallbacks() {
        return getModel();
    }

    public BaseModel getBaseCallbacks() {
        return getCallbacks();
    }

    public void setWelcomeCallbacks(BaseModel model) {
        setModel(model);
    }

    /**
     * The provider that maps this controller's key (getPosition) to its model.
     */
    public ModelProvider getPositionMapper() {
        return getModelProvider();
    }

    public String getPosition() {
        return getModelKey();
    }
}
