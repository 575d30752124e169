package atws.shared.activity.orders;

import resources.StringResources;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import app.resources.StringIds;
import app.resources.ViewIds;

import atws.shared.ui.CollapsibleHeader;
import atws.shared.util.Notifier;

import control.Control;

import order.state.CashAccountData;
import order.state.OrderPreviewSession.ImpactPreviewResponse;
import order.state.OrderPreviewState;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

/**
 * Expandable header for viewing order impact preview details.
 * <p>
 * Manages the preview sub-panel, {@link OrderPreviewWrapper}, its loading animation and the background
 * of the surrounding view.
 */
public class OrderPreviewExpandHeader extends CollapsibleHeader implements Notifier {

  /**
   * Owner of the order entry screen. A response that arrives after collapse clears its selection,
   * and a preview that has cash account data or a message triggers its validation.
   */
  private final OrderEntryView host;
  /** Responsible for building and binding the values to the expandable sub-panel OrderPreview. */
  private final OrderPreviewWrapper previewPanel;

  private final TextView spinnerView;
  private final TextView spinnerText;
  private final View contentView;
  private final View detailsView;
  private final TextView statusText;
  private final View headerView;
  /** View outside of the header whose background follows the expanded state. */
  private final View backgroundView;
  private final Drawable expandedBackground;
  private final Drawable collapsedBackground;
  private AlphaAnimation fadeAnimation;
  /**
   * Cycles 1, 2, 3, 1, ... through animateDots.
   */
  private int dotCount;
  /**
   * True when the last preview state asks for an order selection.
   */
  private boolean previewPending = false;

  /**
   * The panel starts collapsed, with details hidden and cleared.
   */
  public OrderPreviewExpandHeader(OrderEntryView view) {
    super(view.findViewById(ViewIds.previewExpandHeader), ViewIds.previewHeaderLabel, ViewIds.previewContent, StringResources.getString(StringIds.orderPreviewTitle), false);
    host = view;

    View previewView = getContentView();
    previewPanel = new OrderPreviewWrapper(previewView, view.getRecord(), host);

    spinnerView = previewView.findViewById(ViewIds.previewSpinner);
    spinnerText = previewView.findViewById(ViewIds.previewSpinnerDots);
    contentView = previewView.findViewById(ViewIds.previewProgress);
    detailsView = previewView.findViewById(ViewIds.previewDetails);
    detailsView.setVisibility(View.GONE);
    // This runs before statusText, headerView and the backgrounds are assigned, so the clearing
    // path through updatePreview(null, ...) must not touch them.
    clearDetails();

    statusText = (TextView) previewView.findViewById(ViewIds.previewStatus);

    headerView = previewView.findViewById(ViewIds.previewHeaderBackground);
    backgroundView = view.findViewById(ViewIds.orderDetailsBackground);
    Drawable sourceBackground = headerView.getBackground();
    Drawable tempExpanded = null;
    try {
      // Only a plain color background is copied. For any other drawable, expandedBackground stays
      // null and the outer view loses its background while expanded.
      tempExpanded = new ColorDrawable(((ColorDrawable) sourceBackground).getColor());
    } catch (ClassCastException e) {
      // Backgrounds other than plain colors are not copied
    }
    expandedBackground = tempExpanded;
    // The background captured here is the one restored on every collapse.
    collapsedBackground = (backgroundView != null) ? backgroundView.getBackground() : null;

    previewView.setVisibility(View.GONE);
  }

  /**
   * Stops the animation and cleans up the preview sub-panel.
   */
  @Override
  public void notifyChanged() {
    stopAnimation();
    previewPanel.destroy();
  }

  /**
   * Sets the expanded state to the specified value.
   * In addition to the workload handled by the superclass method, this method starts
   * the loading animation, or clears the fields.
   */
  @Override
  public void setExpanded(boolean expand) {
    if (Control.isDebugEnabled()) {
      CommonUtils2.logWithFlag(String.format("OrderPreviewExpandHeader %s Preview sub-panel.", (expand ? "expanding" : "collapsing")), true);
    }

    // The superclass runs first so that isExpanded() already holds the new state when the
    // animation listener and updatePreview check it.
    super.setExpanded(expand);

    if (expand) {
      startExpandAnimation();
      setBusy(true);
      host.notifyChanged();
    } else {
      setBusy(false);
      stopAnimation();
      // Collapsing drops the host selection and the previous preview details.
      host.clearSelection();
      clearDetails();
      detailsView.setVisibility(View.GONE);
    }
    if (backgroundView != null) {
      backgroundView.setBackground(expand ? expandedBackground : collapsedBackground);
    }
    getContentView().setVisibility(expand ? View.VISIBLE : View.GONE);
  }

  /**
   * Shows one to three dots, one more on each call, and restarts the animation.
   */
  private void animateDots() {
    if (++dotCount > 3) {
      dotCount = 1;
    }
    String dotString = "";
    for (int i = 0; i < dotCount; ++i) {
      dotString += ".";
    }
    spinnerText.setText(dotString);
    // Each 200 ms run ends in onAnimationEnd, which calls this method again while expanded, so the
    // dots keep cycling.
    spinnerView.startAnimation(fadeAnimation);
  }

  /**
   * Sets the color of the status text.
   * @param main main text color
   */
  public void setStatusColor(int main) {
    statusText.setTextColor(main);
  }

  /**
   * Clears the preview details.
   */
  public void clearDetails() {
    updatePreview(null, null, null);
  }

  /**
   * Get the child sub-panel for displaying/building impact preview data.
   */
  public OrderPreviewWrapper getPreviewPanel() {
    return previewPanel;
  }

  /**
   * Whether the last preview state asks for an order selection.
   */
  public boolean isPending() {
    return previewPending;
  }

  /**
   * Shows the progress view sized like the header and starts the dot animation.
   */
  private void startExpandAnimation() {
    // Match the header height once it has been laid out
    if (contentView.getVisibility() != View.VISIBLE) {
      // Only on the first show. Posting waits for layout, so getHeight() is not read as 0.
      headerView.post(new Runnable() {
        @Override
        public void run() {
          contentView.getLayoutParams().height = headerView.getHeight();
        }
      });
    }
    contentView.setVisibility(View.VISIBLE);
    // An alpha of 1 to 1 leaves the view unchanged. The animation serves only as a 200 ms timer
    // for the dots.
    fadeAnimation = new AlphaAnimation(1, 1);
    fadeAnimation.setDuration(200);
    fadeAnimation.setAnimationListener(animationListener);
    animateDots();
  }

  /**
   * Safely attempts to stop the animation from refreshing and hides the progress view.
   */
  private void stopAnimation() {
    // Null means nothing is running, so repeated calls from collapse and updatePreview return
    // here.
    if (fadeAnimation == null) {
      return;
    }
    // The listener is detached before cancel(), because cancel() ends the animation and
    // onAnimationEnd would otherwise restart the dots.
    fadeAnimation.setAnimationListener(null);
    contentView.setVisibility(View.GONE);
    fadeAnimation.cancel();
    spinnerView.clearAnimation();
    fadeAnimation = null;

    setBusy(false);
  }

  /**
   * Continues the dot animation while expanded, stops it otherwise.
   */
  private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationEnd(Animation animation) {
      if (isExpanded()) {
        animateDots();
      } else {
        stopAnimation();
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
  };

  /**
   * Binds the given preview state to the sub-panel and updates the host.
   *
   * @param preview
   *          preview state, or null to clear
   * @param newPower
   *          buying power to display
   * @param rulesResponse
   *          order rules of the current order
   */
  public void updatePreview(OrderPreviewState preview, BuyingPowerDisplay newPower,
                            OrderRulesResponse rulesResponse) {
    setBusy(false);
    stopAnimation();

    ImpactPreviewResponse rec = preview != null ? preview.resolveOrder() : null;
    previewPending = preview != null && preview.needsOrderSelection();
    // A response that arrives after the user collapsed the panel is dropped.
    if (rec != null && !isExpanded()) {
      if (Control.isDebugEnabled()) {
        CommonUtils2.logWithFlag(
            String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", rec), true);
      }
      host.clearSelection();
      return;
    }
    if (Control.isDebugEnabled()) {
      CommonUtils2.logWithFlag("OrderPreviewExpandHeader received response " + rec, true);
    }

    if (preview != null && preview.hasErrors()) {
      // Collapsing clears the details through a nested updatePreview(null, ...). The binding below
      // then still fills the sub-panel with this preview.
      setExpanded(false);
      previewPending = preview.needsOrderSelection();
    }

    if (rec != null) {
      host.reset();
    }

    CashAccountData acctData = rec != null ? rec.getCashAccountData() : null;
    boolean existCashAcct = acctData != null;
    previewPanel.updateOrderPreviewData(preview, newPower, rulesResponse);
    // Validation runs only when the response carries cash account data or a message.
    if (!existCashAcct && !ImpactPreviewResponse.hasMessage(rec)) {
      return;
    }

    // Posted so that validation runs after the current bind has finished.
    getContentView().post(new Runnable() {
      @Override
      public void run() {
        host.validate();
      }
    });
  }
}
