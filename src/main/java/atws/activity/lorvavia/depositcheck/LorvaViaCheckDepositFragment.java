/*
 * Drives the check-deposit form, where the user picks an account, can tick it as the default,
 * enters an amount and captures the front and back of the check. Small helper objects
 * (AccountPicker, LimitButton, AccountSpinnerSection, CheckImageSection) keep their values while
 * unbound, push them into views on bind and drop the view references on unbind. State set in
 * onCreateGuarded2 or from outside therefore survives view recreation. Every user action goes out
 * through the DepositActions callback. saveState and the restore branch of onCreateGuarded2 share
 * the same bundle keys.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.content.res.AppCompatResources;

import directdebit.Account;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

import com.google.android.material.textfield.TextInputLayout;

import java.text.NumberFormat;
import java.text.ParseException;

import resources.StringResources;
import utils.NumberUtils;
import keyapi.callback.RenderedValue;

public class LorvaViaCheckDepositFragment extends LorvaViaBaseFragment {
  /**
   * Receives all user actions. Every listener checks it for null, so clicks made before
   * setCallback are ignored.
   */
  public DepositActions callback;

  public static LorvaViaCheckDepositFragment newInstance(Account[] accounts, String accountDefault, boolean showInfo) {
    LorvaViaCheckDepositFragment fragment = new LorvaViaCheckDepositFragment();

    Bundle args = LorvaViaBaseFragment.createTitleArgs(0);
    args.putParcelableArray("LorvaViaCheckDepositFragment.accounts", accounts);

    // Searches from the end for the account whose id equals accountDefault. The loop stops at
    // index 0 without comparing it, so 0 is the result both when account 0 matches and when
    // nothing does. For example, ids [A,B,C] with default B give 1, and with default Z give 0.
    // With no default the key is left out and readers fall back to 0.
    if (accountDefault != null && accounts.length > 0) {
      int index = accounts.length - 1;
      while (index > 0 && !accounts[index].getAccountId().equals(accountDefault)) {
        index--;
      }
      args.putInt("LorvaViaCheckDepositFragment.accountDefault", index);
    }

    args.putBoolean("showInfo", showInfo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getTitleRes() {
    return R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE;
  }

  @Override
  public void onCreateGuarded2(Bundle savedInstanceState) {
    super.onCreateGuarded2(savedInstanceState);

    Parcelable[] parcelables = getArguments().getParcelableArray("LorvaViaCheckDepositFragment.accounts");
    // The bundle returns a Parcelable[], which cannot be cast to Account[], so a typed array is
    // created through the CREATOR and the elements are copied into it.
    Account[] accounts = Account.CREATOR.newArray(parcelables.length);
    System.arraycopy(parcelables, 0, accounts, 0, parcelables.length);

    Drawable cameraImage = AppCompatResources.getDrawable(requireContext(), R.drawable.tws_camera);
    CharSequence checkFrontPlaceholder = getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_FRONT);
    CharSequence checkFrontRetake = getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_FRONT_RETAKE);
    frontSection.setPlaceholder(cameraImage, checkFrontPlaceholder, checkFrontRetake);

    CharSequence checkBackPlaceholder = getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_BACK);
    CharSequence checkBackRetake = getResources().getText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_CHECK_BACK_RETAKE);
    backSection.setPlaceholder(cameraImage, checkBackPlaceholder, checkBackRetake);

    // A fresh start uses the argument index both as the picker selection and as its default, so
    // the default box starts ticked. A restore uses the values written by saveState.
    if (savedInstanceState == null) {
      int accountDefault = getArguments().getInt("LorvaViaCheckDepositFragment.accountDefault", 0);
      accountPicker.setIndexes(accountDefault, accountDefault);
      limitButton.updateVisibility(accounts[accountDefault].getLimitMessage());
      accountSection.setAccounts(accounts, accountDefault);
    } else {
      // A missing key gives -1; setAccounts clamps a negative position to 0.
      int accountSelected = savedInstanceState.getInt("LorvaViaCheckDepositFragment.accountSelected", -1);
      int accountDefault = savedInstanceState.getInt("LorvaViaCheckDepositFragment.accountDefault", -1);
      // The saved picker selection is stored as selectedIndex and the saved spinner position as
      // the picker's defaultIndex.
      accountPicker.setIndexes(accountDefault, accountSelected);

      accountSection.setAccounts(accounts, accountSelected);
      // Reads the clamped position back from the section instead of the raw saved value, so a
      // saved -1 never indexes the array.
      limitButton.updateVisibility(accountSection.getAccount(accountSection.position).getLimitMessage());
      frontSection.setValid(savedInstanceState.getBoolean("LorvaViaCheckDepositFragment.checkFrontValidity", true));
      backSection.setValid(savedInstanceState.getBoolean("LorvaViaCheckDepositFragment.checkBackValidity", true));
    }
  }

  /**
   * Set in createContentView. If this field or its edit text is null, submitDeposit catches the
   * NullPointerException and sends NaN.
   */
  public TextInputLayout amountHolder;
  public final AccountPicker accountPicker = new AccountPicker();
  public final LimitButton limitButton = new LimitButton();
  public final AccountSpinnerSection accountSection = new AccountSpinnerSection();
  public final CheckImageSection frontSection = new CheckImageSection();
  public final CheckImageSection backSection = new CheckImageSection();
  /**
   * Parses amounts with NumberUtils.LOCALE rather than the device's default locale.
   */
  public final NumberFormat amountFormat = NumberFormat.getInstance(NumberUtils.LOCALE);

  public void showResult(RenderedValue value) {
    showValidation(amountHolder, value);
  }

  private void onActionClicked(View v) {
    submitDeposit();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.lorvavia_check_deposit_fragment, container, false);

    TextView infoView = view.requireViewById(R.id.infoTextView);
    // The info text is always set but is shown only when the showInfo argument is true; otherwise
    // the view is GONE.
    TextViewUtil.setTextResource(infoView, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_INFO, requireArguments().getBoolean("showInfo"));

    CheckBox accountDefault = view.findViewById(R.id.defaultCheckbox);
    accountPicker.bind(accountDefault);

    TextView limitButton = view.findViewById(R.id.limitButton);
    this.limitButton.bind(limitButton, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (callback != null) {
          // Reports the account currently shown, which is either the spinner item or the single
          // fixed account.
          Account selectedAccount = accountSection.getSelectedAccount();
          callback.onLimitClicked(selectedAccount);
        }
      }
    });

    ViewSwitcher accountPanel = view.findViewById(R.id.accountPanel);
    // Bound after the picker and the limit button because this call may hide the picker, and its
    // spinner selection updates both of them.
    accountSection.bind(accountPanel, accountPicker, this.limitButton);

    amountHolder = view.findViewById(R.id.amountHolder);

    ImageButton frontImage = view.findViewById(R.id.checkFrontImage);
    Button frontButton = view.findViewById(R.id.checkFrontButton);
    frontSection.bind(frontImage, frontButton, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (callback != null) {
          callback.onCheckFrontClicked();
        }
      }
    });

    ImageButton backImage = view.findViewById(R.id.checkBackImage);
    Button backButton = view.findViewById(R.id.checkBackButton);
    backSection.bind(backImage, backButton, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (callback != null) {
          callback.onCheckBackClicked();
        }
      }
    });

    TextView messageView = view.findViewById(R.id.messageTextView);
    setTextFromRes(messageView, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_MESSAGE);

    View actionButton = view.requireViewById(R.id.actionButton);
    actionButton.setOnClickListener(this::onActionClicked);
    return view;
  }

  public void setBackBitmap(Bitmap image) {
    backSection.setBitmap(image);
  }

  public void setBackValid(boolean valid) {
    backSection.setValid(valid);
  }

  @Override
  public void onReleaseResources() {
    super.onReleaseResources();
    // Drops the placeholder drawables, texts and captured bitmaps. A later bind would show null
    // content until setPlaceholder and setBitmap are called again.
    frontSection.clear();
    backSection.clear();
  }

  public void setFrontValid(boolean valid) {
    frontSection.setValid(valid);
  }

  @Override
  public void clearRootView() {
    super.clearRootView();
    // Only view references are dropped here. Indexes, bitmaps and validity stay in the helpers for
    // the next bind.
    frontSection.unbind();
    backSection.unbind();
    accountPicker.unbind();
    limitButton.unbind();
    accountSection.unbind();
  }

  /**
   * NumberFormat.parse reads a leading number and ignores any trailing text, so "12abc" gives 12.
   * Text with no leading number, or a missing edit text, logs the error and sends NaN as the
   * amount.
   */
  public final void submitDeposit() {
    if (callback != null) {
      Account account = accountSection.getSelectedAccount();

      double amount;
      try {
        amount = amountFormat.parse(amountHolder.getEditText().getText().toString()).doubleValue();
      } catch (ParseException | NullPointerException e) {
        getLog().error(e.getMessage());
        amount = Double.NaN;
      }

      // accountId is the id of the account ticked as default, or null when nothing is ticked
      // (index -1). It can differ from the spinner account; see the trace in AccountPicker.
      int index = accountPicker.getSelectedIndex();
      String accountId = index >= 0 ? accountSection.getAccount(index).getAccountId() : null;
      callback.onDepositRequested(account, amount, accountId);
    }
  }

  public void setFrontBitmap(Bitmap frontImage) {
    frontSection.setBitmap(frontImage);
  }

  public void setCallback(DepositActions callback) {
    this.callback = callback;
  }

  @Override
  public void saveState(Bundle b) {
    super.saveState(b);
    // The picker's selection is saved under the accountDefault key and the spinner position under
    // accountSelected, matching what the restore branch reads.
    b.putInt("LorvaViaCheckDepositFragment.accountDefault", accountPicker.getSelectedIndex());
    b.putInt("LorvaViaCheckDepositFragment.accountSelected", accountSection.getSelectedPosition());
    b.putBoolean("LorvaViaCheckDepositFragment.checkFrontValidity", frontSection.isValid());
    b.putBoolean("LorvaViaCheckDepositFragment.checkBackValidity", backSection.isValid());
  }

  /**
   * Spinner adapter over the account array that uses positions as item ids. getView reuses a
   * recycled TextView when one is given, and BaseAdapter's default dropdown view also uses
   * getView, so both show the display name.
   */
  public static class AccountAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final Account[] accounts;

    public AccountAdapter(Context context, Account[] accounts) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.accounts = accounts;
    }

    @Override
    public Account getItem(int position) {
      return accounts[position];
    }

    @Override
    public int getCount() {
      return accounts.length;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView textView = convertView != null ? (TextView) convertView :
          (TextView) inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
      textView.setText(getItem(position).getDisplayName());
      return textView;
    }
  }

  @Override
  public String getSubscriptionName() {
    return "LorvaViaCheckDepositFragment";
  }

  /**
   * Outgoing form actions. onDepositRequested can receive NaN for an amount that cannot be parsed
   * and a null accountId when no default is ticked.
   */
  public interface DepositActions {
    void onLimitClicked(Account account);

    void onDepositRequested(Account account, double amount, String accountId);

    void onCheckFrontClicked();

    void onCheckBackClicked();
  }

  /**
   * Remembers the wanted visibility even while unbound, so bind applies whatever updateVisibility
   * last decided. A null limit message hides the button.
   */
  public static class LimitButton {
    public TextView limitView;
    public int visibility = View.VISIBLE;

    public void bind(TextView limitButton, View.OnClickListener callback) {
      this.limitView = limitButton;
      limitButton.setVisibility(visibility);
      limitButton.setOnClickListener(callback);
    }

    public void unbind() {
      limitView = null;
    }

    public void updateVisibility(String message) {
      visibility = message == null ? View.GONE : View.VISIBLE;
      if (limitView != null) {
        limitView.setVisibility(visibility);
      }
    }
  }

  /**
   * Tracks the default-account checkbox. defaultIndex follows the spinner position, and
   * selectedIndex is the index ticked as default, or -1 for none. bind and setDefaultIndex set the
   * box checked exactly when the two are equal.
   */
  public static class AccountPicker {
    public CheckBox defaultBox;
    public int visibility = View.VISIBLE;
    public int selectedIndex = -1;
    public int defaultIndex = 0;

    public void bind(CheckBox accountDefault) {
      defaultBox = accountDefault;
      accountDefault.setVisibility(visibility);
      // The checked state is set before the listener is attached, so restoring the box does not
      // rewrite selectedIndex.
      defaultBox.setChecked(selectedIndex == defaultIndex);
      defaultBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Ticking marks the current spinner account as default; unticking clears it only if the
          // ticked account is the current one. For example, tick at position 2 (selected 2), then
          // move the spinner to 1. setDefaultIndex unticks the box, the listener sees 2 != 1 and
          // keeps 2, so account 2's id is still sent.
          if (isChecked) {
            selectedIndex = defaultIndex;
          } else if (selectedIndex == defaultIndex) {
            selectedIndex = -1;
          }
        }
      });
    }

    public void unbind() {
      defaultBox = null;
    }

    public void setDefaultIndex(int defaultIndex) {
      this.defaultIndex = defaultIndex;
      if (defaultBox != null) {
        defaultBox.setChecked(selectedIndex == defaultIndex);
      }
    }

    public int getSelectedIndex() {
      return selectedIndex;
    }

    public void hide() {
      visibility = View.GONE;
      if (defaultBox != null) {
        defaultBox.setVisibility(View.GONE);
      }
    }

    public void show() {
      visibility = View.VISIBLE;
      if (defaultBox != null) {
        defaultBox.setVisibility(View.VISIBLE);
      }
    }

    /**
     * The first argument is stored as selectedIndex and the second as defaultIndex. Only the
     * fields are written; a bound checkbox is not touched.
     */
    public void setIndexes(int accountDefault, int accountSelected) {
      selectedIndex = accountDefault;
      defaultIndex = accountSelected;
    }
  }

  /**
   * Holds the account list and the chosen position. With more than one account it drives a
   * spinner; otherwise it shows the single account as text and hides the default checkbox.
   */
  public static class AccountSpinnerSection {
    public Account[] accounts;
    public int position;
    public Spinner spinner;
    public Account selectedAccount;

    public Account getAccount(int index) {
      return accounts[index];
    }

    /**
     * With no spinner bound it returns selectedAccount, which only the single-account path of bind
     * sets; the multi-account path sets it to null.
     */
    public Account getSelectedAccount() {
      return spinner != null ?
          (Account) spinner.getSelectedItem() :
          selectedAccount;
    }

    public int getSelectedPosition() {
      return spinner != null ? spinner.getSelectedItemPosition() : position;
    }

    public void setAccounts(Account[] accounts, int position) {
      this.accounts = accounts;
      // Negative positions, such as -1 from a missing saved value, are clamped to 0.
      this.position = Math.max(position, 0);
    }

    public void bind(ViewSwitcher spinnerPanel, final AccountPicker picker, final LimitButton limit) {
      // The ViewSwitcher must hold the spinner as child 0 and a TextView as child 1.
      if (accounts.length > 1) {
        picker.show();
        selectedAccount = null;
        spinnerPanel.setDisplayedChild(0);
        spinner = (Spinner) spinnerPanel.getChildAt(0);
        AccountAdapter adapter = new AccountAdapter(spinnerPanel.getContext(), accounts);
        // The listener is attached before setAdapter and setSelection, so the selection of the
        // stored position also syncs the picker's defaultIndex and the limit button.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AccountSpinnerSection.this.position = position;
            picker.setDefaultIndex(position);
            limit.updateVisibility(getAccount(position).getLimitMessage());
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
        });
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
      } else {
        picker.hide();
        selectedAccount = accounts[0];
        spinner = null;
        spinnerPanel.setDisplayedChild(1);
        TextView accountView = (TextView) spinnerPanel.getChildAt(1);
        accountView.setText(selectedAccount.getDisplayName());
      }
    }

    public void unbind() {
      spinner = null;
    }
  }

  /**
   * Holds one side of the check: the captured bitmap or the placeholder, button text that switches
   * between placeholder and retake wording, and a validity flag shown as the image button's
   * activated state.
   */
  public static class CheckImageSection {
    public ImageButton imageButton;
    public Button button;
    public Bitmap bitmap;
    public CharSequence placeholderText;
    public CharSequence retakeText;
    public Drawable placeholderImage;
    public boolean invalid;

    public final void applyPlaceholder() {
      imageButton.setImageDrawable(placeholderImage);
      button.setText(placeholderText);
    }

    public final void applyBitmap() {
      imageButton.setImageBitmap(bitmap);
      button.setText(retakeText);
    }

    public void setValid(boolean valid) {
      invalid = !valid;
      if (imageButton != null) {
        imageButton.setActivated(invalid);
      }
    }

    public boolean isValid() {
      return !invalid;
    }

    public void setPlaceholder(Drawable placeholderImage, CharSequence placeholderText,
                               CharSequence retakeText) {
      this.placeholderImage = placeholderImage;
      this.placeholderText = placeholderText;
      this.retakeText = retakeText;
    }

    public void bind(ImageButton imageButton, Button button, View.OnClickListener listener) {
      this.imageButton = imageButton;
      this.imageButton.setOnClickListener(listener);
      this.button = button;
      this.button.setOnClickListener(listener);

      // Restores whatever content the section held: the captured bitmap with the retake text, or
      // else the placeholder.
      if (bitmap == null) {
        applyPlaceholder();
      } else {
        applyBitmap();
      }
    }

    public void clear() {
      placeholderImage = null;
      placeholderText = null;
      retakeText = null;
      bitmap = null;
    }

    public void unbind() {
      imageButton = null;
      button = null;
    }

    public void setBitmap(Bitmap bitmap) {
      // A null bitmap reverts to the placeholder only if an image was set. With no view bound,
      // only the field changes, and bind applies it later.
      if (bitmap == null) {
        if (this.bitmap != null) {
          if (imageButton != null) {
            applyPlaceholder();
          }
          this.bitmap = null;
        }
      } else {
        this.bitmap = bitmap;
        if (imageButton != null) {
          applyBitmap();
        }
      }
    }
  }

  public abstract static class TextViewUtil {
    public static TextView setTextResource(TextView view, int resourceId, boolean visible) {
      return TextViewUtil.setTextOrHide(view,
          StringResources.getString(resourceId, "${keyApp}"),
          visible);
    }

    /**
     * Always sets the text, then returns the view when it is shown and null when it is hidden.
     */
    public static TextView setTextOrHide(TextView view, CharSequence text, boolean visible) {
      view.setText(text);
      if (visible) {
        view.setVisibility(View.VISIBLE);
        return view;
      } else {
        view.setVisibility(View.GONE);
        return null;
      }
    }
  }
}
