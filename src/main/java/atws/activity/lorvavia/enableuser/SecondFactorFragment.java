/*
 * Shows one second-factor entry screen whose layout depends on the type string in its arguments.
 * For that type it fills in the challenge text or image, the prompt, the hint and either an input
 * filter or numeric input on the response field, and hides the views the type does not use. The
 * Submit button and the keyboard's enter key both send the type and the entered text to the
 * listener. Validation messages are shown on the response layout and cleared on the next edit.
 * createArguments writes the bundle keys that createContentView reads. Each resume turns on the
 * extended auto-logout and subscription timeouts.
 */
package atws.activity.lorvavia.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import ibkeyui.ResponseInputFilter;

import keyapi.callback.RenderedValue;

import l10n.L10n;

import app.attrs.SubscriptionMgr;

import utils.CommonUtils2;

/**
 * IB Key second factor fragment
 */
public class SecondFactorFragment extends LorvaViaBaseFragment {

  /**
   * May be null; every call site checks it first, so input made before setListener is ignored.
   */
  private SecondFactorListener listener;
  /**
   * Set in createContentView. showValidationResult and restoreState use it, so they depend on the
   * view having been created.
   */
  private TextInputLayout responseLayout;

  /** The common field for entered code. */
  private EditText responseField;

  /**
   * Interface to handle the second factor screen actions.
   */
  public interface SecondFactorListener {
    /**
     * code is the field's text as typed; no trimming is done here.
     */
    void onSubmit(SecondFactorType secondFactorType, String code);

    /**
     * Triggered when the user clicks the change-device button.
     */
    void onChangeAuthClicked();
  }

  @Override
  public void onCreateGuarded2(Bundle savedInstanceState) {
  }

  @Override
  public int getTitleRes() {
    return LorvaViaEnableUserActivity.isStreamlineMode(getActivity()) ? R.string.VERIFICATION : LorvaViaEnableUserActivity.getActivityTitleId();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.second_factor_fragment, container, false);

    View changeAuthButton = view.findViewById(R.id.changeAuthButton);
    // The change-device button is wired only when this flag is true; by default it is hidden with
    // GONE.
    if (getArguments().getBoolean("atws.auth.second_factor.change_device", false)) {
      changeAuthButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onChangeAuthClicked();
          }
        }
      });
    } else {
      changeAuthButton.setVisibility(View.GONE);
    }

    TextView enterCodeTitle = (TextView) view.findViewById(R.id.enterCode);
    TextView contentTextView = (TextView) view.findViewById(R.id.contentTextView);
    ImageView imageView = (ImageView) view.findViewById(R.id.contentImageView);
    TextView imageTitleTextView = (TextView) view.findViewById(R.id.imageTitleTextView);
    responseLayout = (TextInputLayout) view.findViewById(R.id.responseHolder);
    responseField = responseLayout.getEditText();

    String secondFactorTypeStr = getArguments().getString("secondFactorType");
    final SecondFactorType secondFactorType = SecondFactorType.fromString(secondFactorTypeStr);
    CommonUtils2.logWithFlag("SecondFactorFragment.onCreateViewGuarded() type=" + secondFactorTypeStr + "; secondFactorType=" + secondFactorType, true);

    // BINGO reads the image argument, and SWCR and the IBKEY types read the text argument. The
    // other types build their screen from string resources only.
    switch (secondFactorType) {
      case BINGO:
        Bitmap bitmap = getArguments().getParcelable("contentImage");
        showBingoView(contentTextView, imageTitleTextView, imageView, responseField, bitmap);
        break;
      case TOTP:
        showTotpView(enterCodeTitle, contentTextView, imageTitleTextView, imageView, responseField);
        break;
      case SWTK:
        showSwtkView(enterCodeTitle, contentTextView, imageTitleTextView, imageView, responseField);
        break;
      case SWCR:
        String swcrChallenges = getArguments().getString("contentText");
        showSwcrView(contentTextView, imageTitleTextView, imageView, responseField, swcrChallenges);
        break;
      case IBKEYa:
      case IBKEYi:
        String challenge = getArguments().getString("contentText");
        showLorvaViaChallengeView(contentTextView, imageTitleTextView, imageView, responseField, challenge);
        break;
      case IBTK:
        showTemporaryCodeView(contentTextView, imageTitleTextView, imageView, responseField);
        break;
      case SMS:
         showSmsView(enterCodeTitle, contentTextView, imageTitleTextView, imageView, responseField);
        break;
      // Any other type leaves the inflated layout unchanged.
      default: // should not happen
        break;
    }

    // The enter key and the Submit button send the same values, but only the button also hides the
    // keyboard.
    BaseUIUtil.setEnterKeyAction(getContext(), responseField, new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onSubmit(secondFactorType, responseField.getText().toString());
        }
      }
    });

    Button submitButton = (Button) view.findViewById(R.id.submitButton);

    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onSubmit(secondFactorType, responseField.getText().toString());
          BaseUIUtil.hideKeyboardFromBinder(getActivity(), view.getWindowToken());
        }
      }
    });

    boolean streamlineMode = LorvaViaEnableUserActivity.isStreamlineMode(getActivity());

    // These SMS settings run after the switch, so the SMS-code hint and the full width apply on
    // top of showSmsView. Streamline mode also changes the button text and the title colour.
    if (secondFactorType == SecondFactorType.SMS) {
      responseLayout.setHint(L10n.getString(R.string.SMS_CODE));
      responseLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      view.findViewById(R.id.earl_note).setVisibility(View.VISIBLE);

      if (streamlineMode) {
        submitButton.setText(R.string.VERIFY);
        enterCodeTitle.setTextColor(BaseUIUtil.getThemeColorForView(view, R.attr.secondary_text));
      }
    }

    return view;
  }


  public final void showLorvaViaChallengeView(TextView contentTextView, TextView imageTitleTextView, ImageView imageView, EditText responseField, String challenge) {
    // The challenge is bidi-wrapped so it keeps its order when placed in right-to-left text.
    // setFilters replaces any filters already set on the field.
    CharSequence cr = BaseUIUtil.wrapWithBidi(challenge);
    contentTextView.setText(L10n.getString(R.string.CHALLENGE) + ": " + cr);
    imageTitleTextView.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);
    responseField.setFilters(new InputFilter[] {new ResponseInputFilter()});
    responseField.setHint(R.string.RESPONSE_STRING);
  }

  /**
   * Unlike the other views, BINGO keeps the image and its title visible and shows the bitmap
   * passed in the arguments.
   */
  public final void showBingoView(TextView contentTextView, TextView imageTitleTextView, ImageView imageView, EditText responseField,
      Bitmap bitmap) {
    contentTextView.setText(R.string.BINGO_LOGIN_INFO_MESSAGE_2);
    imageTitleTextView.setText(R.string.INDEX_NUMBERS);
    imageView.setImageBitmap(bitmap);
    responseField.setFilters(new InputFilter[] {new ResponseInputFilter()});
  }

  /**
   * TOTP needs only the entered code, so the content, the image and its title are all hidden and
   * input is numeric.
   */
  public final void showTotpView(TextView enterCodeTitle, TextView contentTextView, TextView imageTitleTextView, ImageView imageView,
      EditText responseField) {
    enterCodeTitle.setText(R.string.ENTER_MOBILE_AUTH_APP_CODE);
    contentTextView.setVisibility(View.GONE);
    imageTitleTextView.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);
    responseField.setInputType(InputType.TYPE_CLASS_NUMBER);
    responseField.setHint(R.string.ENTER_CODE);
  }

  /**
   * No hint is set here; createContentView sets the SMS-code hint afterwards.
   */
  public final void showSmsView(TextView enterCodeTitle, TextView contentTextView, TextView imageTitleTextView, ImageView imageView,
      EditText responseField) {
    enterCodeTitle.setText(R.string.ENTER_SMS_CODE);
      contentTextView.setText("");
    imageTitleTextView.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);
    responseField.setInputType(InputType.TYPE_CLASS_NUMBER);
  }

  public final void showSwcrView(TextView contentTextView, TextView imageTitleTextView, ImageView imageView, EditText responseField,
      String swcrChallenges) {
    CharSequence cr = BaseUIUtil.wrapWithBidi(swcrChallenges);
    contentTextView.setText(L10n.getString(R.string.CHALLENGE) + ": " + cr);
    imageTitleTextView.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);
    responseField.setFilters(new InputFilter[] {new ResponseInputFilter()});
    responseField.setHint(R.string.RESPONSE_STRING);
  }

  public final void showSwtkView(TextView enterCodeTitle, TextView contentTextView, TextView imageTitleTextView, ImageView imageView,
      EditText responseField) {
    enterCodeTitle.setText(R.string.ENTER_SWTK_EMAIL_CODE);
    contentTextView.setVisibility(View.GONE);
    imageTitleTextView.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);
    responseField.setInputType(InputType.TYPE_CLASS_NUMBER);
    responseField.setHint(R.string.SWTK_EMAIL_INPUT_HINT);
  }

  /**
   * The call site passes the content text view as the first argument, so the temporary-code prompt
   * appears in that view.
   */
  public final void showTemporaryCodeView(TextView enterCodeTitle, TextView imageTitleTextView, ImageView imageView,
      EditText responseField) {
    enterCodeTitle.setText(R.string.ENTER_TEMPORARY_CODE);
    imageTitleTextView.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);
    responseField.setFilters(new InputFilter[] {new ResponseInputFilter()});
    responseField.setHint(R.string.CARD_VALUES);
  }

  @Override
  public String getSubscriptionName() {
    return "SecondFactorFragment";
  }

  public void setListener(SecondFactorListener listener) {
    this.listener = listener;
  }

  /**
   * If the type is null, the "secondFactorType" key is left out. The content and the bitmap are
   * stored even when they are null.
   */
  public static Bundle createArguments(SecondFactorType secondFactorType, String content, Bitmap bitmap, boolean isShowChangeDevice) {
    Bundle bundle = new Bundle();
    if (secondFactorType != null) {
      bundle.putString("secondFactorType", secondFactorType.getType());
    }
    bundle.putString("contentText", content);
    bundle.putParcelable("contentImage", bitmap);
    bundle.putBoolean("atws.auth.second_factor.change_device", isShowChangeDevice);
    return bundle;
  }

  public void showValidationResult(RenderedValue message) {
    this.showValidation(responseLayout, message);
  }

  /**
   * The extended timeouts are turned on again each time the fragment resumes.
   */
  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    AutoLogoutMgr.enableExtendedTimeout();
    SubscriptionMgr.setExtendedTimeout();
  }

  @Override
  public void restoreState(Bundle savedInstanceState) {
    // Any text change clears the error and disables the error state. This uses responseField,
    // which exists only once createContentView has run.
    responseField.addTextChangedListener(new AbstractTextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        responseLayout.setError(null);
        responseLayout.setErrorEnabled(false);
      }
    });
  }
}
