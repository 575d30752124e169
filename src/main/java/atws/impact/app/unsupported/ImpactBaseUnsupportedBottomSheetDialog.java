package atws.impact.app.unsupported;

import app.logging.StringUtils;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.app.BaseClient;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * Base class for impact unsupported products bottom sheet dialogs.
 */
public abstract class ImpactBaseUnsupportedBottomSheetDialog extends TwsBottomSheetDialogFragment {

  /**
   * Resources Id for layout - override.
   *
   * @return the resources Id for layout
   */
  public abstract int getLayoutId();

  /**
   * Resources Id for title text.
   *
   * @return the resources Id
   */
  public int getTitleId() {
    return R.id.title;
  }

  /**
   * Resources Id for sub title text - override.
   *
   * @return the resources Id
   */
  public int getSubTitleId() {
    return R.id.subTitle;
  }

  /**
   * Resources Id for message text.
   *
   * @return the resources Id
   */
  public int getMessageTextId() {
    return R.id.messageText;
  }

  /**
   * The title text.
   *
   * @return the title text
   */
  public abstract String getTitleText();

  /**
   * The sub title text - override.
   *
   * @return the sub title text
   */
  public abstract String getSubTitle();

  /**
   * The message text - override.
   *
   * @return the message text
   */
  public abstract String getMessageText();

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with attachToRoot false, so the caller attaches the returned view. Subclasses that
    // override this read their arguments first and then call it.
    return inflater.inflate(getLayoutId(), container, false);
  }

  /**
   * Label for the "Open Parent Product" button
   */
  public static String getOpenParentProductLabel() {
    return StringResources.formatString(R.string.IMPACT_OPEN_PARENT_PRODUCT, "");
  }

  /**
   * Visibility of the "Open `ATWS` or Google Play" button.
   *
   * @return true if the "Open `ATWS` or Google Play" button should be visible.
   */
  public static boolean shouldShowOpenAtwsButton() {
    return StringUtils.isNotEmpty("");
  }

  /**
   * Use for the "Open `ATWS` or Google Play" button.
   *
   * @param activity the activity.
   */
  public static void openAtwsOrGooglePlay(Activity activity) {
    // With no activity (for example, once the fragment is detached), the call only logs and
    // launches nothing.
    if (activity != null) {
      Intent intent = activity.getPackageManager().getLaunchIntentForPackage("");
      // A null launch intent means the package is not installed or has no launcher entry. In that
      // case the store page opens in a browser instead.
      if (intent != null) {
        activity.startActivity(intent);
      } else {
        String url = BaseUIUtil.getStoreUrl("");
        BaseClient.getInstance().launchBrowserUrl(url, false);
      }
    } else {
      CommonUtils2.logError("ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay activity is null");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Each text view is optional in the layout. A missing id or an empty text leaves the layout's
    // own text unchanged. The subclass getters are called here, so any state they read must be set
    // before onViewCreated.
    TextView title = view.findViewById(getTitleId());
    if (title != null) {
      String titleText = getTitleText();
      if (StringUtils.isNotEmpty(titleText)) {
        title.setText(titleText);
      }
    }

    TextView subTitle = view.findViewById(getSubTitleId());
    if (subTitle != null) {
      String subTitleText = getSubTitle();
      if (StringUtils.isNotEmpty(subTitleText)) {
        subTitle.setText(subTitleText);
      }
    }

    TextView message = view.findViewById(getMessageTextId());
    if (message != null) {
      String messageText = getMessageText();
      if (StringUtils.isNotEmpty(messageText)) {
        message.setText(messageText);
      }
    }
  }
}
