/*
 * Runs the direct-debit and deposit-check screens inside one host fragment. It chooses the first
 * screen from the arguments or from restored state, then asks the shared DirectDebitModel for
 * request lists, single requests, single checks and authorize/deny actions. It handles the model's
 * callbacks by swapping fragments and showing dialogs. Navigation state lives in the parcelable
 * AccountListInfo, which goes into saved state and, when multiActivityMode is set, into intents
 * for child activities, so its object references are rebuilt by id on restore. Session-bound calls
 * go through PIN prompts, whose numeric ids route the result to onRequestPinResult or
 * onRequestPinCancelled2; callbacks are registered in onResume3 and removed in onPause3.
 */
package atws.activity.lorvavia.directdebit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.depositcheck.LorvaViaCheckDetailsFragment;
import atws.app.R;
import atws.shared.app.BaseClient;
import atws.shared.auth.biometric.IbBiometricManager;
import atws.shared.util.DirectDebitUtils;
import atws.shared.util.DirectDebitUtils.DirectDebitData;

import auth.AuthCallback;
import depositcheck.DepositCheck;
import depositcheck.DepositCheckQuery;
import directdebit.Account;
import directdebit.AuthRequest;
import directdebit.AuthorizeQuery;
import directdebit.DirectDebitItem;
import directdebit.DirectDebitModel;
import directdebit.RequestByIdQuery;
import directdebit.RequestsQuery;
import directdebit.Transaction;
import core.ObservableString;
import resources.StringResources;

import java.util.Arrays;

import utils.CommonUtils2;
import utils.TwsLocalBroadcastObserver;

public class DirectDebitController extends LorvaViaFragmentController implements DirectDebitModel.Callbacks, LorvaViaDdAllRequestsFragment.RequestsListener, LorvaViaDdConfigFragment.ConfigListener,
        LorvaViaDdAuthFragment.AuthListener, LorvaViaDdThirdpartyFragment.ThirdpartyListener {

    /**
     * Saved-state key for the requests list's selected positions; onSaveInstanceState writes them
     * and the constructor passes them back to showRequests.
     */
    private static final String EXPANDED_REQUESTS_POSITION_KEY = "LorvaViaDdController.expandedRequestsPositions";

    private static final String ACCOUNT_LIST_INFO = "ACCOUNT_LIST_INFO";
    private static final String DATA_CONTROLLER_RESULT_HASHES = "LorvaViaDdController.resultHashes";
    private static final String DATA_CONTROLLER_INITIAL_TRANSACTIONS = "LorvaViaDdController.getInitialTransactions";
    private static final String DATA_CONTROLLER_REQUESTS_BACK_STACK_ID = "LorvaViaDdController.getRequestsBackStackId";
    private static final String IS_MULTI_ACTIVITY_MODE = "IS_MULTI_ACTIVITY_MODE";
    private static final String TAG_AUTHORIZATION = "authorization";
    private static final String TAG_THIRDPARTY = "thirdparty";
    private static final String TAG_CHECK_DETAILS = "check";
    /**
     * Back-stack entry name for the check-details screen; closeCheckDetails pops it inclusively,
     * which removes that screen and anything pushed above it.
     */
    private static final String TAG_CHECK_DETAILS_BACKSTACK = "cdDetails";

    /**
     * Back-stack entry name for the authorization screen, popped inclusively by closeAuthorization
     * when no calling activity waits for a result.
     */
    private static final String TAG_AUTHORIZATION_BACKSTACK = "ddAuthorization";

    private static final String REQUESTS_FRAGMENT_ARGS = "REQUESTS_FRAGMENT_ARGS";

    // PIN request ids
    private static final int REQUEST_PIN_FOR_REQUEST_LIST = 7;
    /**
     * REQUEST_PIN_FOR_REQUEST_BYID re-fetches accountListInfo's requestToUpdate, and
     * REQUEST_PIN_BY_ID re-fetches its checkRequest, so each needs that field set before the
     * prompt returns.
     */
    private static final int REQUEST_PIN_FOR_REQUEST_BYID = 8;
    /**
     * Used by both onDeny and onAuthorize; the authorizing flag in AccountListInfo tells
     * onRequestPinResult which action to send to the model.
     */
    private static final int REQUEST_PIN_FOR_DENY = 9;
    private static final int REQUEST_PIN_BY_ID = 10;

    // dialog ids
    private static final int DIRECTDEBIT_ERROR = 16;
    /**
     * Dialog ids are passed to the error and alert helpers and compared against
     * getCurrentRequestCode in onBackPressed2 and against the clicked dialog in onPositiveClick.
     */
    private static final int DIRECTDEBIT_REQUEST_DETAILS_ERROR = 17;
    private static final int DIRECTDEBIT_CHECK_DETAILS_REQ_ERROR = 18;
    private static final int DIRECTDEBIT_AUTHORIZATION_RESULT = 19;
    private static final int DIRECTDEBIT_AUTHORIZATION_ERROR = 20;
    private static final int ERROR_DIRECTDEBIT_SIGNUP = 21;

    // request codes of the launched activities
    private static final int REQUEST_LAUNCH_AUTHORIZATION_ACTIVITY = 0;
    /**
     * Request codes for child LorvaViaDdActivity launches, matched in onActivityResult to undo the
     * loading state each launch set up.
     */
    private static final int REQUEST_LAUNCH_REQUESTS_ACTIVITY = 1;
    private static final int REQ_LAUNCH_REQUESTS_ACTIVITY_FROM_CONFIG = 2;

    /**
     * String resource id taken from the WINDOW_TITLE argument, falling back to the combined title;
     * it is reused as the title of every request-list PIN prompt.
     */
    public final int windowTitle;
    /**
     * When true, the auth, check-details and configuration screens open as separate activities and
     * return results, instead of being pushed onto this fragment manager.
     */
    public final boolean multiActivityMode;
    /**
     * Holds all navigation and selection state; it is the only object saved to and restored from
     * the bundle besides the hashes, the flag and the back-stack id.
     */
    public AccountListInfo accountListInfo;

    public LorvaViaDdAllRequestsFragment requestsFragment;
    public LorvaViaDdConfigFragment configFragment;
    public LorvaViaDdAuthFragment authFragment;
    public LorvaViaCheckDetailsFragment checkDetailsFragment;
    public View attachedView;
    /**
     * Set only on a fresh start with nothing else to show; onResume3 then starts the first list
     * fetch, and onGetRequestsResult clears it after the first successful list.
     */
    public boolean initialTransactions;
    /**
     * -1 means no entry is recorded. Otherwise it holds the back-stack id of the first PIN prompt
     * or error dialog shown before the list arrived, so one inclusive pop removes all of them.
     */
    public int requestsBackStackId = -1;
    /**
     * Remembers the hash of the last handled result of each query type, so repeated deliveries of
     * the same result object are ignored.
     */
    public ResultHashes resultHashes;
    /**
     * Transaction data read from the arguments; when set, the first list result tries to open that
     * single request instead of showing the list.
     */
    public DirectDebitData requestInfo;

    /**
     * Retained, headless fragment that caches check images by check id, so cached images outlive
     * controller and activity recreation.
     */
    public ImageFragment imageFragment;

    public DirectDebitController(Bundle bun, LorvaViaHostFragment activity, int aIdx, Bundle args) {
        super(bun, activity, aIdx, args);
        windowTitle = args.getInt("WINDOW_TITLE", R.string.LORVAVIA_DIRECTDEBIT_TITLE_BOTH_2);

        FragmentManager fm = getFragmentManager();
        // Looked up by tag first so that a recreated controller reuses the retained cache instead
        // of creating a second one.
        imageFragment = (ImageFragment) fm.findFragmentByTag("image");
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            fm.beginTransaction().add(imageFragment, "image").commit();
        }

        multiActivityMode = args.getBoolean(IS_MULTI_ACTIVITY_MODE);
        requestInfo = DirectDebitUtils.getTransactionData(args);

        // A non-null bundle means recreation: fragments the manager restored by tag are only
        // re-wired to this controller, and no screen is chosen again.
        if (bun != null) {
            accountListInfo = bun.getParcelable(ACCOUNT_LIST_INFO);

            resultHashes = bun.getParcelable(DATA_CONTROLLER_RESULT_HASHES);
            initialTransactions = bun.getBoolean(DATA_CONTROLLER_INITIAL_TRANSACTIONS);

            requestsBackStackId = bun.getInt(DATA_CONTROLLER_REQUESTS_BACK_STACK_ID, requestsBackStackId);

            // Each restored fragment lost its listener and data references, so each one found is
            // given the restored AccountListInfo state again.
            requestsFragment = (LorvaViaDdAllRequestsFragment) fm.findFragmentByTag("requests");
            if (requestsFragment != null) {
                showRequests(bun.getIntArray(EXPANDED_REQUESTS_POSITION_KEY));
            }

            configFragment = (LorvaViaDdConfigFragment) fm.findFragmentByTag("configuration");
            if (configFragment != null) {
                configureConfigFragment();
            }

            authFragment = (LorvaViaDdAuthFragment) fm.findFragmentByTag(TAG_AUTHORIZATION);
            if (authFragment != null) {
                showAuthFragment(accountListInfo.getAuthRequest());
            }

            LorvaViaDdThirdpartyFragment thirdparty = (LorvaViaDdThirdpartyFragment) fm.findFragmentByTag(TAG_THIRDPARTY);
            if (thirdparty != null) {
                thirdparty.setListener(this);
            }

            checkDetailsFragment = (LorvaViaCheckDetailsFragment)fm.findFragmentByTag(TAG_CHECK_DETAILS);
            if (checkDetailsFragment != null) {
                if (accountListInfo.getCheckDetails() != null) {
                    updateCheckDetails(accountListInfo.getCheckDetails(), imageFragment);
                }
            }

            // Returning here skips the fresh-start path below, which would otherwise reset
            // resultHashes and push a second first screen.
            return;

        }

        // On a fresh start the first screen is picked in priority order: a pending authorization
        // request, then check details, then configuration if a fetch is pending, and otherwise the
        // list is fetched in onResume3.
        accountListInfo = args.getParcelable(ACCOUNT_LIST_INFO);
        resultHashes = new ResultHashes();

        if (accountListInfo.getAuthRequest() != null) {
            navigateToAuthorization(accountListInfo.getAuthRequest(), true);
        } else if (accountListInfo.getCheckDetails() != null) {
            // Passes whatever the image cache holds for this check id, which may be null when no
            // image has been stored yet.
            ImageFragment.CachedImage imagePair = imageFragment.get(accountListInfo.getCheckDetails().getId());
            showCheckDetails(accountListInfo.getCheckDetails(), imagePair);
        } else if (accountListInfo.isInitialFetchPending()) {
            showConfiguration(false);
        } else {
            initialTransactions = true;
        }
    }

    /**
     * Builds the intent a child activity returns to its caller; it carries the current
     * AccountListInfo and, when a specific request was targeted, its id as a string extra.
     */
    public static Intent createResultIntent(AccountListInfo accountListInfo, DirectDebitData requestInfo) {
        Intent intent = new Intent();
        intent.putExtra(ACCOUNT_LIST_INFO, accountListInfo);
        if (requestInfo != null) {
            intent.putExtra("request_id", requestInfo.getRequestId());
        }
        return intent;
    }

    /**
     * Maps the type flags to a title: 2 gives the check title, 1 the direct-debit title, and 3 or
     * any other value the combined title. For example 0 logs an error and still returns the
     * combined title.
     */
    public static int titleForTransactionTypes(int transactionTypes) {
        if (transactionTypes == 2) {
            return R.string.LORVAVIA_DIRECTDEBIT_TITLE_CHECK_2;
        }
        if (transactionTypes == 1) {
            return R.string.LORVAVIA_DIRECTDEBIT_TITLE;
        }
        if (transactionTypes != 3) {
            CommonUtils2.logError("DirectDebit Controller is created, but neither DirectDebit nor DepositCheck is in transactionTypeFlags.");
        }
        return R.string.LORVAVIA_DIRECTDEBIT_TITLE_BOTH_2;
    }

    /**
     * Compares the stored account string with the account's id using equals, so a null account in
     * requestInfo throws instead of returning false.
     */
    public static boolean matchesAccount(DirectDebitData requestInfo, Account account) {
        return requestInfo.getAccount().equals(account.getAccountId());
    }

    /**
     * The request id is kept as a string, so the numeric id is converted first; for example id 42
     * matches only the exact string "42", not "042".
     */
    public static boolean matchesRequest(DirectDebitData requestInfo, AuthRequest request) {
        return requestInfo.getRequestId().equals(Long.toString(request.getId()));
    }

    public static Bundle createArgs(int transactionTypes, boolean isRunningInMultiWindows, boolean showOnlyRequests) {
        Bundle bundle = new Bundle();
        return fillArgs(bundle, transactionTypes, isRunningInMultiWindows, showOnlyRequests);
    }

    /**
     * Writes into the given bundle and returns it. The requests-fragment arguments are nested
     * under their own key and later read back by showAllRequests.
     */
    public static Bundle fillArgs(Bundle bundle, int transactionTypes, boolean isRunningInMultiWindows, boolean showOnlyRequests) {
        bundle.putParcelable(ACCOUNT_LIST_INFO, new AccountListInfo(transactionTypes));
        int titleForTransactionTypes = titleForTransactionTypes(transactionTypes);
        bundle.putInt("WINDOW_TITLE", titleForTransactionTypes);
        bundle.putBoolean(IS_MULTI_ACTIVITY_MODE, isRunningInMultiWindows);
        bundle.putBundle(REQUESTS_FRAGMENT_ARGS, LorvaViaDdAllRequestsFragment.newInstance(titleForTransactionTypes, showOnlyRequests));
        return bundle;
    }

    /**
     * Copies the arguments so the caller's bundle keeps its original AccountListInfo while the
     * copy carries the current one into a child activity.
     */
    public static Bundle withAccountListInfo(Bundle args, AccountListInfo accountListInfo) {
        Bundle bundle = new Bundle(args);
        bundle.putParcelable(ACCOUNT_LIST_INFO, accountListInfo);
        return bundle;
    }

    /**
     * Arguments for opening one request directly: type flag 1, single-activity mode and a list
     * limited to requests, plus the target transaction data.
     */
    public static Bundle createArgsForRequest(DirectDebitData requestInfo) {
        Bundle bundle = fillArgs(new Bundle(), 1, false, true);
        DirectDebitUtils.putTransactionData(bundle, requestInfo);
        return bundle;
    }

    /**
     * Each bundle starts as a copy of the same base args so no two controllers share a bundle; the
     * reverse loop fills the same slots a forward loop would.
     */
    public static Bundle[] createArgsArray(boolean isRunningInMultiWindows, boolean showOnlyRequests, int... typeFlags) {
        Bundle baseArgs = createBaseArgs(DirectDebitModel.NAME);
        Bundle[] args = new Bundle[typeFlags.length];
        for (int i = typeFlags.length - 1; i >= 0; i--) {
            Bundle bundle = new Bundle(baseArgs);
            args[i] = fillArgs(bundle, typeFlags[i], isRunningInMultiWindows, showOnlyRequests);
        }
        return args;
    }

    @Override
    public DirectDebitModel createModel() {
        // Fetches the model by this controller's key from the shared provider, so recreated
        // controllers reattach to the same model and its pending actions.
        return getModelProvider().getModel(getModelKey());
    }

    /**
     * With accounts already loaded, the list gets both the filter and the item positions to
     * re-select; before the first load only the filter can be applied. Requires requestsFragment
     * to be non-null.
     */
    public final void showRequests(int... positions) {
        if (accountListInfo.getAllAccounts() != null) {
            requestsFragment.setFilterAndPositions(accountListInfo.getTransactionTypes(), accountListInfo.getAllAccounts(), positions);
        } else {
            requestsFragment.applyFilter(accountListInfo.getTransactionTypes());
        }
        requestsFragment.setListener(this);
        if (attachedView != null) {
            requestsFragment.setAttachedView(attachedView);
        }
    }

    /**
     * Accounts are set only once loaded; getFilteredAccounts computes and caches the supported
     * subset on first use.
     */
    public final void configureConfigFragment() {
        configFragment.setListener(this);
        if (accountListInfo.getFilteredAccounts() != null) {
            configFragment.setAccounts(accountListInfo.getFilteredAccounts());
        }
    }

    /**
     * Reuses an existing config fragment so its state survives, and re-wires it before the replace
     * transaction.
     */
    public final void showConfiguration(boolean saveToBackStack) {
        if (configFragment == null) {
            configFragment = new LorvaViaDdConfigFragment();
        }
        configureConfigFragment();
        replaceFragment(configFragment, "configuration", saveToBackStack);
    }

    /**
     * Always creates a new list fragment, configured from the nested arguments stored by fillArgs,
     * and pushes it onto the stack.
     */
    public final void showAllRequests() {
        requestsFragment = new LorvaViaDdAllRequestsFragment();
        requestsFragment.setArguments(getArgs().getBundle(REQUESTS_FRAGMENT_ARGS));
        showRequests();
        addFragmentToStack(requestsFragment, "requests");
    }

    @Override
    public boolean showProgress() {
        return showProgressIfNeeded();
    }

    /**
     * Stored as well as forwarded because the list fragment may not exist yet; showRequests
     * forwards the stored view later.
     */
    public void setAttachedView(View view) {
        attachedView = view;
        if (requestsFragment != null) {
            requestsFragment.setAttachedView(attachedView);
        }
    }

    @Override
    public void onDeny(long requestId) {
        // Clears the authorizing flag so that, once the PIN arrives, onRequestPinResult sends a
        // deny to the model.
        accountListInfo.setAuthorizing(false);
        requestPinForDeny(REQUEST_PIN_FOR_DENY, true, 0, R.string.LORVAVIA_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.DENY, R.color.tws_ref_palette_red200, true, null);
    }

    /**
     * In multi-activity mode the pending flag makes the child activity open on configuration; it
     * is cleared again when that activity returns. Otherwise configuration is pushed here with
     * back-stack support.
     */
    public final void launchDirectDebitActivity() {
        if (multiActivityMode) {
            accountListInfo.setInitialFetchPending(true);
            prepareForActivity();
            getHostFragment().startActivityForResult(LorvaViaDdActivity.createIntentWithArguments(getHostFragment().requireContext(), withAccountListInfo(getArgs(), accountListInfo)), REQ_LAUNCH_REQUESTS_ACTIVITY_FROM_CONFIG);
        } else {
            showConfiguration(true);
        }
    }

    /**
     * Used to show check details in a child activity; the current AccountListInfo, holding the
     * check, travels in the intent arguments.
     */
    public final void launchRequestsActivity() {
        prepareForActivity();
        getHostFragment().startActivityForResult(LorvaViaDdActivity.createIntentWithArguments(getHostFragment().requireContext(), withAccountListInfo(getArgs(), accountListInfo)), REQUEST_LAUNCH_REQUESTS_ACTIVITY);
    }

    @Override
    public void prepareForActivity() {
    }

    @Override
    public void onConfigurationRequested() {
        launchDirectDebitActivity();
    }

    /**
     * Requires authFragment to be set; it is given the request to display and this controller as
     * the receiver of authorize and deny clicks.
     */
    public final void showAuthFragment(AuthRequest requestToAuth) {
        authFragment.setController(requestToAuth);
        authFragment.setListener(this);
    }

    /**
     * Used on restore: the image is looked up again in the retained cache by check id, because
     * only ids survive in the parcel.
     */
    public final void updateCheckDetails(DepositCheck details, ImageFragment imageFragment) {
        ImageFragment.CachedImage cachedImage = imageFragment.get(details.getId());
        checkDetailsFragment.setCheckWithImage(details, cachedImage);
    }

    /**
     * Reuses an existing details fragment; the screen is pushed under TAG_CHECK_DETAILS_BACKSTACK
     * so closeCheckDetails can pop exactly it.
     */
    public final void showCheckDetails(DepositCheck details, ImageFragment.CachedImage cachedImage) {
        if (checkDetailsFragment == null) {
            checkDetailsFragment = LorvaViaCheckDetailsFragment.newInstance();
        }
        checkDetailsFragment.setCheckWithImage(details, cachedImage);
        showFragment(checkDetailsFragment, TAG_CHECK_DETAILS, true, TAG_CHECK_DETAILS_BACKSTACK);
    }

    /**
     * Clears the check first so back presses no longer route here. If this runs in a child
     * activity, it returns RESULT_CANCELED and finishes; otherwise it pops the details screen.
     */
    public final void closeCheckDetails() {
        accountListInfo.setCheckDetails(null);
        if (getHostFragment().isCallingActivityPresent()) {
            prepareForActivity();
            getHostFragment().setActivityResult(Activity.RESULT_CANCELED, createResultIntent(accountListInfo, null));
            getHostFragment().requireActivity().finish();
        } else {
            getFragmentManager().popBackStack(TAG_CHECK_DETAILS_BACKSTACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LAUNCH_AUTHORIZATION_ACTIVITY) {
            if (resultCode != Activity.RESULT_OK) {
                // RESULT_FIRST_USER is what closeAuthorization returns after an authorization
                // error in the child, so the parent asks for a PIN and re-fetches that request.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    requestPinById(REQUEST_PIN_FOR_REQUEST_BYID, true, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
                }
                Transaction request = accountListInfo.getRequestToUpdate();
                if (request != null) {
                    request.setLoading(false);
                    requestsFragment.notifyRequestChanged(request);
                }
            }
            // Cleared for every result code, so a later back press does not treat the
            // authorization as still open.
            accountListInfo.setAuthRequest(null);
        } else if (requestCode == REQUEST_LAUNCH_REQUESTS_ACTIVITY) {
            Transaction check = accountListInfo.getCheckRequest();
            if (check != null) {
                check.setLoading(false);
                requestsFragment.notifyRequestChanged(check);
            }
            accountListInfo.setCheckRequest(null);
            accountListInfo.setCheckDetails(null);
        } else if (requestCode == REQ_LAUNCH_REQUESTS_ACTIVITY_FROM_CONFIG) {
            // Undoes the flag set in launchDirectDebitActivity so the next child launch does not
            // open on configuration again.
            accountListInfo.setInitialFetchPending(false);
        }
    }

    /**
     * A ready check with a cached image opens at once. Otherwise a fetch starts and the check is
     * marked loading, stored both as the details to show and as the request to update, so
     * onGetCheckByIdResult2 can fill in the screen later.
     */
    public final void navigateToCheckScreen2(DepositCheck depositCheck) {
        ImageFragment.CachedImage cachedImage = imageFragment.get(depositCheck.getId());

        if (depositCheck.isReady() && cachedImage != null) {
            accountListInfo.setCheckDetails(depositCheck);
            if (multiActivityMode) {
                launchRequestsActivity();
            } else {
                showCheckDetails(depositCheck, cachedImage);
            }
        } else if (((DirectDebitModel) getModel()).getCheckById(depositCheck.getId(), null)) {
            depositCheck.setLoading(true);
            accountListInfo.setCheckDetails(depositCheck);
            accountListInfo.setCheckRequest(depositCheck);
            requestsFragment.notifyRequestChanged(depositCheck);
            if (multiActivityMode) {
                launchRequestsActivity();
            } else {
                showCheckDetails(depositCheck, cachedImage);
            }
        } else {
            logger.debug("getModel().navigateToCheckScreen(...) asynchronous action couldn't be started from navigateToAuthScreen(...), because another action was running. Navigation is skipped.");
        }
    }

    /**
     * The fetch must start before anything changes: on success the request is marked loading and
     * stored as both the request to update and the one being authorized, which
     * onGetRequestByIdResult2 relies on to refresh the auth screen.
     */
    public final void navigateToAuthScreen2(AuthRequest request) {
        logger.info(".navigateToAuthScreen requestId: " + request.getId());
        if (((DirectDebitModel) getModel()).getRequestById(request.getId(), null)) {
            request.setLoading(true);
            accountListInfo.setRequestToUpdate(request);
            accountListInfo.setAuthRequest(request);
            requestsFragment.notifyRequestChanged(request);
            if (multiActivityMode) {
                prepareForActivity();
                getHostFragment().startActivityForResult(LorvaViaDdActivity.createIntentWithArguments(getHostFragment().requireContext(), withAccountListInfo(getArgs(), accountListInfo)), REQUEST_LAUNCH_AUTHORIZATION_ACTIVITY);
            } else {
                navigateToAuthorization(request, true);
            }
        } else {
            logger.debug("getModel().getRequestById(...) asynchronous action couldn't be started from navigateToAuthScreen(...), because another action was running. Navigation is skipped.");
        }
    }

    /**
     * A new auth fragment is created for each request, keyed by the request's account code.
     */
    public final void navigateToAuthorization(AuthRequest request, boolean saveToBackStack) {
        authFragment = LorvaViaDdAuthFragment.newInstance(request.getAccountInfo().getAccountCode());
        showAuthFragment(request);

        showFragment(authFragment, TAG_AUTHORIZATION, saveToBackStack, TAG_AUTHORIZATION_BACKSTACK);
    }

    /**
     * Clears the request and fragment first so onBackPressed2 stops routing to the auth branch. A
     * child activity passes resultCode back to its caller; otherwise the auth screen is popped.
     */
    public final void closeAuthorization(int resultCode) {
        accountListInfo.setAuthRequest(null);
        authFragment = null;
        if (getHostFragment().isCallingActivityPresent()) {
            prepareForActivity();
            getHostFragment().setActivityResult(resultCode, createResultIntent(accountListInfo, requestInfo));
            getHostFragment().requireActivity().finish();
        } else {
            getFragmentManager().popBackStack(TAG_AUTHORIZATION_BACKSTACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public BackPressedResult onBackPressed2() {
        BackPressedResult onBackPressedResult = super.onBackPressed2();
        if (onBackPressedResult.m_handled) {
            return onBackPressedResult;
        }

        AuthRequest currentRequest = accountListInfo.getAuthRequest();
        if (currentRequest != null) {
            int requestCode = getCurrentRequestCode();
            // After an authorization result or error, the request is marked loading before
            // closing, since its details must be re-fetched to show the new status.
            if (requestCode == DIRECTDEBIT_AUTHORIZATION_RESULT || requestCode == DIRECTDEBIT_AUTHORIZATION_ERROR) {
                accountListInfo.setRequestToUpdate(currentRequest);
                accountListInfo.getRequestToUpdate().setLoading(true);

                if (requestsFragment != null) {
                    requestsFragment.notifyRequestChanged(accountListInfo.getRequestToUpdate());
                }
                // On error the caller gets RESULT_FIRST_USER; without a caller the PIN prompt for
                // a by-id re-fetch is shown here directly.
                if (requestCode == DIRECTDEBIT_AUTHORIZATION_ERROR) {
                    closeAuthorization(Activity.RESULT_FIRST_USER);
                    if (!getHostFragment().isCallingActivityPresent()) {
                        requestPinById(REQUEST_PIN_FOR_REQUEST_BYID, true, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
                    }
                } else {
                    closeAuthorization(Activity.RESULT_OK);
                    // On success a by-id re-fetch starts without a PIN; if the model refuses it,
                    // the full list is requested behind a PIN instead.
                    if (!((DirectDebitModel) getModel()).getRequestById(currentRequest.getId(), null)) {
                        requestPinCode(REQUEST_PIN_FOR_REQUEST_LIST, true, this.windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                    }
                }
            } else {
                closeAuthorization(Activity.RESULT_CANCELED);
            }
            return BackPressedResult.HANDLED_AND_NOTBACK;
        } else {
            if (accountListInfo.getCheckDetails() != null) {
                closeCheckDetails();
                return BackPressedResult.HANDLED_AND_NOTBACK;
            }
            int requestCode = getCurrentRequestCode();
            // These dialogs leave the screen through the normal back navigation.
            if (requestCode == DIRECTDEBIT_ERROR || requestCode == ERROR_DIRECTDEBIT_SIGNUP) {
                return BackPressedResult.HANDLED_AND_BACK;
            }
            // Pops the error dialog and reloads the list with type flags 3 and the current page
            // size.
            if (requestCode == DIRECTDEBIT_REQUEST_DETAILS_ERROR) {
                getFragmentManager().popBackStack();
                ((DirectDebitModel) getModel()).getRequests(3, accountListInfo.getVisibleCount(), null);
                return BackPressedResult.HANDLED_AND_NOTBACK;
            }
            if (requestCode == DIRECTDEBIT_CHECK_DETAILS_REQ_ERROR) {
                getFragmentManager().popBackStack();
                return BackPressedResult.HANDLED_AND_NOTBACK;
            }
            return onBackPressedResult;
        }
    }

    @Override
    public void onAction(LorvaViaDdThirdpartyFragment fragment) {
        CommonUtils2.logInfo("onActionButtonClicked() at LorvaviaDdThirdpartyFragment. Opening Account Management.");
        fragment.dismiss();
        navigateToAccountManagement();
    }

    /**
     * Finishes the host activity, then passes the model's account-management action to
     * BaseClient.sendSso.
     */
    public final void navigateToAccountManagement() {
        getHostFragment().requireActivity().finish();
        BaseClient.getInstance().sendSso(((DirectDebitModel) getModel()).getAccountManagementAction());
    }

    public final void showThirdpartyDialog() {
        LorvaViaDdThirdpartyFragment dialog = new LorvaViaDdThirdpartyFragment();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), TAG_THIRDPARTY);
    }

    @Override
    public void onFilterChanged(int flags) {
        if (accountListInfo.getTransactionTypes() == flags) {
            return;
        }
        accountListInfo.setTransactionTypes(flags);
        // types selected now which were not loaded yet
        int updatedStatuses = ~accountListInfo.getSortOrder() & accountListInfo.getTransactionTypes();
        if (updatedStatuses != 0) {
            // A started fetch needs no PIN; if it could not start, a PIN prompt is shown and its
            // result refetches with flags 3.
            if (((DirectDebitModel) getModel()).getRequests(accountListInfo.getTransactionTypes(), accountListInfo.getVisibleCount(), null)) {
                isProgressAbsent();
            } else {
                requestPinCode(REQUEST_PIN_FOR_REQUEST_LIST, true, this.windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            }
        } else {
            requestsFragment.applyFilter(accountListInfo.getTransactionTypes());
        }
    }

    @Override
    public void onItemClick(DirectDebitItem info, View mainView) {
        switch (info.getType()) {
            case 3:
                navigateToAuthScreen2((AuthRequest) info);
                break;
            case 9:
                navigateToCheckScreen2((DepositCheck) info);
                break;
            case 5:
                launchDirectDebitActivity();
                break;
            case 6:
                if (((DirectDebitModel) getModel()).getRequests(3, accountListInfo.getVisibleCount(), null)) {
                    isProgressAbsent();
                } else {
                    requestPinCode(REQUEST_PIN_FOR_REQUEST_LIST, true, this.windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
                }
                break;
        }
    }

    @Override
    public void onAccountClick(Account account, View mainView) {
        showErrorAlertNoCancel(ERROR_DIRECTDEBIT_SIGNUP, true,
                StringResources.getString(R.string.LORVAVIA_DIRECTDEBIT_SIGNUP_TITLE),
                StringResources.getString(R.string.LORVAVIA_DIRECTDEBIT_SIGNUP_CONTENT),
                LorvaViaAlertFragment.getSignupIcon(),
                R.string.SIGN_UP, 0);
    }

    @Override
    public void onAuthorize(long requestId) {
        accountListInfo.setAuthorizing(true);
        requestPinCode(REQUEST_PIN_FOR_DENY, true, 0, R.string.LORVAVIA_DIRECTDEBIT_AUTH_PIN_TITLE, R.string.LORVAVIA_DEBITCARD_AUTHORIZE, true, null);
    }

    @Override
    public void onRequestPinResult(int requestCode, int backStackId, String code) {
        switch (requestCode) {
            case REQUEST_PIN_FOR_REQUEST_LIST:
                if(!isProgressAbsent()) {
                    logger.debug("LorvaViaDdController.onRequestPinResult() for Get Requests ignored - progressFragment exist. fast clicks?");
                    break;
                }
                // Only the first prompt's back-stack id is kept, so one inclusive pop after the
                // list loads removes every prompt stacked since.
                if (requestsBackStackId < 0) {
                    requestsBackStackId = backStackId;
                }
                showProgress();
                if (!((DirectDebitModel) getModel()).getRequests(3, accountListInfo.getVisibleCount(), new ObservableString(code))) {
                    logger.warn("LorvaViaDdModel.getRequests(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new. Something is not ok.");
                }
                break;
            case REQUEST_PIN_FOR_REQUEST_BYID:
                // The PIN screen's own back-stack entry is popped before the progress shows; a
                // negative id means nothing to pop.
                if (backStackId >= 0) {
                    getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                showProgress();
                // Requires requestToUpdate to be set; it is set by navigateToAuthScreen2 and
                // onBackPressed2 before this prompt can appear.
                if (!((DirectDebitModel) getModel()).getRequestById(accountListInfo.getRequestToUpdate().getId(), new ObservableString(code))) {
                    logger.warn("LorvaViaDdModel.getRequestById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            case REQUEST_PIN_FOR_DENY:
                if(!isProgressAbsent()) {
                    logger.debug("LorvaViaDdController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
                    break;
                }
                showProgress();
                if (!((DirectDebitModel) getModel()).authorizeDenyRequest(accountListInfo.isAuthorizing(), accountListInfo.getAuthRequest(), new ObservableString(code))) {
                    logger.warn("LorvaViaDdModel.authorizeDenyRequest(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            case REQUEST_PIN_BY_ID:
                if (backStackId >= 0) {
                    getFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                showProgress();
                // Requires checkRequest to be set; navigateToCheckScreen2 sets it when it starts
                // the first fetch.
                if (!((DirectDebitModel) getModel()).getCheckById(accountListInfo.getCheckRequest().getId(), new ObservableString(code))) {
                    logger.warn("LorvaViaDdModel.getCheckById(PIN,...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            default:
                logger.warn("Unexpected PIN request id = " + requestCode + " arrived.");
                break;
        }
    }

    @Override
    public boolean onRequestPinCancelled2(int requestCode) {
        switch (requestCode) {
            case REQUEST_PIN_FOR_REQUEST_LIST:
                getHostFragment().getActivity().finish();
                return true;
            case REQUEST_PIN_FOR_REQUEST_BYID:
                if (accountListInfo.getRequestToUpdate() != null) {
                    accountListInfo.getRequestToUpdate().setLoading(false);
                    if (requestsFragment != null) {
                        requestsFragment.notifyRequestChanged(accountListInfo.getRequestToUpdate());
                    }
                    accountListInfo.setRequestToUpdate(null);
                } else {
                    logger.warn("Get PIN is cancelled for GetRequestById, but requestToUpdate is null. This is a contradicting state and should not happen.");
                }

                // An open authorization takes precedence; closing it returns to the list or to the
                // caller instead of finishing the activity.
                if (accountListInfo.getAuthRequest() != null) {
                    closeAuthorization(Activity.RESULT_CANCELED);
                    return true;
                }
                getHostFragment().getActivity().finish();
                return true;
            case REQUEST_PIN_FOR_DENY:
                break;
            case REQUEST_PIN_BY_ID:
                if (accountListInfo.getCheckRequest() != null) {
                    accountListInfo.getCheckRequest().setLoading(false);
                    if (requestsFragment != null) {
                        requestsFragment.notifyRequestChanged(accountListInfo.getCheckRequest());
                    }
                    accountListInfo.setCheckRequest(null);
                } else {
                    logger.warn("Get PIN is cancelled for GetCheckById, but checkToUpdate is null. This is a contradicting state and should not happen.");
                }

                if (accountListInfo.getCheckDetails() != null) {
                    closeCheckDetails();
                }
                break;
            default:
                logger.warn("Unexpected PIN request id = " + requestCode + " arrived in Direct Debit onRequestPinCancelled(...).");
                break;
        }

        return super.onRequestPinCancelled2(requestCode);
    }


    @Override
    public void onResume3() {
        attachModel(createModel());
        ((DirectDebitModel) getModel()).addCallbacks(this);
        if (initialTransactions) {
            // Accounts already present means a list was loaded, so no fetch is started even though
            // the flag is still set.
            if (accountListInfo.getAllAccounts() == null) {
                if (((DirectDebitModel) getModel()).hasLorvaViaSession()) {
                    // start getting requests immediately with the existing session
                    if (((DirectDebitModel) getModel()).getRequests(3, accountListInfo.getVisibleCount(), null)) {
                        logger.debug("Initial getRequests(...) is started with IB Key session (no PIN needed). This should not happen.");
                    }

                } else {
                    // ask for PIN to get requests
                    requestPinForList(REQUEST_PIN_FOR_REQUEST_LIST, true, this.windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT);
                }
            } else {
                logger.debug("Now m_getInitialTransactionsAtOnResume is true but m_accountListInfo.getAccounts() is not null. This should not happen.");
            }
        }
    }

    @Override
    public void onPause3() {
        ((DirectDebitModel) getModel()).removeCallbacks(this);
    }

    @Override
    public void onViewUnbound() {
    }

    @Override
    public void onPositiveClick(int requestCode) {
        switch (requestCode) {
            case DIRECTDEBIT_ERROR:
                if (multiActivityMode) {
                    requestPinCode(REQUEST_PIN_FOR_REQUEST_LIST, true, this.windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, requestsFragment != null, null);
                    break;
                } else if (requestsBackStackId >= 0) {
                    getFragmentManager().popBackStack(requestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    requestsBackStackId = -1;
                }
                // falls through
            case DIRECTDEBIT_REQUEST_DETAILS_ERROR:
            case DIRECTDEBIT_CHECK_DETAILS_REQ_ERROR:
            case DIRECTDEBIT_AUTHORIZATION_RESULT:
            case DIRECTDEBIT_AUTHORIZATION_ERROR:
                getHostFragment().requireActivity().onBackPressed();
                break;
            case ERROR_DIRECTDEBIT_SIGNUP:
                navigateToAccountManagement();
                break;
            default:
                super.onPositiveClick(requestCode);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bun) {
        bun.putParcelable(ACCOUNT_LIST_INFO, accountListInfo);
        bun.putParcelable(DATA_CONTROLLER_RESULT_HASHES, resultHashes);
        bun.putBoolean(DATA_CONTROLLER_INITIAL_TRANSACTIONS, initialTransactions);
        bun.putInt(DATA_CONTROLLER_REQUESTS_BACK_STACK_ID, requestsBackStackId);
        if (requestsFragment != null) {
            bun.putIntArray(EXPANDED_REQUESTS_POSITION_KEY, requestsFragment.getSelectedPositions());
        }
    }

    @Override
    public String getControllerName() {
        return DirectDebitModel.NAME;
    }

    @Override
    public void onHelp() {
        showThirdpartyDialog();
    }

    @Override
    public IbBiometricManager createBiometricManager(Fragment fragment, AuthCallback callback) {
        if (multiActivityMode) {
            return new IbBiometricManager(fragment.requireActivity(), callback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
        }
        return super.createBiometricManager(fragment, callback);
    }

    @Override
    public void onGetRequestsResult(RequestsQuery.RequestsResult requestsHolder) {
        if (requestsHolder == null || !resultHashes.hasListChanged(requestsHolder)) {
            return;
        }

        dismissProgress();

        if (requestsHolder.isError()) {
            if (requestsHolder.isSessionInvalid()) {
                logger.debug("Invalid session during requesting transactions. Retrying with new session.");
                requestPinCode(REQUEST_PIN_FOR_REQUEST_LIST, true, this.windowTitle, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                // The retry dialog's button says try again in multi-activity mode and close
                // otherwise; its back-stack id is kept only if none was recorded.
                int backstackId = showErrorWithRetry(requestsHolder.getCode(), DIRECTDEBIT_ERROR, requestsFragment != null, multiActivityMode ? R.string.TRY_AGAIN : R.string.CLOSE);
                if (requestsBackStackId < 0) {
                    requestsBackStackId = backstackId;
                }
            }
        } else {

            accountListInfo.setAccounts(requestsHolder.getAccounts());
            // Records which type flags this load covered, which onFilterChanged compares against
            // to decide whether new data is needed.
            accountListInfo.setSortOrder(accountListInfo.getTransactionTypes());
            if (requestsBackStackId >= 0) {
                // Removes every PIN prompt and error dialog recorded since the first one, so the
                // list is shown directly above the earlier screen.
                getFragmentManager().popBackStack(requestsBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                requestsBackStackId = -1;
            }

            // A missing list fragment means this is the first load. A targeted request that is not
            // found falls back to the full list and shows a notification when a base activity is
            // available.
            if (requestsFragment == null) {
                if (initialTransactions) {
                    if (requestInfo == null) {
                        showAllRequests();
                    } else if (!findAndOpenRequest(requestInfo)) {
                        showAllRequests();
                        BaseActivity baseActivity = getHostFragment().getBaseActivity();
                        if (baseActivity != null) {
                            String message = StringResources.getString(R.string.LORVAVIA_TRANSACTION_WAS_NOT_FOUND);
                            String details = StringResources.getString(R.string.LORVAVIA_PLEASE_REVIEW_THE_LIST);
                            baseActivity.showNotification(message, details, null);
                        }
                    }
                }
            } else {
                requestsFragment.setFilterAndPositions(accountListInfo.getTransactionTypes(), accountListInfo.getAllAccounts());
            }

            initialTransactions = false;
            // Each successful load raises the page size by 30, so the next fetch asks for more
            // items; starting at 30, the second fetch asks for 60.
            accountListInfo.increaseVisibleCount();
            TwsLocalBroadcastObserver.broadcastAction("atws.PRIVACY_MODE_EXCEPTION");
        }
    }

    /**
     * Finds the account by id, then the request inside it by id; a match is stored, given the
     * data's type as payload and opened, while a miss returns false so the caller shows the list.
     */
    public final boolean findAndOpenRequest(DirectDebitData requestInfo) {
        Account account = Arrays.stream(AccountListInfo.getAccounts(accountListInfo)).filter(acc -> matchesAccount(requestInfo, acc)).findAny().orElse(null);
        if (account != null) {
            AuthRequest request = Arrays.stream(account.getRequests()).filter(req -> matchesRequest(requestInfo, req)).findAny().orElse(null);
            if (request == null) {
                logger.warn(".onGetRequestsResult DD request with ID: " + requestInfo.getRequestId() + " was not found. Open list of DD requests");
                return false;
            }

            accountListInfo.setAuthRequest(request);
            request.setPayload(requestInfo.getType());
            navigateToAuthorization(request, true);
            return true;
        } else {
            logger.warn(".onGetRequestsResult account: " + requestInfo.getAccount() + " was not found. Open list of DD requests");
            return false;
        }
    }

    @Override
    public void onGetCheckByIdResult2(DepositCheckQuery.CheckByIdResult check) {
        if (check == null || !resultHashes.hasCheckChanged(check)) {
            return;
        }

        if (check.isError()) {
            if (check.isSessionInvalid()) {
                logger.debug("Invalid session during requesting DepositCheck transaction for id. Retrying with new session.");
                requestPinById(REQUEST_PIN_BY_ID, true, R.string.LORVAVIA_DIRECTDEBIT_CHECK_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                if (accountListInfo.getCheckRequest() != null) {
                    accountListInfo.getCheckRequest().setLoading(false);
                    if (requestsFragment != null) {
                        requestsFragment.notifyRequestChanged(accountListInfo.getCheckRequest());
                    }
                    accountListInfo.setCheckRequest(null);
                }
                showError2(check.getCode(), DIRECTDEBIT_CHECK_DETAILS_REQ_ERROR, true);
            }
        } else {
            // With no check recorded the arrived one is found by id in the list; a different
            // recorded check has its loading state reset and is replaced by the arrived one.
            if (accountListInfo.getCheckRequest() == null) {
                accountListInfo.setCheckRequest(accountListInfo.findCheckById(check.getCheck().id));
            } else if (accountListInfo.getCheckRequest().getId() != check.getCheck().id) {
                // it should not happen
                logger.warn("checkToShow.id != arrivedCheck.id in onGetCheckByIdResult(...) - It is strange.");
                accountListInfo.getCheckRequest().setLoading(false);
                if (requestsFragment != null) {
                    requestsFragment.notifyRequestChanged(accountListInfo.getCheckRequest());
                }
                accountListInfo.setCheckRequest(accountListInfo.findCheckById(check.getCheck().id));
            }

            if (accountListInfo.getCheckRequest() == null) {
                // it should not happen
                logger.warn("A DC transaction requested for an ID is arrived, but related record (based on ID) is not found in the transaction list. It should not happen.");
            } else {
                accountListInfo.getCheckRequest().setDetails(check.getCheck());
                // The images are cached under the check id so later opens of the same check can
                // skip the fetch in navigateToCheckScreen2.
                ImageFragment.CachedImage cachedImage = new ImageFragment.CachedImage(check.getFrontImage(), check.getBackImage());
                imageFragment.put(cachedImage, check.getCheck().id);
                if (requestsFragment != null) {
                    requestsFragment.notifyRequestChanged(accountListInfo.getCheckRequest());
                }

                if (accountListInfo.getCheckDetails() != null) {
                    // The details screen is updated only when it still shows the same check, so a
                    // late result never overwrites a different check.
                    if (accountListInfo.getCheckDetails().getId() == accountListInfo.getCheckRequest().getId()) {
                        accountListInfo.setCheckDetails(accountListInfo.getCheckRequest());
                        if (checkDetailsFragment != null) {
                            checkDetailsFragment.setCheckWithImage(accountListInfo.getCheckDetails(), cachedImage);
                        }
                    }
                }

                // Cleared so the next fetch starts with no pending check.
                accountListInfo.setCheckRequest(null);
            }
        }
    }

    @Override
    public void onGetRequestByIdResult2(RequestByIdQuery.RequestByIdResult res) {
        if (res == null || !resultHashes.hasRequestChanged(res)) {
            return;
        }

        if (res.isError()) {
            if (res.isSessionInvalid()) {
                logger.debug("Invalid session during requesting DirectDebit transaction for id. Retrying with new session.");
                requestPinById(REQUEST_PIN_FOR_REQUEST_BYID, true, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_BYID_PIN_TITLE, R.string.SUBMIT, true, null);
            } else {
                showError2(res.getCode(), DIRECTDEBIT_REQUEST_DETAILS_ERROR, true);
            }
        } else {
            // The request is resolved by id in the current accounts when none was recorded, or
            // when the recorded one has a different id.
            if (accountListInfo.getRequestToUpdate() == null) {
                accountListInfo.setRequestToUpdate(accountListInfo.findRequestById(res.getRequest().id));
            } else if (accountListInfo.getRequestToUpdate().getId() != res.getRequest().id) {
                // it should not happen
                logger.warn("requestToUpdate.id != arrivedRequest.id in onGetRequestByIdResult(...) - It is strange.");
                accountListInfo.getRequestToUpdate().setLoading(false);
                if (requestsFragment != null) {
                    requestsFragment.notifyRequestChanged(accountListInfo.getRequestToUpdate());
                }
                accountListInfo.setRequestToUpdate(accountListInfo.findRequestById(res.getRequest().id));
            }

            if (accountListInfo.getRequestToUpdate() == null) {
                // it should not happen
                logger.warn("A DD transaction requested for an ID is arrived, but related record (based on ID) is not found in the transaction list. It should not happen.");
            } else {
                accountListInfo.getRequestToUpdate().setDetails(res.getRequest());
                if (requestsFragment != null) {
                    requestsFragment.notifyRequestChanged(accountListInfo.getRequestToUpdate());
                }

                // Only an auth screen showing the same request is refreshed, and its request
                // reference is swapped for the updated list entry.
                if (accountListInfo.getAuthRequest() != null) {
                    if (accountListInfo.getAuthRequest().getId() == accountListInfo.getRequestToUpdate().getId()) {
                        accountListInfo.setAuthRequest(accountListInfo.getRequestToUpdate());
                        if (authFragment != null) {
                            authFragment.setController(accountListInfo.getAuthRequest());
                        }
                    }
                }

                accountListInfo.setRequestToUpdate(null);
            }
        }
    }

    @Override
    public void onAuthorizeResult(AuthorizeQuery.AuthorizeResult authResult) {
        if (authResult == null) {
            return;
        }
        dismissProgress();

        if (authResult.isError()) {
            showError2(authResult.getCode(), DIRECTDEBIT_AUTHORIZATION_ERROR, true);
        } else if (authFragment != null) {
            // Linked accounts choose the plural texts; for example one linked account already
            // selects the _P message and title.
            boolean plural = accountListInfo.getAuthRequest().getLinkedAccounts().length > 0;

            // The flag set by onAuthorize or onDeny decides which outcome is shown: under review
            // or authorized for authorize, denied otherwise.
            if (accountListInfo.isAuthorizing()) {
                if (authResult.isCsrReview()) {
                    int message = plural
                            ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_P
                            : R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_MESSAGE_S;

                    showAlertDialog(
                            DIRECTDEBIT_AUTHORIZATION_RESULT,
                            true,
                            0,
                            false,
                            StringResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_CSRREVIEW_TITLE),
                            StringResources.getString(message),
                            null,
                            LorvaViaAlertFragment.getPendingIcon(),
                            R.attr.colorAccent,
                            R.string.DONE,
                            0);
                } else {
                    int message = plural
                            ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_P
                            : R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_MESSAGE_S;
                    int title = plural
                            ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_P
                            : R.string.LORVAVIA_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S;

                    showAlertDialogWithIcon(
                            DIRECTDEBIT_AUTHORIZATION_RESULT,
                            true,
                            0,
                            StringResources.getString(title),
                            StringResources.getString(message),
                            null,
                            LorvaViaAlertFragment.getSuccessIcon(),
                            LorvaViaAlertFragment.getSuccessTint(),
                            R.string.DONE,
                            0);
                }
            } else {
                showAlertDialog(
                        DIRECTDEBIT_AUTHORIZATION_RESULT,
                        true,
                        0,
                        false,
                        StringResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_DENIED_TITLE),
                        StringResources.getString(R.string.LORVAVIA_DIRECTDEBIT_AUTH_DENIED_MESSAGE),
                        null,
                        LorvaViaAlertFragment.getDeniedIcon(),
                        R.attr.icon_tint,
                        R.string.DONE,
                        0);
            }
            TwsLocalBroadcastObserver.broadcastAction("atws.PRIVACY_MODE_EXCEPTION");
        }
    }

    /**
     * Parcelable navigation state shared between this controller, saved state and child
     * activities. Request and check references are written as ids and looked up again in the
     * accounts array on read.
     */
    public static class AccountListInfo implements Parcelable {

        public Account[] accounts;
        /**
         * Cached supported subset of accounts; not parceled, and reset by setAccounts so it is
         * rebuilt from the new array.
         */
        public Account[] filteredAccounts;

        /**
         * Type flags currently shown; sortOrder holds the flags of the last successful load, so
         * the two differ while new types are still unloaded.
         */
        public int transactionTypes;
        public int sortOrder;
        /**
         * Page size passed to each list fetch, starting at 30 and grown by 30 after each
         * successful load.
         */
        public int visibleCount;
        /**
         * The request shown on the auth screen, and the one waiting for by-id details; they can be
         * the same object.
         */
        public AuthRequest authRequest;
        public AuthRequest requestToUpdate;
        /**
         * The check shown on the details screen, and the one waiting for by-id data; they can be
         * the same object.
         */
        public DepositCheck checkDetails;
        public DepositCheck checkRequest;
        /**
         * Set by onAuthorize and cleared by onDeny, so the shared PIN id can send the right
         * action.
         */
        public boolean authorizing;
        /**
         * Set before opening configuration in a child activity and cleared on return; the
         * constructor opens configuration when it is set.
         */
        public boolean initialFetchPending;

        public AccountListInfo(int transferTypeFlag) {
            transactionTypes = transferTypeFlag;
            sortOrder = 0;
            visibleCount = 30;
        }

        /**
         * Fields are read in the exact order writeToParcel writes them. Long.MIN_VALUE marks a
         * null reference, and with no accounts every lookup returns null.
         */
        public AccountListInfo(Parcel in) {
            accounts = in.createTypedArray(Account.CREATOR);
            transactionTypes = in.readInt();
            sortOrder = in.readInt();
            visibleCount = in.readInt();
            long authRequestId = in.readLong();
            if (authRequestId != Long.MIN_VALUE) {
                authRequest = findRequestById(authRequestId);
            }
            authorizing = (in.readByte() != 0);
            long requestToUpdateId = in.readLong();
            if (requestToUpdateId != Long.MIN_VALUE) {
                // When both ids match, the same object is reused, so a change made through one
                // field is seen through the other, as before parceling.
                requestToUpdate = requestToUpdateId == authRequestId ? authRequest : findRequestById(requestToUpdateId);
            }
            long checkDetailsId = in.readLong();
            if (checkDetailsId != Long.MIN_VALUE) {
                checkDetails = findCheckById(checkDetailsId);
            }
            long checkRequestId = in.readLong();
            if (checkRequestId != Long.MIN_VALUE) {
                // the same check is shared by details and request when the ids match
                checkRequest = checkDetailsId == checkRequestId ? checkDetails : findCheckById(checkRequestId);
            }
            initialFetchPending = in.readByte() != 0;
        }

        public boolean isInitialFetchPending() {
            return initialFetchPending;
        }

        public void setInitialFetchPending(boolean pending) {
            initialFetchPending = pending;
        }

        /**
         * Linear search over every account's checks; accounts or check arrays that are null are
         * skipped, and the first id match wins.
         */
        public DepositCheck findCheckById(long requestId) {
            if (accounts != null) {
                for (Account account : accounts) {
                    DepositCheck[] requests = account.getChecks();
                    if (requests != null) {
                        for (DepositCheck r : requests) {
                            if (requestId == r.getId()) {
                                return r;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Same search over every account's authorization requests, returning null when none
         * matches.
         */
        public AuthRequest findRequestById(long requestId) {
            if (accounts != null) {
                for (Account account : accounts) {
                    AuthRequest[] requests = account.getRequests();
                    if (requests != null) {
                        for (AuthRequest r : requests) {
                            if (requestId == r.getId()) {
                                return r;
                            }
                        }
                    }
                }
            }
            return null;
        }

        public static Account[] getAccounts(AccountListInfo info) {
            return info.accounts;
        }

        public Account[] getAllAccounts() {
            return accounts;
        }

        /**
         * Computed lazily on first call and cached until setAccounts replaces the accounts.
         */
        public Account[] getFilteredAccounts() {
            if (filteredAccounts == null) {
                filteredAccounts = filterAccounts(accounts);
            }
            return filteredAccounts;
        }

        /**
         * Returns the input array itself when every account is supported, null for null input, or
         * a trimmed copy otherwise. Example: [A supported, B not, C supported] fills a 3-slot
         * array with A and C, count 2, and copyOf returns [A, C].
         */
        public final Account[] filterAccounts(Account[] transferServiceAccounts) {
            if (transferServiceAccounts != null) {
                for (int i = 0; i < transferServiceAccounts.length; i++) {
                    if (!transferServiceAccounts[i].isSupported()) {
                        Account[] result = new Account[transferServiceAccounts.length];
                        int count = 0;
                        for (Account transferServiceAccount : transferServiceAccounts) {
                            if (transferServiceAccount.isSupported()) {
                                result[count] = transferServiceAccount;
                                count++;
                            }
                        }
                        return Arrays.copyOf(result, count);
                    }
                }
                return transferServiceAccounts;
            }

            return null;
        }

        public DepositCheck getCheckDetails() {
            return checkDetails;
        }

        public DepositCheck getCheckRequest() {
            return checkRequest;
        }

        public void setAccounts(Account[] accounts) {
            this.accounts = accounts;
            filteredAccounts = null; //to force recalc it from new accounts
        }

        public AuthRequest getAuthRequest() {
            return authRequest;
        }

        public AuthRequest getRequestToUpdate() {
            return requestToUpdate;
        }

        public void setCheckDetails(DepositCheck checkDetails) {
            this.checkDetails = checkDetails;
        }

        public void setCheckRequest(DepositCheck checkRequest) {
            this.checkRequest = checkRequest;
        }

        public void setAuthRequest(AuthRequest authRequest) {
            this.authRequest = authRequest;
        }

        public void setRequestToUpdate(AuthRequest requestToUpdate) {
            this.requestToUpdate = requestToUpdate;
        }

        public int getVisibleCount() {
            return visibleCount;
        }

        /**
         * Called after each successful list load; repeated growth only makes the next fetch ask
         * for more items.
         */
        public void increaseVisibleCount() {
            visibleCount += 30;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(int flags) {
            sortOrder = flags;
        }

        public int getTransactionTypes() {
            return transactionTypes;
        }

        public void setTransactionTypes(int type) {
            transactionTypes = type;
        }

        public void setAuthorizing(boolean authorizing) {
            this.authorizing = authorizing;
        }

        public boolean isAuthorizing() {
            return authorizing;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<AccountListInfo> CREATOR = new Parcelable.Creator<AccountListInfo>() {
            @Override
            public AccountListInfo createFromParcel(Parcel in) {
                return new AccountListInfo(in);
            }

            @Override
            public AccountListInfo[] newArray(int size) {
                return new AccountListInfo[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeTypedArray(accounts, flags);
            out.writeInt(transactionTypes);
            out.writeInt(sortOrder);
            out.writeInt(visibleCount);
            out.writeLong(authRequest != null ? authRequest.getId() : Long.MIN_VALUE);
            out.writeByte((byte) (authorizing ? 1 : 0));
            out.writeLong(requestToUpdate != null ? requestToUpdate.getId() : Long.MIN_VALUE);
            out.writeLong(checkDetails != null ? checkDetails.getId() : Long.MIN_VALUE);
            out.writeLong(checkRequest != null ? checkRequest.getId() : Long.MIN_VALUE);
            out.writeByte((byte) (this.initialFetchPending ? 1 : 0));
        }
    }

    /**
     * Deduplicates model callbacks: each method stores the latest hash of its result type and
     * returns true only when the new result's hash differs.
     */
    public static class ResultHashes implements Parcelable {
        public int checkHash;
        public int requestHash;
        public int listHash;

        public ResultHashes() {
            // All three start at this holder's hashCode, which this class does not override, so
            // the first result of each type is treated as changed unless its hash happens to be
            // equal.
            checkHash = requestHash = listHash = hashCode();
        }

        /**
         * Example: a result hashing to 7 after a stored 5 returns true and stores 7; the same
         * result arriving again returns false.
         */
        public boolean hasCheckChanged(DepositCheckQuery.CheckByIdResult result) {
            int newHash = result.hashCode();
            if (checkHash == newHash) {
                return false;
            }
            checkHash = newHash;
            return true;
        }

        public boolean hasRequestChanged(RequestByIdQuery.RequestByIdResult result) {
            int newHash = result.hashCode();
            if (requestHash == newHash) {
                return false;
            }
            requestHash = newHash;
            return true;
        }

        public boolean hasListChanged(RequestsQuery.RequestsResult result) {
            int newHash = result.hashCode();
            if (listHash == newHash) {
                return false;
            }
            listHash = newHash;
            return true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(listHash);
            dest.writeInt(requestHash);
            dest.writeInt(checkHash);
        }

        public static final Parcelable.Creator<ResultHashes> CREATOR = new Parcelable.Creator<ResultHashes>() {
            @Override
            public ResultHashes createFromParcel(Parcel source) {
                return new ResultHashes(source);
            }

            @Override
            public ResultHashes[] newArray(int size) {
                return new ResultHashes[size];
            }
        };

        /**
         * Restores the three hashes so results already handled before recreation are still ignored
         * afterwards.
         */
        public ResultHashes(Parcel in) {
            listHash = in.readInt();
            requestHash = in.readInt();
            checkHash = in.readInt();
        }
    }
}
