/*
 * Drives the welcome screen's fragment and reacts to its sign-up, login and help actions. The
 * controller creates a WelcomeFragment, registers itself as its callbacks, and routes outcomes: a
 * canceled sign-up activity leads to the login screen, paper mode sends SSO messages instead of
 * opening the sign-up activity, and repeated reset taps open login options. computeFlags builds
 * the bit set of visible elements that createArguments hands to the fragment and that
 * hasExtraFlags inspects.
 */
package startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.action.WelcomeCallbacks;
import app.lorvavia2.LorvaViaFragmentSetup;
import app.locale.LoginForm;
import app.locale.LoginSessionHelper;
import app.logging.StringUtils;
import app.resources.SsoKeys;
import app.signup.SignupCallbacks;
import resources.StringResources;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.image.WelcomeFragment;
import atws.activity.signup.TwsSignUpActivity;
import atws.app.R;
import atws.shared.app.Analytics;
import atws.shared.app.BaseClient;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.UrlOpener;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.LinksUtils;

import control.AllowedFeatures;
import control.Control;
import control.Telemetry;

import timing.Transformer;

import utils.ThresholdCounter;

public class WelcomeController extends LorvaViaFragmentSetup implements SignupCallbacks, LoginSessionHelper.DialogShower {

  public ThresholdCounter timer;

  public WelcomeController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int flags, Bundle args) {
    super(savedInstanceState, hostFragment, flags, args);

    if (savedInstanceState == null) {
      // The welcome callbacks are set only on a fresh start, not on restore; the transformer
      // answers true for any callbacks passed to it.
      setWelcomeCallbacks(applyOrDefault((WelcomeCallbacks) getBaseCallbacks(),
          new Transformer<WelcomeCallbacks, Boolean>(){
        @Override
        public Boolean apply(WelcomeCallbacks x) {
          return true;
        }
      }));
    }
  }

  @Override
  public WelcomeCallbacks getCallbacks() {
    return getPositionMapper().mapPosition(getPosition());
  }

  public void bindFragment(WelcomeFragment fragment, Bundle args) {
    fragment.setCallbacks(this);
  }

  @Override
  public void setupFragment(Fragment fragment, Bundle args) {
    // The fragment must be a WelcomeFragment, as created by createFragment, or this cast throws
    // ClassCastException.
    bindFragment((WelcomeFragment) fragment, args);
  }

  public final void openLoginOptions() {
    getHostFragment().startActivity(new Intent(getHostFragment().requireContext(), LoginOptionsActivity.class));
  }

  @Override
  public void onActivityResult5(int requestCode, int resultCode, Intent data) {
    super.onActivityResult5(requestCode, resultCode, data);

    // Continue to login screen
    if (requestCode == ActivityRequestCodes.SIGN_UP && resultCode == Activity.RESULT_CANCELED) {
      StartupActivity2.startLogin(getHostFragment().requireActivity(), true);
    }
  }

  @Override
  public LorvaViaFragmentController.BackPressedResult onBackPressed7() {
    WelcomeFragment f = (WelcomeFragment) getFragment();
    // The fragment may be gone, so the entry point is released only when one exists, before the
    // base class handles back.
    if (f != null) f.releaseEntryPoint();
    return super.onBackPressed7();
  }

  @Override
  public WelcomeFragment createFragment() {
    return new WelcomeFragment();
  }

  @Override public void onStart3() {}

  @Override public void onSignupCancelled() {
    if (Control.isPaperMode()) {
      BaseClient.getInstance().sendSso(SsoKeys.LOGIN_SSO_KEY);
    } else {
      LinksUtils.openWhyIb();
    }
  }

  public final void signUp (LinksUtils.TwsSignupType signupType) {
    if (Control.isPaperMode()) {
      BaseClient.getInstance().sendSso(SsoKeys.SIGNUP_SSO_KEY);
    } else {
      // Started for a result under the SIGN_UP code, which onActivityResult5 watches for a cancel.
      TwsSignUpActivity.startForResult(getHostFragment(), signupType, ActivityRequestCodes.SIGN_UP);
    }
    Analytics.logEvent(Analytics.Event.SIGN_UP, Control.isPaperMode() ? "WL" : "IB");
  }

  @Override public void onSignupTypeSelected(LinksUtils.TwsSignupType signupType) {
    signUp(signupType);
  }

  @Override public void onSignupCompleted() {
    String url = getContactUsUrl();
    // A missing or empty contact URL falls back to the built-in help page.
    UrlOpener.openUrl(getHostFragment().requireContext(), StringUtils.isNotEmpty(url) ? url : "lorvavia://auto_help.html");
  }

  @Override public void onSignupFailed() {
    Telemetry.record("Welcome screen: Trade pressed");
    ConfigStorage.INSTANCE.setTradePressed(true);
    StartupActivity2.startLogin(getHostFragment().requireActivity(), true);
  }

  /** The dialogs of the welcome screen are shown by its activity. */
  @Override public boolean showDialog(int id, Bundle args) {
    return hostActivity().showDialog(id, args);
  }

  @Override public String getPageName() {
    return WelcomeCallbacks.PAGE_NAME;
  }

  @Override public void onHide() { }

  // Repeated taps are counted; enough of them open the login options.
  @Override public void onSignupReset() {
    if (timer == null) {
      // Created on first use and kept, so hits from separate calls add up toward the threshold.
      timer = new ThresholdCounter(5, this::openLoginOptions, 2000L);
    }
    timer.recordHit();
  }

  public static boolean hasExtraFlags() {
    int flags = computeFlags();
    // Bit 4 is set on every call, so masking it off asks whether any of bits 2, 8 or 0x10 is set;
    // flags of 4 alone give 4 & ~4 = 0, hence false.
    return (flags & ~4) != 0;
  }

  public static Bundle createArguments() {
    return WelcomeFragment.createTitleArgs(computeFlags());
  }

  // Bit set handed to WelcomeFragment.createTitleArgs
  public static int computeFlags() {
    int flags = 0, f;
    boolean isCn = AllowedFeatures.isCnBuild();
    boolean isPaper = Control.isPaperMode();

    if (LoginForm.computeFreeTrialVisible(isCn, isPaper)) flags |= 2;
    flags |= 4;

    f = flags;
    // f equals flags at this point, so OR-ing it adds nothing; a visible sign-up in effect adds
    // bit 8, since bit 4 is already set.
    if (LoginForm.computeSignUpVisible(isCn, isPaper)) flags |= 0xc | f;

    if (StringUtils.isNotEmpty(getContactUsUrl())) flags |= 8;

    // Bit 0x10 needs isCnBuild to be false and either live mode or a non-empty login SSO property.
    // Example: free trial shown, sign-up hidden, no contact URL, live build with isCnBuild false
    // gives 2 | 4 | 0x10 = 0x16.
    if (!isCn && (!isPaper || StringUtils.isNonEmptyProperty(SsoKeys.LOGIN_SSO_KEY))) {
      flags |= 0x10;
    }

    return flags;
  }

  public static String getContactUsUrl() {
    return StringResources.getString(R.string.welcome_contact_us_url);
  }

  public static void startSignUp(Activity activity, LinksUtils.TwsSignupType signupType) {
    if (Control.isPaperMode()) {
      BaseClient.getInstance().sendSso(SsoKeys.SIGNUP_SSO_KEY);
    } else {
      TwsSignUpActivity.start(activity, signupType);
    }
    Analytics.logEvent(Analytics.Event.SIGN_UP, Control.isPaperMode() ? "WL" : "IB");
  }
}
