/*
 * Shows the PIN and fingerprint authentication dialogs on top of FallbackAuth and builds the HTML
 * text for the explanation dialog. Each fragment is looked up by its tag before a new one is
 * created, so at most one of each is added. Every fragment carries the auth callback's uid in its
 * arguments. init must run with the Application so that FallbackAuth is set up with tstLogger.
 */
package app.tst.access;

import auth.AuthCallback;
import fallback.FallbackAuth;

import log.ThrottledLogger;

import app.resources.StringIds;

import resources.StringResources;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.PinAuthDialogFragment;
import atws.shared.util.BaseUIUtil;

public class AuthDialogHelper extends FallbackAuth {

  /**
   * Logger with the "FAM TST: " prefix and a 2000 ms argument, handed to FallbackAuth by init.
   */
  public final static ThrottledLogger tstLogger = new ThrottledLogger("FAM TST: ", 2000L);

  public AuthDialogHelper(FragmentManager fm, AuthCallback listener) {
    super(fm, listener);

    // reattach the callback to a fingerprint fragment that is already shown
    final FingerprintAuthDialogFragment statusFragment = (FingerprintAuthDialogFragment) fm.findFragmentByTag("fingerprint_auth_fragment");
    // Only the fingerprint fragment is rebound here; a PIN fragment left from before is not looked
    // up.
    if (statusFragment != null) {
      statusFragment.setAuthCallback(listener);
      attachUidArgument(statusFragment);
    }
  }

  public static void init(Application application) {
    FallbackAuth.setup(tstLogger, application);
  }

  public static String getAuthDialogMessage() {
    String startTagH3 = "<html><body><h3>";
    String endPH = "</p></body></html>";
    String topMsgFormat = "</h3><p>",
            bottomMsgFormat = "<br/><br/>";

    String messageTemplate;
    // Fingerprint availability selects the PIN or fingerprint template, and the note flag selects
    // its variant. Note variants take the extra bottomMsgFormat break as a fourth tag argument.
    if (!FallbackAuth.isFingerprintAvailable()) {
      if (FallbackAuth.showPinNote()) {
        messageTemplate = StringResources.getFormatted(StringIds.PIN_MESSAGE_WITH_NOTE,
                startTagH3,
                topMsgFormat,
                bottomMsgFormat,
                endPH);
      } else {
        messageTemplate = StringResources.getFormatted(StringIds.PIN_MESSAGE,
                startTagH3,
                topMsgFormat,
                endPH);
      }
    } else {
      if (FallbackAuth.showFingerprintNote()) {
        messageTemplate = StringResources.getFormatted(StringIds.FINGERPRINT_MESSAGE_WITH_NOTE,
                startTagH3,
                topMsgFormat,
                bottomMsgFormat,
                endPH);
      } else {
        messageTemplate = StringResources.getFormatted(StringIds.FINGERPRINT_MESSAGE,
                startTagH3,
                topMsgFormat,
                endPH);
      }
    }
    // The resource result is used again as a format string filled with the token lifetime in
    // minutes, the maximum token age in whole days and the default validity days. Integer division
    // truncates, so 172,800,000 ms / 86,400,000 gives 2.
    return String.format(
            messageTemplate,
            StTokenAccessor.tokenLifetimeMinutes,
            TstAccessController.maxTokenAgeMillis / DateUtils.DAY_IN_MILLIS,
            TstAccessController.defaultValidityDays
    );
  }

  public static Dialog createDialog(final Activity activity) {
    String msg = getAuthDialogMessage();
    final Dialog dialog = BaseUIUtil.createSimpleDialog(activity, msg, null);
    // Removing the managed dialog on dismiss makes the next showDialog build a fresh one with the
    // current message.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        activity.removeDialog(129);
      }
    });
    return dialog;
  }

  @Override
  public String getTitle() {
    return StringResources.getString(StringIds.AUTH_TITLE);
  }

  @Override
  public void showPinDialog() {
    FragmentManager manager = getFragmentManager();
    // DialogFragment.show commits a transaction, which throws IllegalStateException after the
    // state is saved, so the dialog is skipped then.
    if (!manager.isStateSaved()) {
      PinAuthDialogFragment dialog = (PinAuthDialogFragment) manager.findFragmentByTag("pin_auth_fragment");
      if (dialog == null) {
        dialog = new PinAuthDialogFragment();
        attachUidArgument(dialog);
        dialog.show(manager, "pin_auth_fragment");
      }
    }
  }

  @Override
  public void showFingerprintDialog() {
    FragmentManager manager = getFragmentManager();
    FingerprintAuthDialogFragment dialog = (FingerprintAuthDialogFragment) manager.findFragmentByTag("fingerprint_auth_fragment");
    if (dialog == null && !manager.isStateSaved()) {
      dialog = createFingerprintFragment();
      // Unlike the PIN fragment, the fingerprint fragment is given the auth callback directly.
      dialog.setAuthCallback(getAuthCallback());
      attachUidArgument(dialog);
      dialog.show(manager, "fingerprint_auth_fragment");
    }
  }

  /**
   * Overridable factory; showFingerprintDialog obtains its fragment only through this method.
   */
  public FingerprintAuthDialogFragment createFingerprintFragment() {
    return new FingerprintAuthDialogFragment();
  }

  /**
   * Replaces any existing arguments with a fresh Bundle holding only the uid under "atws.uid".
   */
  public final void attachUidArgument(DialogFragment fragment) {
    Bundle args = new Bundle();
    args.putLong("atws.uid", getAuthCallback().getUid());
    fragment.setArguments(args);
  }
}
