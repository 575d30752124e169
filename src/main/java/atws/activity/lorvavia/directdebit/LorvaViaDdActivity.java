/*
 * Hosts the direct-debit flow: static helpers build intents that carry an argument Bundle under a
 * fixed extra key, and the activity hands that Bundle to a LorvaViaDdHostFragment it creates. On
 * first creation it keeps a copy of the intent's arguments in the arguments field and saves it,
 * together with the reInitOnResume flag, across recreation. A startup in DIRECT_DEBIT mode either
 * opens a new instance for one account parsed from startup data, or sets reInitOnResume so
 * onResumeSetup rebuilds the host fragment once.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.lorvavia2.LorvaViaBaseActivity;

import atws.app.R;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.DirectDebitUtils;

public class LorvaViaDdActivity extends LorvaViaBaseActivity {
    private Bundle arguments;
    private boolean reInitOnResume = false;

    public static Intent createIntent(Context context, int flags, boolean isSignup) {
        return createIntentWithArguments(context, DirectDebitController.createArgs(flags, false, isSignup));
    }

    public static Intent createIntentWithArguments(Context context, Bundle arguments) {
        Intent intent = new Intent(context, LorvaViaDdActivity.class);
        intent.putExtra("atws.activity.lorvavia.directdebit.Arguments", arguments);
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

    public static Intent createIntentForAccount(Context context, DirectDebitUtils.DirectDebitData dData) {
        return createIntentWithArguments(context, DirectDebitController.createArgsForRequest(dData));
    }

    public static void start(Context c, int flags, boolean isSignup) {
        c.startActivity(createIntent(c, flags, isSignup));
    }

    public static void start(Fragment fragment, int flags, boolean isSignup) {
        Context c = fragment.requireContext();
        fragment.startActivity(createIntent(c, flags, isSignup));
    }

    @Override
    public LorvaViaDdHostFragment createHostFragment() {
        return obtainHostFragment(false);
    }

    @Override
    public LorvaViaDdHostFragment obtainHostFragment(boolean showAccountSelection) {
        LorvaViaDdHostFragment fragment = new LorvaViaDdHostFragment();
        // With showAccountSelection the fragment gets a copy of the Bundle kept since first
        // creation, so keys it puts into its arguments stay out of the stored one; otherwise it
        // gets the intent's Bundle directly.
        Bundle args = showAccountSelection ? (Bundle)arguments.clone() :
                     getIntent().getBundleExtra("atws.activity.lorvavia.directdebit.Arguments");
        fragment.setArguments(args);
        // requireViewById throws instead of returning null, so the layout must contain
        // R.id.configure.
        fragment.setConfigureView(requireViewById(R.id.configure));
        return fragment;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // On a fresh start the intent Bundle is mandatory, and a copy is kept so the field does
        // not share the intent's mapping.
        if (savedInstanceState == null) {
            Bundle intentArgs = getIntent().getBundleExtra("atws.activity.lorvavia.directdebit.Arguments");
            if (intentArgs == null)
                throw new IllegalStateException("Mandatory argument missing. Arg. name: atws.activity.lorvavia.directdebit.Arguments");

            arguments = (Bundle)intentArgs.clone();
            reInitOnResume = false;
        } else {
            // On recreation both values come from the state written in onSaveStateHook; the typed
            // getParcelable overload exists only from API 33, so older releases use the untyped
            // one with a cast.
            reInitOnResume = savedInstanceState.getBoolean("atws.activity.lorvavia.directdebit.reInitOnResume");
            arguments = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                     savedInstanceState.getParcelable("atws.activity.lorvavia.directdebit.Arguments.orig", Bundle.class) :
                     (Bundle)savedInstanceState.getParcelable("atws.activity.lorvavia.directdebit.Arguments.orig");
        }

        // Fields are filled before the base call so any callback it triggers already sees them.
        super.onCreateContent(savedInstanceState);
    }

    public void handleAccountSelection(DirectDebitUtils.DirectDebitData dData) {
        // Non-null data opens another instance of this activity for that account and waits for its
        // result under LORVAVIA_DIRECT_DEBIT; null redisplays the host fragment in this activity
        // instead.
        if (dData != null) {
            Intent intent = createIntentForAccount(this, dData);
            startActivityForResult(intent, ActivityRequestCodes.LORVAVIA_DIRECT_DEBIT);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            showHostFragment(fm, true);
        }
    }

    @Override
    public boolean supportsNavMenu() {
        return true;
    }

    @Override
    public void onResumeSetup() {
        if (reInitOnResume) {
            // Cleared before showing so the rebuild happens on one resume only; because the flag
            // is saved, a recreation between processStartupMode and the resume still triggers it.
            reInitOnResume = false;
            FragmentManager fm = getSupportFragmentManager();
            showHostFragment(fm, true);
        }

        super.onResumeSetup();
    }

    @Override
    public void onSaveStateHook(Bundle outState) {
        super.onSaveStateHook(outState);
        outState.putParcelable("atws.activity.lorvavia.directdebit.Arguments.orig", arguments);
        outState.putBoolean("atws.activity.lorvavia.directdebit.reInitOnResume", reInitOnResume);
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_directdebit;
    }

    @Override
    public String getLogTag() {
        return "LorvaViaDdActivity";
    }

    @Override
    public void processStartupMode(AppStartupParamsMgr.StartupMode mode) {
        // Any other mode, and any transaction type other than 1 or 2, goes straight to the base
        // handling.
        if (mode == AppStartupParamsMgr.StartupMode.DIRECT_DEBIT) {
            Bundle intentArgs = getIntent().getBundleExtra("atws.activity.lorvavia.directdebit.Arguments");
            if (intentArgs == null)
                throw new IllegalStateException("Mandatory argument missing. Arg. name: atws.activity.lorvavia.directdebit.Arguments");

            DirectDebitController.AccountListInfo ali = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intentArgs.getParcelable("ACCOUNT_LIST_INFO", DirectDebitController.AccountListInfo.class)
                    : (DirectDebitController.AccountListInfo) intentArgs.getParcelable("ACCOUNT_LIST_INFO");
            if (ali == null)
                throw new IllegalStateException("Mandatory argument missing. Arg. name: ACCOUNT_LIST_INFO");

            // Type 1 handles the account from the startup data at once, resets the stored startup
            // parameters and returns without calling super; type 2 only defers a host fragment
            // rebuild to the next onResumeSetup and then continues to super.
            switch (ali.getTransactionTypes()) {
                case 1:
                    DirectDebitUtils.DirectDebitData dData = DirectDebitUtils.parseTransactionData(AppStartupParamsMgr.getInstance().getStartupData());
                    handleAccountSelection(dData);
                    AppStartupParamsMgr.reset();
                    return;
                case 2:
                    reInitOnResume = true;
                    break;
            }
        }
        super.processStartupMode(mode);
    }
}
