/*
 * Fills a two-sided impact preview block from an ImpactPreviewResponse. One side reads the impact
 * effects and flags, the other reads the plain effects and flags. Each side gets an icon and a
 * label for its effect, and a value, an arrow and a note for its flag. bind runs both sides and
 * shows the header row, plus any extra rows passed in, only when at least one cell has content.
 * The full or compact layout is chosen once, at construction, from the app type.
 */
package atws.shared.activity.orders;

import app.resources.ViewIds;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.sydalio.ColumnIconRegistry;
import atws.shared.util.BaseUIUtil;

import control.AppType;

import java.util.List;

import order.state.OrderPreviewSession.ImpactEffect;
import order.state.OrderPreviewSession.ImpactFlag;
import order.state.OrderPreviewSession.ImpactPreviewResponse;

/**
 * Renderer class for Impact Preview data.
 *
 * @see ImpactPreviewResponse
 */
public class OrderPreviewDetails {

  /** Icon for {@link #bidLabel}. */
  private final ImageView bidIcon;
  /** Label of the effect. */
  private final TextView bidLabel;
  /** Icon shown with {@link #bidValue}. */
  private final ImageView bidArrow;
  /** Key of the flag. */
  private final TextView bidValue;
  /** Text of the flag. */
  private final TextView bidNote;

  /**
   * Ask-side views, matching the bid-side fields above.
   */
  private final ImageView askIcon;
  private final TextView askLabel;
  private final ImageView askArrow;
  private final TextView askValue;
  private final TextView askNote;

  /**
   * Rows outside the block whose visibility is copied from the header row on each bind.
   */
  private final View[] extraRows;
  private final View headerRow;

  public OrderPreviewDetails(View view, View... extraRows) {
    headerRow = view.findViewById(ViewIds.impactHeaderRow);
    bidIcon = (ImageView) view.findViewById(ViewIds.impactBidIcon);
    bidLabel = (TextView) view.findViewById(ViewIds.impactBidLabel);
    bidArrow = (ImageView) view.findViewById(ViewIds.impactBidArrow);
    bidValue = (TextView) view.findViewById(ViewIds.impactBidValue);
    bidNote = (TextView) view.findViewById(ViewIds.impactBidNote);

    askIcon = (ImageView) view.findViewById(ViewIds.impactAskIcon);
    askLabel = (TextView) view.findViewById(ViewIds.impactAskLabel);
    askArrow = (ImageView) view.findViewById(ViewIds.impactAskArrow);
    askValue = (TextView) view.findViewById(ViewIds.impactAskValue);
    askNote = (TextView) view.findViewById(ViewIds.impactAskNote);

    this.extraRows = extraRows;

    final View full = view.findViewById(ViewIds.impactFullLayout);
    // Exactly one of the two layouts stays visible: compact for the impact app type, full
    // otherwise.
    BaseUIUtil.setVisibleOrGone(full, !AppType.impact());
    final View compact = view.findViewById(ViewIds.impactCompactLayout);
    BaseUIUtil.setVisibleOrGone(compact, AppType.impact());
  }

  private boolean bindSide(List<ImpactEffect> colLabel, List<ImpactFlag> colValue, ImageView icon, TextView label,
                           TextView value, ImageView arrow, TextView note) {
    final ImpactEffect impactEffect;
    // A list of one element gives that element and a list of two gives the second. Null, empty or
    // longer lists give no effect, so those cells hide. For example, a list [A, B] shows B.
    if (colLabel != null) {
      if (colLabel.size() == 1) {
        impactEffect = colLabel.get(0);
      } else if (colLabel.size() == 2) {
        impactEffect = colLabel.get(1);
      } else {
        impactEffect = null;
      }
    } else {
      impactEffect = null;
    }

    final ImpactFlag impactFlag;
    if (colValue != null) {
      if (colValue.size() == 1) {
        impactFlag = colValue.get(0);
      } else if (colValue.size() == 2) {
        impactFlag = colValue.get(1);
      } else {
        impactFlag = null;
      }
    } else {
      impactFlag = null;
    }

    boolean emptyCol1 = ImpactEffect.isEmptyEffect(impactEffect);
    boolean emptyCol2 = ImpactFlag.isEmptyFlag(impactFlag);

    // An empty effect hides the icon and label and clears the label, so text from an earlier bind
    // is not left behind.
    BaseUIUtil.setVisibleOrGone(icon, !emptyCol1);
    BaseUIUtil.setVisibleOrGone(label, !emptyCol1);
    if (!emptyCol1) {
      icon.setImageDrawable(ColumnIconRegistry.getDrawable(icon.getContext(), impactEffect.getKey()));
      label.setText(Html.fromHtml(impactEffect.getValue()).toString());
    } else {
      label.setText(null);
    }

    BaseUIUtil.setVisibleOrGone(value, !emptyCol2);
    BaseUIUtil.setVisibleOrGone(arrow, !emptyCol2);
    BaseUIUtil.setVisibleOrGone(note, !emptyCol2);
    if (!emptyCol2) {
      value.setText(impactFlag.getKey());
      // The flag text is shown as HTML spans, while the effect label above is flattened to plain
      // text.
      note.setText(Html.fromHtml(impactFlag.getValue()));
    } else {
      value.setText("");
      note.setText(null);
    }

    // True if either column of this side has content.
    return !emptyCol1 || !emptyCol2;
  }

  /**
   * Fills in the cells of the pre-determined column layout with the collections attached to the fetched response.
   *
   * @param rec response from Tws
   */
  public void bind(ImpactPreviewResponse rec) {
    boolean showValues = false;
    // A null or failed response binds nothing, so showValues stays false and the header and extra
    // rows are hidden.
    if (rec != null && rec.isSuccess()) {
      // The non-short-circuit |= makes the ask side bind even after the bid side reports content.
      showValues |= bindBid(rec);
      showValues |= bindAsk(rec);
    }

    // The extra rows follow the visibility of the header row
    headerRow.setVisibility(showValues ? View.VISIBLE : View.GONE);

    for (View row : extraRows) {
      row.setVisibility(headerRow.getVisibility());
    }
  }

  private boolean bindAsk(ImpactPreviewResponse rec) {
    return bindSide(rec.getEffects(), rec.getFlags(),
        askIcon, askLabel, askValue, askArrow, askNote);
  }

  private boolean bindBid(ImpactPreviewResponse rec) {
    return bindSide(rec.getImpactEffects(), rec.getImpactFlags(),
        bidIcon, bidLabel, bidValue, bidArrow, bidNote);
  }
}
