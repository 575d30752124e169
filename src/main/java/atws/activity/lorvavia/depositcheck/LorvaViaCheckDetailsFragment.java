/*
 * Shows one deposited check: its account, amount, date, status, an optional status message,
 * request id, routing and account numbers, an optional image, and a progress bar while the check
 * updates. onViewReady finds the views and inflates the details content into a ViewStub, setCheck
 * stores the check and its bitmap, and bindCheck copies them into the views. The order does not
 * matter: a check set before the views exist is bound in onViewReady, and one set afterwards is
 * bound at once.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import depositcheck.DepositCheck;

import org.json.JSONException;

public class LorvaViaCheckDetailsFragment extends LorvaViaBaseFragment {
  public static LorvaViaCheckDetailsFragment newInstance() {
    return new LorvaViaCheckDetailsFragment();
  }

  @Override
  public int getTitleRes() {
    return R.string.LORVAVIA_DEPOSITCHECK_DETAILS_TITLE;
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.lorvavia_check_details_fragment, container, false);
  }

  public DepositCheck check;
  public ImageView checkImageView;
  public ProgressBar progressBar;
  public TextView accountView;
  public TextView amountView;
  public TextView dateView;
  public TextView statusView;
  public TextView statusMessageView;
  public TextView requestIdView;
  public TextView routingNumberView;
  public TextView accountNumberView;
  public Bitmap checkBitmap;
  /**
   * Resolved from theme attributes in onCreateGuarded2 and passed to the check's text builders, so
   * they must be set before bindCheck runs.
   */
  public int negativeColor;
  public int positiveColor;
  public int secondaryColor;

  @Override
  public void onCreateGuarded2(Bundle savedInstanceState) {
    super.onCreateGuarded2(savedInstanceState);
    Context context = getLayoutInflater().getContext();
    negativeColor = BaseUIUtil.getThemeColor(context, R.attr.negative);
    positiveColor = BaseUIUtil.getThemeColor(context, R.attr.positive);
    secondaryColor = BaseUIUtil.getThemeColor(context, R.attr.secondary_text);
  }

  public void setCheckWithImage(DepositCheck check, atws.activity.lorvavia.directdebit.ImageFragment.CachedImage checkImage) {
    // A null cached image yields a null bitmap, which hides the image view.
    setCheck(check, checkImage != null ? checkImage.toBitmap() : null);
  }

  public final void updateImage() {
    if (checkBitmap != null) {
      checkImageView.setImageBitmap(checkBitmap);
      checkImageView.setVisibility(View.VISIBLE);
    } else {
      checkImageView.setImageBitmap(null);
      checkImageView.setVisibility(View.GONE);
    }
  }

  public final void bindCheck(DepositCheck check) {
    progressBar.setVisibility(check.isUpdating() ? View.VISIBLE : View.GONE);
    accountView.setText(check.getAccount().getDisplayName());
    amountView.setText(check.getAmountText(positiveColor, secondaryColor));
    dateView.setText(check.getDate());
    statusView.setText(check.getStatusText(negativeColor, secondaryColor));

    CharSequence errorMessage = check.getStatusMessage();
    // With no status message the row is hidden entirely instead of being left blank.
    if (errorMessage == null) {
      statusMessageView.setVisibility(View.GONE);
    } else {
      statusMessageView.setVisibility(View.VISIBLE);
      statusMessageView.setText(errorMessage);
    }

    requestIdView.setText(Long.toString(check.getRequestId()));
    routingNumberView.setText(check.getRoutingNumber());
    accountNumberView.setText(check.getAccountNumber());
    updateImage();
  }

  @Override
  public void onReleaseResources() {
    super.onReleaseResources();
    // Only the bitmap is dropped. The check stays, so a later onViewReady can still bind it, but
    // without the image.
    checkBitmap = null;
  }

  public void setCheck(DepositCheck check, Bitmap checkBitmap) {
    this.check = check;
    this.checkBitmap = checkBitmap;

    // progressBar marks whether views are bound. After clearRootView it is null, so the check is
    // only stored and gets bound on the next onViewReady.
    if (progressBar != null) {
      bindCheck(this.check);
    }
  }

  /**
   * These id getters are public and not final, so a subclass can override them to point at other
   * view ids in its own layout.
   */
  public int getCheckImageViewId() {
    return R.id.checkImageView;
  }

  public int getProgressBarId() {
    return R.id.updatingProgressBar;
  }

  public int getContentStubId() {
    return R.id.contentViewStub;
  }

  @Override
  public void clearRootView() {
    super.clearRootView();
    progressBar = null;
    checkImageView = null;
    accountView = null;
    amountView = null;
    dateView = null;
    statusView = null;
    statusMessageView = null;
    requestIdView = null;
    routingNumberView = null;
    accountNumberView = null;
  }

  @Override
  public void onViewReady(View parent, Bundle savedInstanceState) throws JSONException {
    super.onViewReady(parent, savedInstanceState);

    checkImageView = parent.findViewById(getCheckImageViewId());
    progressBar = parent.findViewById(getProgressBarId());

    ViewStub contentStub = parent.findViewById(getContentStubId());
    // The stub's layout is chosen in code before inflating. inflate replaces the stub in its
    // parent, so this can run only once per view hierarchy.
    contentStub.setLayoutResource(R.layout.lorvavia_check_details_content);
    View content = contentStub.inflate();
    accountView = content.findViewById(R.id.accountValue);
    amountView = content.findViewById(R.id.amountValue);
    dateView = content.findViewById(R.id.dateValue);
    statusView = content.findViewById(R.id.statusValue);
    statusMessageView = content.findViewById(R.id.statusMessageValue);
    requestIdView = content.findViewById(R.id.requestIdValue);
    routingNumberView = content.findViewById(R.id.checkRoutingNumberValue);
    accountNumberView = content.findViewById(R.id.checkAccountNumberValue);

    if (check != null) {
      bindCheck(check);
    }
  }

  @Override
  public String getSubscriptionName() {
    return "LorvaViaCheckDetailsFragment";
  }
}
