/*
 * Drives an authentication challenge screen for an AuthLogicHost. The constructor looks up the
 * host's views, wires click, editor and key listeners, and applies the hidden and visible id
 * lists. It also redisplays an image or text challenge restored from a Bundle. initChallenge2
 * reads the current challenge from the host's AuthProcessor, shows it through showBingoChallenge
 * or showPlatinumChallenge, and clears typed codes when a new challenge replaces an old one;
 * saveState stores the same two fields for the constructor to restore. Code entry ends in
 * submitCode, which is reached from the Done action or the Enter key. createDialog serves dialog
 * ids 85, 88 and 143, the last being an OTP delivery-method picker backed by
 * DeliveryMethodAdapter.
 */
package atws.shared.auth;

import app.logging.StringUtils;

import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.nav.AppFacade;

import resources.StringResources;

import app.buildinfo.AppBuildConfig;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import atws.shared.app.BaseClient;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.OtpProcessor;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.TokenSelectProcessor;

import control.AppContext;
import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.SpannableUtils;

public class AuthLogic {

    public static final PrefixedLogger2 LOG = new PrefixedLogger2("AuthLogic: ");

    /**
     * Challenge types that isSupportedType accepts; the list holds autoboxed Integers, so lookups
     * must also pass boxed ints.
     */
    public static final List SUPPORTED_CHALLENGE_TYPES = new ArrayList(Arrays.asList(1, 2, 3, 4, 10, 7, 8, 9));

    public final View m_infoContainer;
    public final EditText m_codeInput;
    public final View m_resendButton;
    public final View m_infoButton;
    public final View m_requestButton;
    public final View m_optionsView;
    public final View m_challengeBlock;
    public final View m_manualBlock;
    public final View m_dismissButton;
    public final boolean m_compactMode;
    /**
     * Second entry field, shown and enabled only for a six-character text challenge; submitCode
     * appends its trimmed text to the first field's.
     */
    public final EditText m_secondCodeInput;

    public ImageView m_navIcon;
    public AuthLogicHost m_host;
    /**
     * Raw image bytes of the current bingo challenge; null until initChallenge2 or a restored
     * Bundle supplies them, and decoded by showBingoChallenge.
     */
    public byte[] m_bingoChallenge;
    /**
     * Current text challenge; initChallenge2 compares it with the processor's token to detect a
     * replacement, and its length without spaces decides whether the split two-field entry is
     * used.
     */
    public String m_platinumChallenge;
    /**
     * Hidden ids kept as a list so updateViewsVisibility can keep the options block gone when the
     * host asked to hide it.
     */
    public final List m_hiddenViewIds;
    public final TextView m_infoText;
    public int m_challengeType;
    /**
     * Number of characters the first field needs before the second field is enabled; set to 4 or 5
     * by showPlatinumChallenge and read by m_codeWatcher.
     */
    public int m_codeLength;

    public AuthLogic(
            final AuthLogicHost host,
            Bundle savedInstanceState,
            int[] hiddenIds,
            int[] visibleIds,
            int challengeType,
            boolean hostsToolbarUsed,
            boolean isCompact,
            final Runnable backAction) {

        m_host = host;
        m_challengeType = challengeType;
        m_compactMode = isCompact;

        View viewRoot = host.getRootView2();
        // The listener fields used here are declared further down but are already non-null,
        // because Java runs instance field initializers before the constructor body.
        m_codeInput = (EditText)viewRoot.findViewById(host.getFirstInputId());
        m_codeInput.setOnEditorActionListener(m_editorActionListener);
        m_codeInput.setOnKeyListener(m_keyListener);

        m_secondCodeInput = (EditText)viewRoot.findViewById(host.getSecondInputId());
        m_infoText = (TextView)viewRoot.findViewById(ViewIds.adsInfoText);
        m_infoContainer = viewRoot.findViewById(ViewIds.adsInfoContainer);
        m_dismissButton = viewRoot.findViewById(ViewIds.adsDismissButton);
        m_challengeBlock = viewRoot.findViewById(ViewIds.challengeBlock);
        m_manualBlock = viewRoot.findViewById(ViewIds.manualBlock);
        m_optionsView = viewRoot.findViewById(ViewIds.optionsBlock);
        // The id array is also applied once below; this list copy serves later visibility updates.
        m_hiddenViewIds = CollectionUtils.toList(hiddenIds);
        if (m_infoContainer != null) {
            // The ads info panel starts hidden; only showAdsInfo reveals it.
            m_infoContainer.setVisibility(View.GONE);
        }

        TwsToolbar toolbar = host.getToolbar();
        m_navIcon = (ImageView)toolbar.findViewById(ViewIds.navigationIcon);

        if (hostsToolbarUsed) {
            toolbar.setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
        }
        // The navigation icon runs the caller's backAction whether or not the host's toolbar
        // navigation type was changed above.
        m_navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction.run();
            }
        });

        // Must run before the width logic below, because that logic reads the visibility this call
        // sets.
        applyVisibility(viewRoot, hiddenIds, visibleIds);

        if (hostsToolbarUsed) {
            ((TextView)viewRoot.findViewById(ViewIds.headerText)).setText(Html.fromHtml(StringResources.getString(StringIds.authHeaderHtml)));
        }

        // When only one of the two blocks is visible, it takes the full width.
        View authButtons = viewRoot.findViewById(ViewIds.authButtons);
        View resetBlock = viewRoot.findViewById(ViewIds.resetBlock);

        if (authButtons != null && resetBlock != null) {
            // For example, if hiddenIds removed resetBlock but authButtons stayed visible,
            // authButtons gets MATCH_PARENT; if both blocks or neither are visible, both widths
            // stay as laid out.
            if (authButtons.getVisibility() == View.VISIBLE && resetBlock.getVisibility() != View.VISIBLE) {
                authButtons.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if (authButtons.getVisibility() != View.VISIBLE && resetBlock.getVisibility() == View.VISIBLE) {
                resetBlock.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }

        // The Bundle keys must match those written by saveState; the show methods need only the
        // host's root view, processor and the fields assigned above, which is why this can run
        // before the button lookups below.
        if (savedInstanceState != null) {
            m_bingoChallenge = savedInstanceState.getByteArray("bingoChallenge");
            if (m_bingoChallenge != null) {
                showBingoChallenge();
            }

            m_platinumChallenge = savedInstanceState.getString("platinumChallenge");
            // An empty string counts as no saved challenge, the same test initChallenge2 uses.
            if (StringUtils.isNotEmpty(m_platinumChallenge)) {
                showPlatinumChallenge();
            }
        }

        m_resendButton = viewRoot.findViewById(ViewIds.resendButton);
        m_resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendRequested();
            }
        });

        m_infoButton = viewRoot.findViewById(ViewIds.infoButton);
        // Captured once and used by the info button listener and by the type 8 block below.
        final Activity activity = m_host.getActivity2();
        if (m_infoButton != null) {
            m_infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // createDialog maps id 88 to the challenge-response help dialog.
                    activity.showDialog(88);
                }
            });
        }

        m_requestButton = viewRoot.findViewById(ViewIds.requestButton);
        m_requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the host leaves this screen for a device change.
                hideKeyboard();
                m_host.onChangeDevice();
            }
        });

        TextView copyRight = (TextView)viewRoot.findViewById(ViewIds.copyrightText);
        if (copyRight != null) {
            copyRight.setText(StringResources.formatString(StringIds.copyrightFormat, AppBuildConfig.getClientVersion()));
        }

        TextView loginVersion = (TextView)viewRoot.findViewById(ViewIds.loginVersionText);
        if (loginVersion != null) {
            loginVersion.setText(StringResources.formatString(StringIds.loginVersionFormat, AppBuildConfig.getClientVersion()));
        }

        // Challenge types 7 and 8 limit the first field to six characters of numeric input.
        if (isSecondFactorType(m_challengeType)) {
            m_codeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
            m_codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Only type 8 wires the delivery-method button, which opens dialog 143, the OTP new-code
        // picker built by createNewCodeDialog. If the OTP processor already reports its channel
        // blocked, the picker opens immediately.
        if (m_challengeType == 8) {
            viewRoot.findViewById(ViewIds.deliveryMethodButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_host.getActivity2() != null) {
                        m_host.getActivity2().showDialog(143);
                    }
                }
            });

            AuthProcessor processor = m_host.getAuthProcessor();
            if ((processor instanceof OtpProcessor) && ((OtpProcessor)processor).isChannelBlocked()) {
                activity.showDialog(143);
            }
        }

        // Runs last, so when the host's toolbar is used, both fields end with numeric input
        // whatever was set above; the type 7/8 length filter stays in place.
        if (hostsToolbarUsed) {
            m_codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            m_secondCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * For example, 4 returns true and 5 returns false.
     */
    public static boolean isSupportedType(int challengeType) {
        return SUPPORTED_CHALLENGE_TYPES.contains(challengeType);
    }

    /**
     * m_bingoChallenge must be non-null; both callers check this first. The decoded image is
     * scaled for screen density before going into the host's bingo ImageView.
     */
    public final void showBingoChallenge() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(m_bingoChallenge, 0, m_bingoChallenge.length);
        bitmap = BaseUIUtil.scaleBitmapForDensity(bitmap);

        View challengeView = m_host.getRootView2();
        ImageView imageView = (ImageView)challengeView.findViewById(m_host.getBingoImageId());
        imageView.setImageBitmap(bitmap);
    }

    /**
     * The host's processor is cast to PlatinumProcessor without a check, so this must only run for
     * a platinum challenge.
     */
    public final void showPlatinumChallenge() {
        PlatinumProcessor platinumProcessor = (PlatinumProcessor)m_host.getAuthProcessor();
        boolean isOnePass = ADsaManager.isSecondFactorToken(platinumProcessor);

        // When ADsaManager.isSecondFactorToken is true and the resolved DSA processor reports the
        // challenge verified, the method only logs and leaves the label and fields untouched.
        if (isOnePass) {
            if (resolveDsaProcessor(platinumProcessor).challengeVerified()) {
                LOG.logAlways("AUTHENTICATION_SDSA m_platinumChallenge=" + m_platinumChallenge, true);
                return;
            }
        }

        int challengeResId = m_host.getChallengeLabelId();

        CharSequence bidiChallenge = BaseUIUtil.wrapWithBidi(m_platinumChallenge);
        findTextViewById(challengeResId).setText(SpannableUtils.concat(StringResources.getString(StringIds.challengeLabel), ": ", bidiChallenge));

        // A six-character challenge needs a second, initially disabled security code field.
        if (isCodeComplete()) {
            CommonUtils2.logDebug("Auth 'Gold Card': challenge received - displaying 'Security Code' second field.");
            m_secondCodeInput.setEms(5);
            m_codeInput.setEms(5);
            m_secondCodeInput.setVisibility(View.VISIBLE);
            m_secondCodeInput.setEnabled(false);
            // One-pass tokens enable the second field after 4 typed characters, others after 5;
            // see m_codeWatcher.
            m_codeLength = isOnePass ? 4 : 5;
            m_codeInput.addTextChangedListener(m_codeWatcher);
            // The watcher ignores its arguments, so calling it directly with nulls and zeros
            // checks the current text at once; for example, restored text that is already five
            // characters long enables the second field immediately.
            m_codeWatcher.onTextChanged(null, 0, 0, 0);
            // The second field gets the same listeners, so Done or Enter in either field submits.
            m_secondCodeInput.setOnEditorActionListener(m_editorActionListener);
            m_secondCodeInput.setOnKeyListener(m_keyListener);
        }
    }

    /**
     * Tests the challenge text, not the typed code: "123 456" becomes "123456", length 6, and
     * returns true, while "12345" returns false.
     */
    public final boolean isCodeComplete() {
        return StringUtils
                .notNull(m_platinumChallenge)
                .replaceAll(" ", "")
                .length() == 6;
    }

    /**
     * Toggles m_requestButton, whose click calls onChangeDevice; m_resendButton is not affected.
     */
    public void setResendVisible(boolean isVisible) {
        m_requestButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * With a challenge, the challenge block is shown and the manual and options blocks are hidden.
     * Without one, the manual block is shown, and the options block is shown unless its id was in
     * hiddenIds. For example, hasChallenge false and isChallengeUsed true leaves the nav icon
     * visible and the manual block shown.
     */
    public void updateViewsVisibility(boolean hasChallenge, boolean isChallengeUsed) {
        m_navIcon.setVisibility(hasChallenge || isChallengeUsed ? View.VISIBLE : View.GONE);
        if (m_challengeBlock != null) {
            m_challengeBlock.setVisibility(hasChallenge ? View.VISIBLE : View.GONE);
        }
        if (m_manualBlock != null) {
            m_manualBlock.setVisibility(hasChallenge ? View.GONE : View.VISIBLE);
        }
        if (m_optionsView != null) {
            int id = m_optionsView.getId();
            m_optionsView.setVisibility(hasChallenge || m_hiddenViewIds.contains(id) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The checks run in order: an error hint overrides everything, then type 9 gets its own hint,
     * then types 2, 3, 4, 7 and 8 get the code hint. All other types, such as 1 or 10, get the
     * passcode hint.
     */
    public void updateHint(int challengeType, boolean hasError) {
        boolean isCompactHint = (challengeType == 2) ||
                (challengeType == 3) ||
                isSecondFactorType(challengeType) ||
                (challengeType == 4);

        int prompt;
        if (hasError) {
            prompt = StringIds.errorHint;
        } else if (challengeType == 9) {
            prompt = StringIds.otpHint;
        } else if (isCompactHint) {
            prompt = StringIds.codeHint;
        } else {
            prompt = StringIds.passcodeHint;
        }

        m_codeInput.setHint(prompt);
    }

    /**
     * Builds the delivery-method picker for dialog 143. If the host's processor is not an
     * OtpProcessor, it logs and returns null, so no dialog is created.
     */
    public final Dialog createNewCodeDialog() {
        AuthProcessor processor = m_host.getAuthProcessor();
        Dialog dialog = null;

        if (processor instanceof OtpProcessor) {
            AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo = ((OtpProcessor) processor).getTokenInfo();

            final Activity activity = m_host.getActivity2();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View headerView = inflater.inflate(LayoutIds.dialogHeader, null);
            builder.setCustomTitle(headerView).setCancelable(true);

            TextView title = (TextView)headerView.findViewById(ViewIds.dialogTitle);
            TextView desc = (TextView)headerView.findViewById(ViewIds.dialogDescription);
            // We need to display region below title.
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams)desc.getLayoutParams();

            // Only the top margin is replaced; the left, right and bottom margins keep their
            // layout values.
            margins.setMargins(margins.leftMargin, StringResources.getDimensionPixelSize(DimenRes.dialogTitleMargin), margins.rightMargin, margins.bottomMargin);

            title.setText(StringIds.requestNewCode);
            desc.setText(tokenInfo.getRegion());

            // The adapter lists only the delivery methods flagged in the token info, in a fixed
            // order.
            final DeliveryMethodAdapter adapter = new DeliveryMethodAdapter(activity, tokenInfo);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The processor is fetched again at click time instead of reusing the one
                    // checked when the dialog was built; a non-OTP processor ends the click with
                    // only a log.
                    if (!(m_host.getAuthProcessor() instanceof OtpProcessor)) {
                        CommonUtils2.logError("AuthLogic.createRequestOtpNewSecurityCodeDialog: incorrect processor");
                        return;
                    }
                    // A valid row sends a code through the matching channel and returns, so the
                    // toast below appears only after an unknown item id or a negative which.
                    if (which >= 0) {
                        OtpProcessor processor = (OtpProcessor)m_host.getAuthProcessor();
                        switch (((DeliveryMethodAdapter.DeliveryMethodItem)adapter.getItem(which)).id) {
                            case 1:
                                processor.sendSmsCode();
                                return;
                            case 2:
                                processor.sendVoiceCode();
                                return;
                            case 4:
                                processor.sendEmailCode();
                                return;
                            default:
                                CommonUtils2.logError("AuthLogic.createRequestOtpNewSecurityCodeDialog: unknown delivery method is selected by user.");
                        }
                    } else {
                        CommonUtils2.logError("AuthLogic.createRequestOtpNewSecurityCodeDialog: non delivery method selector button is clicked by user.");
                    }

                    Toast.makeText(activity, StringIds.requestNewCode, Toast.LENGTH_LONG).show();
                }
            });

            dialog = builder.create();
        } else {
            CommonUtils2.logError("AuthLogic:reqNewCode failed due wrong processor.");
        }

        return dialog;
    }

    /**
     * Acts only for challenge type 4 when the host's processor is a second-factor
     * PlatinumProcessor whose selected DSA processor is STANDALONE; in every other case it only
     * logs.
     */
    public void launchDsaAuth() {
        LOG.log("doOnePass()");

        int challengeType = m_challengeType;

        if (challengeType == 4) {
            PlatinumProcessor processor = (PlatinumProcessor)m_host.getAuthProcessor();
            if (ADsaManager.isSecondFactorToken(processor)) {
                String tokenUser = processor.getPlatinumUser();
                ADsaManager.DsaChallengeProcessor sdsaMergeType = ADsaManager.selectChallengeProcessor(processor.getPlatinumToken(), tokenUser);
                LOG.logAlways(" sdsaAvailable=" + sdsaMergeType, true);

                if (sdsaMergeType == ADsaManager.DsaChallengeProcessor.STANDALONE) {
                    int  tokenSubType = processor.getPlatinumLevel();
                    List tokens = processor.getItems();
                    // More than one token item adds the chgdev field to the request; a null, empty
                    // or one-item list leaves it out.
                    boolean hasMultipleTokens = !CommonUtils2.isCollectionEmpty(tokens) && tokens.size() > 1;

                    if (AuthenticationHandler.isDebugLogging()) {
                        LOG.logAlways(" verifier=" + tokenUser + " tokenSubType=" + tokenSubType +
                                (hasMultipleTokens ? ";tokens list=" + tokens : ""), true);
                    }

                    CommonUtils2.logWithFlag("LorvaVia is not activated", true);
                    // The string is built by hand as a JSON object with challenge, tokenSubtype,
                    // verifier and callback, plus chgdev when set. It is then Base64-encoded and
                    // passed with the host activity to ADsaManager.startSdsa.
                    StringBuilder sb = new StringBuilder("{");

                    sb.append("\"challenge\":" + "\"" + m_platinumChallenge + "\"" +
                            ",\"tokenSubtype\":" + tokenSubType +
                            ",\"verifier\":" + "\"" + tokenUser + "\"");

                    sb.append(",\"callback\":\"ibtws://DSA/\"");
                    if (hasMultipleTokens) {
                        sb.append(",\"chgdev\": \"enabled\"");
                    }
                    sb.append("}");

                    String param = ADsaManager.encodeBase64(sb.toString());
                    if (AuthenticationHandler.isDebugLogging()) {
                        LOG.logAlways(" json=" + sb + "  base64str=" + param, true);
                    }
                    ADsaManager.startSdsa(m_host.getActivity2(), param);
                }
            }
        }
    }

    public boolean isCompactMode() {
        return m_compactMode;
    }

    /**
     * Resets the connection's session timer and hides the keyboard before asking the host to retry
     * authentication.
     */
    public void onResendRequested() {
        hideKeyboard();
        Control.getInstance().getConnection().getSessionTimer().reset();
        m_host.onAuthRetry();
    }

    public final void hideKeyboard() {
        // Uses the first field's window token, so the field must already be attached to a window
        // for this to take effect.
        BaseUIUtil.hideKeyboardFromBinder(m_host.getRootView2().getContext(), m_codeInput.getWindowToken());
    }

    /**
     * Finishes the activity when there is no auth processor or when the processor
     * is a device change.
     */
    public static boolean abortIfInvalid(AuthProcessor processor, Activity activity) {

        String error = null;

        if (processor == null) {
            error = "Abort due to already passed auth! ";
        } else if (processor instanceof TokenSelectProcessor) {
            error = "Abort due \"CHANGE DEVICE\"! ";
        }

        // A true result means activity.finish was already called; a false result leaves the
        // activity running.
        if (StringUtils.isNotEmpty(error)) {
            CommonUtils2.logDebug(error + activity);
            activity.finish();
            return true;
        }

        return false;
    }

    /**
     * Hidden ids are applied first, then visible ids, so an id listed in both ends up VISIBLE. Ids
     * not present in challengeView are skipped.
     */
    public static void applyVisibility(View challengeView, int[] hiddenViewIds, int[] visibleViewIds) {
        boolean codeIncluded = false;
        for (int hiddenViewId : hiddenViewIds) {
            View hiddenView = challengeView.findViewById(hiddenViewId);
            if (hiddenView != null) {
                hiddenView.setVisibility(View.GONE);
            }

            // The flag latches: once codeGroup appears among the hidden ids, it stays true for the
            // rest of the loop.
            if (codeIncluded || hiddenViewId == ViewIds.codeGroup) {
                codeIncluded = true;
            }
        }

        for (int visibleViewId : visibleViewIds) {
            View visibleView = challengeView.findViewById(visibleViewId);
            if (visibleView != null) {
                visibleView.setVisibility(View.VISIBLE);
            }
        }

        // Unless explicitly hidden, the code entry group follows the app setting.
        if (!codeIncluded) {
            // For example, hiddenIds without codeGroup leaves its visibility to
            // AppFacade.isCodeGroupVisible, even when visibleIds listed it.
            View codeGroup = challengeView.findViewById(ViewIds.codeGroup);
            if (codeGroup != null) {
                codeGroup.setVisibility(!AppFacade.getInstance().isCodeGroupVisible() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The first field's text is trimmed. When the challenge has six characters, the second field's
     * trimmed text is appended; for example, "1234" and "5678" submit "12345678".
     */
    public void submitCode() {
        String code = m_codeInput.getText().toString().trim();

        Control.getInstance().getConnection().getSessionTimer().reset();
        hideKeyboard();

        if (isCodeComplete()) {
            code += m_secondCodeInput.getText().toString().trim();
        }
        m_host.submitPasscode(code);
    }

    /**
     * Only enables and never disables: once the second field is enabled, later edits to the first
     * field leave it as is. On the change from disabled to enabled, focus moves to the second
     * field unless it already has focus.
     */
    public final TextWatcher m_codeWatcher = new AbstractTextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            String input = m_codeInput.getText().toString();
            int length = input.length();

            boolean wasEnabled = m_secondCodeInput.isEnabled();

            if (!wasEnabled) {
                // The emptiness check means an empty first field keeps the second disabled even
                // while m_codeLength is still 0.
                m_secondCodeInput.setEnabled(StringUtils.isNotEmpty(input) && length >= m_codeLength);
                if (!m_secondCodeInput.hasFocus() && wasEnabled != m_secondCodeInput.isEnabled()) {
                    m_secondCodeInput.requestFocus();
                }
            }
        }
    };

    /**
     * Only IME_ACTION_DONE submits, yet every editor action is reported as consumed by returning
     * true.
     */
    public final TextView.OnEditorActionListener m_editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode();
            }
            return true;
        }
    };

    public final View.OnKeyListener m_keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only an Enter key-down on one of the host's two input ids submits; key-up events and
            // other keys return false, so they pass through.
            if ((v.getId() == m_host.getFirstInputId() ||
                    v.getId() == m_host.getSecondInputId()) &&
                    (event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {

                submitCode();
                return true;
            }
            return false;
        }
    };

    /**
     * A null processor yields MERGED_NOT_ACTIVATED without consulting ADsaManager; a non-null
     * processor that is not a PlatinumProcessor fails the cast.
     */
    public static ADsaManager.DsaChallengeProcessor resolveDsaProcessor(AuthProcessor processor) {
        PlatinumProcessor platinumProcessor = (PlatinumProcessor)processor;

        if (platinumProcessor != null) {
            String tokenUser = platinumProcessor.getPlatinumUser();
            ADsaManager.DsaChallengeProcessor sdsaMergeType =
                    ADsaManager.selectChallengeProcessor(platinumProcessor.getPlatinumToken(), tokenUser);
            return sdsaMergeType;
        }

        return ADsaManager.DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
    }

    /**
     * The keys must match the ones the constructor reads when restoring.
     */
    public void saveState(Bundle outState) {
        outState.putByteArray("bingoChallenge", m_bingoChallenge);
        outState.putString("platinumChallenge", m_platinumChallenge);
    }

    /**
     * Acts only for challenge types 1 and 4. A null processor or a processor of the wrong class
     * logs and returns without changing any field.
     */
    public void initChallenge2() {
        AuthProcessor processor = m_host.getAuthProcessor();
        if (processor == null) {
            LOG.log(".initChallenge(): authProcessor is null");
            return;
        }

        boolean cleanCode = false;
        if (m_challengeType == 1) {
            if (!(processor instanceof BingoProcessor)) {
                LOG.warning(".initChallenge(), AUTHENTICATION_BINGO, can not cast authProcessor  with type " + processor.getProcessorName());
                return;
            }

            byte[] bingo = ((BingoProcessor)processor).getBingoPayload();
            // Arrays.equals compares contents, so an identical payload is not redrawn. cleanCode
            // is set only when a different image replaces an earlier one, so the first challenge
            // keeps whatever was typed.
            if (m_bingoChallenge == null || !Arrays.equals(m_bingoChallenge, bingo)) {
                cleanCode = (m_bingoChallenge != null);
                m_bingoChallenge = bingo;
                showBingoChallenge();
            }
        } else if (m_challengeType == 4) {
            if (!(processor instanceof PlatinumProcessor)) {
                LOG.warning(".initChallenge(), AUTHENTICATION_PLATINUM, can not cast authProcessor  with type " + processor.getProcessorName());
                return;
            }
            String challenge = ((PlatinumProcessor)processor).getPlatinumToken();
            // Same rule for text challenges: a first challenge keeps typed input, while a changed
            // token, such as "123 456" replacing "654 321", redraws the label and clears both
            // fields below.
            if (StringUtils.isEmpty(m_platinumChallenge) || !StringUtils.areEqual(m_platinumChallenge, challenge)) {
                cleanCode = StringUtils.isNotEmpty(m_platinumChallenge);
                m_platinumChallenge = challenge;
                showPlatinumChallenge();
            }
        }
        if (cleanCode) {
            m_codeInput.setText("");
            m_secondCodeInput.setText("");
        }
    }

    public TextView findTextViewById(int id) {
        return ((TextView)m_host.getRootView2().findViewById(id));
    }

    /**
     * Types 7 and 8 share the six-character numeric entry and the compact hint.
     */
    public static boolean isSecondFactorType(int challengeType) {
        return challengeType == 7
                || challengeType == 8;
    }

    public static void finishAuth(boolean reauthenticate) {
        finishAuthActivity(reauthenticate, null);
    }

    /**
     * Clears the DSA background disconnect, sets the pending SSO flag, finishes the activity if
     * one was given, and then notifies AppContext. finishAuth passes null, so it finishes no
     * activity.
     */
    public static void finishAuthActivity(boolean reauthenticate, Activity activity) {
        ADsaManager.clearBackgroundDisconnect();

        BaseClient.getInstance().setPendingSsoFlag(reauthenticate);
        if (activity != null) {
            activity.finish();
        }
        AppContext.getInstance().onAuthenticationCompleted();
    }

    /**
     * Unknown ids return null; id 143 can also return null when the processor is not OTP.
     */
    public Dialog createDialog(int id) {
        if (id == 85) {
            return BaseUIUtil.createDialogWithResId(m_host.getActivity2(), StringIds.challengeHelp, null);
        }

        if (id == 88) {
            return BaseUIUtil.createDialogWithResId(m_host.getActivity2(), StringIds.challengeResponseHelp, null);
        }

        if (id == 143) {
            return createNewCodeDialog();
        }
        return null;
    }

    /**
     * Returns early when the layout has no info text view. The dismiss button hides the panel,
     * writes false for show.dsa.ads into the same Intent object that was passed in, and resets the
     * DSA ads counter.
     */
    public void showAdsInfo(final Intent authIntent) {
        if (m_infoText == null) {
            return;
        }

        m_dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_infoContainer.setVisibility(View.GONE);
                authIntent.putExtra("show.dsa.ads", false);
                ADsaManager.resetDsaAdsCounter();
            }
        });
        m_infoContainer.setVisibility(View.VISIBLE);
        String text = StringResources.formatWithPlaceholder(StringIds.dsaAdsInfo, "${keyApp}");
        m_infoText.setText(text);
    }

    /**
     * Views, ids and callbacks the authentication screen needs from its host.
     */
    public interface AuthLogicHost extends ADsaManager.DsaAuthCallback {

        /**
         * The key listener compares a view's id with these two ids to decide whether Enter
         * submits. onChangeDevice and submitPasscode, which this class also calls on the host,
         * come from the extended ADsaManager.DsaAuthCallback.
         */
        int getFirstInputId();

        int getSecondInputId();

        /**
         * Every view lookup in AuthLogic goes through this root view.
         */
        View getRootView2();

        Activity getActivity2();

        /**
         * May return null; initChallenge2 and abortIfInvalid treat null as having no challenge to
         * show.
         */
        AuthProcessor getAuthProcessor();

        int getBingoImageId();

        int getChallengeLabelId();

        /**
         * Called by onResendRequested after the session timer is reset.
         */
        void onAuthRetry();

        TwsToolbar getToolbar();
    }

    /**
     * Rows come in a fixed order (SMS, voice, email), each included only when its flag is set. The
     * item ids 1, 2 and 4 are the values the picker's click switch dispatches on, and getItemId
     * returns the row position, not these ids.
     */
    public static class DeliveryMethodAdapter extends BaseAdapter {

        public static class DeliveryMethodItem {

            public final int id;
            public final String label;
            public final int iconResId;

            public DeliveryMethodItem(int id, String label, int iconResId) {
                this.id = id;
                this.label = label;
                this.iconResId = iconResId;
            }
        }

        public final ArrayList items;
        public final LayoutInflater inflater;

        public DeliveryMethodAdapter(Context context, AuthenticationMessageSWTK.SwtkTokenInfo tokenInfo) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // countFlags only sets the initial capacity; the flag checks below decide which rows
            // are actually added.
            items = new ArrayList(tokenInfo.countFlags());
            if (tokenInfo.hasSmsFlag()) {
                items.add(new DeliveryMethodItem(1, StringResources.getString(StringIds.deliverySms), ResourceIds.iconSms));
            }
            if (tokenInfo.hasVoiceFlag()) {
                items.add(new DeliveryMethodItem(2, StringResources.getString(StringIds.deliveryVoice), ResourceIds.iconVoice));
            }
            if (tokenInfo.hasEmailFlag()) {
                items.add(new DeliveryMethodItem(4, StringResources.getString(StringIds.deliveryEmail), ResourceIds.iconEmail));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A new row view is inflated only when none is offered for reuse; a recycled view brings
         * its ViewHolder in the tag, so the lookups are skipped.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(LayoutIds.deliveryMethodItem, null);
                holder = new ViewHolder(
                        (TextView)view.findViewById(ViewIds.itemLabel),
                        (ImageView)view.findViewById(ViewIds.itemIcon)
                );
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            DeliveryMethodItem item = (DeliveryMethodItem)getItem(i);
            holder.label.setText(item.label);
            holder.icon.setImageResource(item.iconResId);

            return view;
        }
    }

    /**
     * Holds a row's label and icon views so that recycled rows in DeliveryMethodAdapter skip
     * findViewById.
     */
    public static class ViewHolder {

        public final ImageView icon;
        public final TextView label;

        public ViewHolder(TextView label, ImageView icon) {
            this.icon = icon;
            this.label = label;
        }
    }
}
