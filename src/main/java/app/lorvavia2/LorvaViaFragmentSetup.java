package app.lorvavia2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.action.BaseModel;
import app.action.ModelProvider;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;

import callback.ModelFunction;

import keyapi.callback.KeyErrorInfo;

/**
 * A controller that shows one content fragment (made by createFragment) in its container. It adds
 * the fragment on a fresh start and finds it again after a restore, then calls onFragmentCreated.
 *
 * <p>The screens built on it name the controller's hooks in several ways; each name here leads to
 * the one the base class calls: the controller name comes from getControllerTag, getFlowTag,
 * modelTag, getPageTitle or getControllerType (the first a subclass overrides; the class name if
 * none); the model from createModel, getPresenter or getChallengeHandler; on resume the model
 * listener is attached through registerListener, registerController, bindModelListener, bindView
 * or updateFromModel, and on pause detached through their unregister/unbind/detachView/
 * onViewDestroyed counterparts.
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

    /**
     * Called once the content fragment exists; the base records it and lets setupFragment bind it.
     */
    public void onFragmentCreated(Fragment fragment, Bundle savedState) {
        this.fragment = fragment;
        setupFragment(fragment, savedState);
    }

    /**
     * Binds the content fragment to this controller; screens that need it override this.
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
        return getArguments() != null ? getArguments() : new Bundle();
    }

    // ---- names of the controller

    @Override
    public String getControllerName() {
        return getControllerTag();
    }

    public String getControllerTag() {
        return getFlowTag();
    }

    public String getFlowTag() {
        return modelTag();
    }

    public String modelTag() {
        return getPageTitle();
    }

    public String getPageTitle() {
        return getControllerType();
    }

    public String getControllerType() {
        return getClass().getSimpleName();
    }

    public String getFragmentTag() {
        return getTransactionId();
    }

    // ---- the model

    @Override
    public BaseModel createModel() {
        return getPresenter();
    }

    public BaseModel getPresenter() {
        return getChallengeHandler();
    }

    /**
     * The model of a screen that has one; null for a screen without a model.
     */
    public BaseModel getChallengeHandler() {
        return null;
    }

    public BaseModel model() {
        return getModel();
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

    public ModelProvider getModelProvider() {
        return ModelProvider.getInstance(getHost().getResources());
    }

    public ModelProvider modelProvider() {
        return getModelProvider();
    }

    public String getModelKey() {
        return getTransactionId();
    }

    public String modelKey() {
        return getModelKey();
    }

    /**
     * Applies the function to the model and returns the model, so a listener can be attached
     * inline.
     */
    public <T> T applyToModel(T model, ModelFunction<? super T, ?> function) {
        if (model != null) {
            function.apply(model);
        }
        return model;
    }

    public <T> T applyOrDefault(T model, ModelFunction<? super T, ?> function) {
        return applyToModel(model, function);
    }

    // ---- listener hooks

    @Override
    public void onViewUnbound() {
        registerListener();
    }

    @Override
    public void prepareForActivity() {
        unregisterListener();
    }

    public void registerListener() {
        registerController();
    }

    public void registerController() {
        bindModelListener();
    }

    public void bindModelListener() {
        bindView();
    }

    public void bindView() {
        updateFromModel();
    }

    public void onHostReady() {
        updateFromModel();
    }

    /**
     * The last of the attach hooks: a screen without a model listener has nothing to attach.
     */
    public void updateFromModel() {
        logger.log(getClass().getSimpleName() + ".updateFromModel()");
    }

    public void unregisterListener() {
        unregisterController();
    }

    public void unregisterController() {
        unbindModelListener();
    }

    public void unbindModelListener() {
        detachView();
    }

    public void detachView() {
        onViewDestroyed();
    }

    /**
     * The last of the detach hooks: a screen without a model listener has nothing to detach.
     */
    public void onViewDestroyed() {
        logger.log(getClass().getSimpleName() + ".onViewDestroyed()");
    }

    // ---- host, lifecycle and navigation

    public LorvaViaHostFragment getHostFragment() {
        return getHost();
    }

    public LorvaViaHostFragment hostFragment() {
        return getHost();
    }

    public Activity hostActivity() {
        return getHost().requireActivity();
    }

    public FragmentManager fragmentManager() {
        return getFragmentManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        onStart3();
    }

    public void onStart3() {
        logger.log(getClass().getSimpleName() + ".onStart3()");
    }

    @Override
    public void onResume() {
        super.onResume();
        onResume4();
    }

    public void onResume4() {
        logger.log(getClass().getSimpleName() + ".onResume4()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResult4(requestCode, resultCode, data);
        onActivityResult5(requestCode, resultCode, data);
    }

    public void onActivityResult4(int requestCode, int resultCode, Intent data) {
        logger.log(getClass().getSimpleName() + ".onActivityResult4(" + requestCode + ")");
    }

    public void onActivityResult5(int requestCode, int resultCode, Intent data) {
        logger.log(getClass().getSimpleName() + ".onActivityResult5(" + requestCode + ")");
    }

    public BackPressedResult handleBackPressed() {
        return onBackPressed7();
    }

    public BackPressedResult onBackPressed7() {
        return onBackPressed();
    }

    // ---- alerts and progress

    /**
     * An alert closed: the result alerts of these screens leave the screen.
     */
    public void onAlertDismissed(int alertId) {
        onPositiveClick(alertId);
    }

    public int currentAlertId() {
        return getAlertId();
    }

    public boolean canShowProgress() {
        return progressDialog == null;
    }

    public boolean showProgress() {
        return showProgressIfNeeded();
    }

    public boolean showProgress(BaseModel model) {
        return showProgressIfNeeded();
    }

    public void hideProgress() {
        dismissProgressDialog();
    }

    public int showAlert(int requestCode, String title, String message, int iconId, int buttonTextId, int optionsLinkTextId) {
        return showDefaultAlert(requestCode, false, title, message, iconId, buttonTextId, optionsLinkTextId);
    }

    public void showConfirmDialog(String title, String message, String positiveText, String negativeText) {
        showAlertWithButtons(title, message, positiveText, negativeText);
    }

    public void showMessageDialog(int requestCode, String message) {
        showAlertDialog(requestCode, null, message, null, null);
    }

    public int showErrorResult(KeyErrorInfo error, int requestCode, boolean addToBackstack, int windowTitleTextId, String title, int buttonTextId, int optionsLinkTextId) {
        return showAlertFragment(requestCode, addToBackstack, windowTitleTextId, false, title, error.getMessage(), null,
                LorvaViaAlertFragment.getCancelIcon(), 0, buttonTextId, optionsLinkTextId);
    }

    public int showSuccessResult(int requestCode, boolean addToBackstack, int windowTitleTextId, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
        return showAlertFragment(requestCode, addToBackstack, windowTitleTextId, false, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
    }

    /**
     * A failed action: final errors end the flow with an alert, others show a message.
     */
    public void onActionFailed(KeyErrorInfo error) {
        if (error.isFinal()) {
            showAlertWithTitle(error.getLabel(), error.getMessage());
        } else {
            showErrorMessage(error.getMessage());
        }
    }
}
