/*
 * Runs the change-PIN form: it creates or reattaches the form fragment under the tag "changePin"
 * and checks the four submitted values through the model's storage. If a check fails, it pushes
 * per-field statuses back to the form; otherwise it starts the change on the ChangePinModel behind
 * a progress indicator. The model reports back through addListener, which ends progress and shows
 * either an error or a success alert. Closing the alert finishes the host activity. The model's
 * listener points at this controller while callbacks are registered and is cleared on unregister.
 */
package atws.activity.lorvavia.changepin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;

import java.util.List;

import app.action.BaseModel;
import app.action.ChangePinModel;
import callback.ModelFunction;
import provider.listener.ProviderListener;
import resources.AndroidResources;
import keyapi.callback.RenderedValue;

public class LorvaViaChangePinController extends LorvaViaFragmentController
    implements LorvaViaChangePinFragment.PinChangeListener, ProviderListener
{
    /**
     * Latest per-field statuses written by validatePins; onSubmit reads them only when validation
     * fails, to show them on the form.
     */
    private RenderedValue usernameStatus;
    private RenderedValue passwordStatus;
    private RenderedValue currentPinStatus;
    private RenderedValue newPinStatus;
    /**
     * Form fragment found or created by initFragment; ensureFragment always makes this controller
     * its listener.
     */
    private LorvaViaChangePinFragment fragment;

    public LorvaViaChangePinController(Bundle savedInstanceState, LorvaViaHostFragment parent, int containerId)
    {
        super(savedInstanceState, parent, containerId);
        // Runs after super so the base controller's fragmentManager() is ready for adding or
        // finding the form.
        initFragment(savedInstanceState, containerId);
    }

    @Override
    public String getFragmentTag()
    {
        return ChangePinModel.TAG;
    }

    @Override
    public ChangePinModel createPresenter()
    {
        // The presenter is the model kept in the registry under this controller's model id, not a
        // new instance.
        return getModelRegistry().get(getModelId());
    }

    @Override
    public void onSubmit(String username, String password, String currentPin, String newPin)
    {
        if (validatePins(username, password, currentPin, newPin)) {
            if (canShowProgress()) {
                // The model function attaches this controller as listener before startChangePin,
                // so the outcome reaches addListener.
                showProgress(applyToModel((ChangePinModel) getPresenter(), new ModelFunction<ChangePinModel, Boolean>() {
                    @Override
                    @SuppressWarnings("UnusedReturnValue")
                    public Boolean apply(ChangePinModel model) {
                        model.setListener(LorvaViaChangePinController.this);
                        return Boolean.TRUE;
                    }
                }));
                ((ChangePinModel) getPresenter()).startChangePin(username, password, currentPin, newPin);
            } else {
                // When canShowProgress is false, a repeated submit is dropped and only logged; no
                // second change is started.
                logger.warning("LorvaViaChangePinController.submitPinChange() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            // All four statuses are pushed, not only the failing ones, so each field shows its
            // status from this attempt.
            fragment.applyUsernameStatus(usernameStatus);
            fragment.applyPasswordStatus(passwordStatus);
            fragment.applyCurrentPinStatus(currentPinStatus);
            fragment.applyNewPinStatus(newPinStatus);
        }
    }

    /**
     * Returns true only if every status is the NO_TEXT instance, compared by reference. Example:
     * current "1234" and new "1234" give PRESET_7 for the new PIN without asking storage, so the
     * result is false.
     */
    private boolean validatePins(String username, String password, String currentPin, String newPin)
    {
        LorvaViaFragmentController.checkPin(newPin);
        RenderedValue newStatus;
        usernameStatus = ((ChangePinModel) getPresenter()).getStorage().validateUsername(username);
        passwordStatus = ((ChangePinModel) getPresenter()).getStorage().validatePassword(password);
        currentPinStatus = ((ChangePinModel) getPresenter()).getStorage().validatePin(currentPin);
        // The null check keeps equals from throwing; a null current PIN goes straight to storage
        // validation of the new PIN.
        if ((currentPin != null) && currentPin.equals(newPin)) {
            newStatus = LorvaViaPresetText.PRESET_7;
        } else {
            newStatus = ((ChangePinModel) getPresenter()).getStorage().validatePin(newPin);
        }
        newPinStatus = newStatus;
        return (usernameStatus == LorvaViaPresetText.NO_TEXT) &&
                (passwordStatus == LorvaViaPresetText.NO_TEXT) &&
                (currentPinStatus == LorvaViaPresetText.NO_TEXT) &&
                (newStatus == LorvaViaPresetText.NO_TEXT);
    }

    @Override
    public void unregisterCallbacks()
    {
        ((ChangePinModel) getPresenter()).setListener(null);
    }

    @Override
    public void registerCallbacks()
    {
        ((ChangePinModel) getPresenter()).setListener(this);
    }

    @Override
    public void addListener(BaseModel.ActionResult data)
    {
        // Null results are ignored and the progress indicator stays up.
        if (data == null) {
            return;
        }
        dismissProgress();
        if (data.hasResult()) {
            showError(data.getResult());
        } else {
            showSuccessAlert();
        }
    }

    private void initFragment(Bundle savedInstanceState, int containerId)
    {
        // Fresh start: build the form and add it under "changePin" so a later restore can find it
        // by that tag.
        if (savedInstanceState == null) {
            ensureFragment();
            fragmentManager()
                    .beginTransaction()
                    .add(containerId, fragment, "changePin")
                    .commit();
        } else {
            // After a restore, the fragment manager already holds the form; it is looked up by tag
            // and rewired to this new controller.
            List<Fragment> fragments = fragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment: fragments) {
                    if ((fragment != null) && "changePin".equals(fragment.getTag())) {
                        this.fragment = (LorvaViaChangePinFragment) fragment;
                        ensureFragment();
                    }
                }
            } else {
                // With no fragment list available, a new form is added as on a fresh start.
                ensureFragment();
                fragmentManager()
                        .beginTransaction()
                        .add(containerId, fragment, "changePin")
                        .commit();
            }
        }
    }

    private void ensureFragment()
    {
        if (fragment == null) {
            fragment = new LorvaViaChangePinFragment();
        }
        // Runs even for a reused fragment, because a restored fragment has no link to this
        // controller instance.
        fragment.setListener(this);
    }

    @Override
    public void onDialogClosed(int alertContext)
    {
        // Finishes the host's activity for any alertContext value, ending the screen.
        getHostFragment().requireActivity().finish();
    }

    private void showSuccessAlert()
    {
        // The closing button is R.string.DONE; closing it reaches onDialogClosed, which finishes
        // the activity.
        showAlert(
                0,
                false,
                0,
                false,
                AndroidResources.getString(R.string.LORVAVIA_CHANGE_PIN_SUCCEEDED),
                null,
                null,
                LorvaViaAlertFragment.getSuccessIcon(),
                LorvaViaAlertFragment.getSuccessTint(),
                R.string.DONE,
                0);
    }
}
