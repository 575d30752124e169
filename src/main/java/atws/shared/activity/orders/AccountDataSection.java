/*
 * Drives the account area of an order form: it finds its views once in the constructor, then
 * refreshes them from three inputs. setAccount shows the account name, and updateFromRecord shows
 * the buying-power label and value. updateOrder shows the position's account text, side,
 * disclosure icon and switch link; refresh reruns it with the last order data. The link appears
 * only when OrderUtils reports a side mismatch against the form state, and tapping it clears the
 * form fields. The info button opens a currency-conversion disclosure popup whose link opens the
 * matching FAQ.
 */
package atws.shared.activity.orders;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.shared.control.AEventSide;
import atws.shared.ui.ComplianceAnnotationUtil;
import atws.shared.ui.ExpandedTouchDelegate;
import atws.shared.ui.component.LinkClickHandler;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import account.Account;
import account.AccountAnnotateData;

import app.logging.StringUtils;

import control.AllowedFeatures;
import control.Record;

import kotlin.Pair;

import localization.ResourceStrings;

import orders.PositionDataHolder;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import utils.CommonUtils2;
import utils.NumberTextUtils;

public class AccountDataSection {

  public final TextView accountView;
  /**
   * Last order data given to updateOrder, kept so refresh can redraw without new input; may be
   * null.
   */
  public PositionDataHolder orderData;

  public final TextView symbolText;
  public final TextView sideLabel;
  public final TextView firstLine;
  public final TextView secondLine;

  public final View linkButton;
  public final OrderActionCheck sectionData;
  public final OrderFormState listener;
  /**
   * Reused rectangle for the link button's enlarged tap area, rewritten on each mismatch update.
   */
  public final Rect touchArea = new Rect();
  public final ImageView disclosureIcon;
  public final Drawable disclosureDrawable;
  public final TextView noticeText;
  public final View infoButton;
  public final View root;
  public final View noticeContainer;
  public final ImageView noticeIcon;


  public AccountDataSection(View root, final OrderFormState state, OrderActionCheck sectionData) {
    this.root = root;

    accountView = root.findViewById(ViewIds.accountData);
    firstLine = root.findViewById(ViewIds.firstDataLine);
    secondLine = root.findViewById(ViewIds.secondDataLine);
    symbolText = root.findViewById(ViewIds.symbol);
    disclosureIcon = root.findViewById(ViewIds.infoPopup);
    Context context = root.getContext();
    disclosureDrawable = AppCompatResources.getDrawable(context, ResourceIds.disclosureIcon);
    // Auto-mirroring flips the icon in right-to-left layouts; a null drawable is tolerated and
    // simply leaves the icon blank.
    if (disclosureDrawable != null) {
      disclosureDrawable.setAutoMirrored(true);
    }
    noticeContainer = root.findViewById(ViewIds.noticeSection);
    noticeIcon = root.findViewById(ViewIds.accountNoticeIcon);
    noticeText = root.findViewById(ViewIds.accountNoticeText);
    sideLabel = root.findViewById(ViewIds.accountSide);
    infoButton = root.findViewById(ViewIds.compCheckInfoIcon);
    infoButton.setOnClickListener(this::onDisclosureClicked);
    linkButton = root.findViewById(ViewIds.btnAccountSwitch);

    listener = state;
    this.sectionData = sectionData;

    // Starts empty with the notice hidden until updateNotice supplies text.
    accountView.setText("");
    secondLine.setText("");
    symbolText.setText("");
    noticeText.setText("");
    noticeContainer.setVisibility(View.GONE);
  }

  public static void applyConvertedAmount(String amount, OrderEntryDataHolder dataHolder, View anchorView) {
    // The text is stripped to numeric characters, parsed, and the sign dropped, so text parsing to
    // -12.5 sets an amount of 12.5, while a result of 0 leaves the amount unchanged.
    double value = Math.abs(BaseUIUtil.parseDouble(NumberTextUtils.stripNonNumeric(amount)).doubleValue());
    if (value > 0.0) {
      dataHolder.setAmount(value);
    }
  }

  public static void showConversionDisclosure() {
    LinksUtils2.openFaqByTag("disclosure_auto_curr_conv", StringIds.currencyConversionTitle);
  }

  public final View.OnClickListener createAmountClickListener(String amount, OrderEntryDataHolder dataHolder) {
    return v -> applyConvertedAmount(amount, dataHolder, v);
  }


  public final void onDisclosureClicked(View btn) {
    // The popup body is HTML from the resource strings; its link handling below works only if the
    // popup's content view is a TextView.
    View contentView = BaseUIUtil.showPopupAtLocation(infoButton, BaseUIUtil.htmlToSpanned(ResourceStrings.getString(StringIds.currencyConversionDisclosure))).getContentView();
    if (contentView instanceof TextView) {
      TextView tv = (TextView) contentView;
      // A tap on a link in the popup first opens the currency-conversion FAQ.
      new LinkClickHandler(tv).setPreClickActionWithFlag(AccountDataSection::showConversionDisclosure, true);
    } else {
      CommonUtils2.logError("AccountDataSection->Cross-Currency disclosure: TextView is expected to open Link.");
    }
  }

  public final void onLinkClicked(View view) {
    listener.clearFields();
  }

  public void updateFromRecord(BuyingPowerDisplay bpDisplay, Record r) {
    // The pair's first element goes to the first line and its second element to the second; the
    // info button is shown only while buying power is available.
    Pair pair = bpDisplay.buildLabelValuePair(r);
    secondLine.setText((CharSequence) pair.getSecond());
    firstLine.setText((CharSequence) pair.getFirst());
    boolean enabled = BuyingPowerDisplay.isAvailable(bpDisplay);
    BaseUIUtil.setVisibleOrGone(infoButton, enabled);
  }

  public void updateNotice(String accountNotice, AccountAnnotateData annotateData) {
    if (StringUtils.isNotEmpty(accountNotice)) {
      // Even with notice text, the container is shown only if the account-notices feature is
      // allowed; the text and compliance annotation are bound either way.
      BaseUIUtil.setVisibleOrGone(noticeContainer, AllowedFeatures.ACCOUNT_NOTICES.isAllowed(true));
      noticeText.setText(accountNotice);
      ComplianceAnnotationUtil.bindWithResource(annotateData, noticeContainer, noticeIcon, "OrderEntry", StringIds.accountNotice);
    } else {
      noticeContainer.setVisibility(View.GONE);
    }
  }

  public void updateOrder(PositionDataHolder orderData, OrderEntryDataHolder dataHolder) {
    this.orderData = orderData;
    // A disabled section clears the side, shows a dash for the symbol, hides the icon and link,
    // drops the touch delegate and stops there.
    if (sectionData != null && !sectionData.isEnabled()) {
      BaseUIUtil.setVisibleOrGone(disclosureIcon, false);
      sideLabel.setText(null);
      symbolText.setText("\u2014");
      BaseUIUtil.setVisibleOrGone(linkButton, false);
      root.setTouchDelegate(null);
      return;
    }
    String orderAccount = orderData != null ? orderData.getAccount() : null;
    AEventSide side = null;
    // The account counts as real only when it is non-blank, not "0" and not the dash placeholder;
    // only then is the disclosure icon shown and the side read from the order data.
    if (StringUtils.isValid(orderAccount) && !StringUtils.isEqual("0", orderAccount) && !CommonUtils2.equalsIgnoreCase("\u2014", orderAccount)) {
      disclosureIcon.setImageDrawable(disclosureDrawable);
      BaseUIUtil.setVisibleOrGone(disclosureIcon, true);
      disclosureIcon.setOnClickListener(createAmountClickListener(orderAccount, dataHolder));
      side = orderData.getEventSide();
    } else {
      BaseUIUtil.setVisibleOrGone(disclosureIcon, false);
    }
    // Unlike the check above, "0" is still displayed as it is; only empty text becomes a dash.
    symbolText.setText(!StringUtils.isEmpty(orderAccount) ? orderAccount : "\u2014");
    BaseUIUtil.setVisibleOrGone(sideLabel, side != null);
    if (side != null) {
      sideLabel.setText(side.getDisplayName());
      sideLabel.setTextColor(side.color(sideLabel.getContext()));
    }
    boolean isMismatch = OrderUtils.isSideMismatchedWithPosition(orderAccount, listener);
    BaseUIUtil.setVisibleOrGone(linkButton, isMismatch);
    if (isMismatch) {
      linkButton.setOnClickListener(this::onLinkClicked);
      // The tap area runs from the parent's left edge to that edge plus the button's right, over
      // the full root height, so touches anywhere in that column reach the link.
      touchArea.set(((View)linkButton.getParent()).getLeft(), 0, ((View)linkButton.getParent()).getLeft() + linkButton.getRight(), root.getHeight());
      root.setTouchDelegate(new ExpandedTouchDelegate(touchArea, linkButton));
    } else {
      linkButton.setOnClickListener(null);
      root.setTouchDelegate(null);
    }
  }

  public void refresh(OrderEntryDataHolder dataHolder) {
    updateOrder(orderData, dataHolder);
  }

  public void setAccount(Account acct) {
    accountView.setText(acct == null || acct.equals(Account.EMPTY) ? "\u2014" : acct.getDisplayName());
  }

}
