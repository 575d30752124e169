/*
 * View holder for a section row in the partitioned portfolio list. It binds account data, a marker
 * tinted with the section's level colour, the header text, the chevron and a details panel shown
 * only when the section is expanded. The nested DetailsViewHolder finds the metric views once and
 * fills them, adding compliance warnings where annotation data exists. For animation,
 * prepareAnimation starts a height animation on the details view and onAnimationProgress toggles
 * the target's visibility. The static PartitionedRowsAnimation.cachedInterval is shared with
 * SubsectionViewHolder, and whichever holder binds first while it is null sets it.
 */
package cymerex;

import account.AccountAnnotateData;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;
import atws.app.R;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.ui.ComplianceAnnotationUtil;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;
import control.AllowedFeatures;
import app.partition.portfolio.PartitionRowFields;
import app.partition.portfolio.CymeRexRow;
import app.partition.portfolio.PartitionedRowsAnimation;
import resources.StringResources;
import app.logging.StringUtils;

public class SectionViewHolder extends AccountRelatedData {

  public SectionViewHolder(View view) {
    super(view);
    sectionRow = view.findViewById(R.id.pp_section_row_fixed);
    coloredImage = (ImageView) view.findViewById(R.id.colored_image);
    chevron = (ChevronView) view.findViewById(R.id.chevron);
  }

  @Override
  public View getAnimatedView(View baseView, int toStateResourceId) {
    return sectionRow;
  }

  @Override
  public void onAnimationProgress(RowAnimator.Target ltarget, PartitionedRowsAnimation animation, float ratio) {
    // At a ratio of exactly 0 the target is set to GONE, and any other ratio makes it VISIBLE.
    // setVisibility is called only when the value actually changes.
    boolean visible = ratio == 0.0f;
    int visibility = visible ? View.GONE : View.VISIBLE;
    if (visibility != ltarget.getVisibility())
      ltarget.setVisibility(visibility);
  }

  @Override
  public void prepareAnimation(RowAnimator.Target ltarget, PartitionedRowsAnimation animation, CymeRexRow row) {
    View detailsBody = getDetailsView();
    ViewGroup.LayoutParams params = detailsBody.getLayoutParams();
    // The animation starts from the details view's current layout height.
    ltarget.startHeightAnimation(detailsBody, params, params.height);
  }

  @Override
  public String toString() {
    return "SectionViewHolder";
  }

  @Override
  public View bindView(CymeRexRow row, CymeRexRowType rowType) {
    CymeRexRow.SectionRow sectionRow = row.getSection();

    bindAccountData(sectionRow);

    // The level is used as a colour int. The background uses the same colour with alpha 25 out of
    // 255, about 10% opacity.
    coloredImage.setImageTintList(ColorStateList.valueOf(sectionRow.getLevel()));
    coloredImage.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(sectionRow.getLevel(), 25)));

    // The account text view is looked up on the first bind and then reused.
    if (accountView == null)
      accountView = (AdjustableTextView) rootView.findViewById(R.id.acct);

    // The header goes through StringUtils.notNull before it is shown and before privacy mode is
    // updated from it.
    String accountName = StringUtils.notNull(sectionRow.getHeader());

    accountView.setText(accountName);
    PrivacyModeTextView.updateFromAccountId(accountView, accountName);

    View detailsBody = getDetailsView();

    // the animation interval is derived once from the collapsed row height
    if (PartitionedRowsAnimation.cachedInterval == null) {
      // The details are hidden before measuring so that the height is the collapsed row's height.
      // measure(0, 0) measures with UNSPECIFIED specs. For example, a height of 101 gives 101*3/5
      // = 303/5 = 60 with integer division. The details visibility is set again further down from
      // the expanded state.
      detailsBody.setVisibility(View.GONE);
      rootView.measure(0, 0);
      PartitionedRowsAnimation.cachedInterval = rootView.getMeasuredHeight() * 3 / 5;
    }

    // One DetailsViewHolder is created per section holder and reused, so its view lookups happen
    // only once.
    if (detailsHolder == null)
      detailsHolder = new DetailsViewHolder(rootView);

    detailsHolder.bindDetails(sectionRow);

    boolean expanded = sectionRow.isExpanded();

    UiUtil.setVisibleOrGone(detailsBody, expanded);
    chevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);

    PartitionedRowsAnimation animation = row.getAnimation();
    // With no running animation, any fixed height left on the details view is replaced by
    // WRAP_CONTENT.
    if (animation == null)
      detailsBody.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

    // The details view is returned only while the row has an animation; otherwise the result is
    // null.
    return animation == null ? null : detailsBody;
  }

  public final View getDetailsView() {
    // The details view is looked up lazily, because bindView and prepareAnimation can each be the
    // first to need it.
    if (detailsView == null)
      detailsView = rootView.findViewById(R.id.details);
    return detailsView;
  }

  public View detailsView;
  public AdjustableTextView accountView;
  public final View sectionRow;
  public final ImageView coloredImage;
  public final ChevronView chevron;
  public DetailsViewHolder detailsHolder;

  public static class DetailsViewHolder {

    public DetailsViewHolder(View view) {

      // Net liquidity, maintenance, unrealized, excess liquidity, SMA and realized views are
      // searched inside detailsBody. The excess-liquidity warning, the greeks, their containers
      // and the funds-on-hold views are searched from the whole row view.
      detailsBody = view.findViewById(R.id.details_body);

      netLiqValue = (TextView) detailsBody.findViewById(R.id.netLiqValue);
      netLiqWarning = (ImageView) detailsBody.findViewById(R.id.netLiqWarning);

      mntMngValue = (TextView) detailsBody.findViewById(R.id.mntMngValue);
      unrlzdValue = (TextView) detailsBody.findViewById(R.id.unrlzdValue);

      exLiqValue = (TextView) detailsBody.findViewById(R.id.exLiqValue);
      exLiqWarning = (ImageView) view.findViewById(R.id.exLiqWarning);

      smaValue = (TextView) detailsBody.findViewById(R.id.SMAValue);
      rlzdValue = (TextView) detailsBody.findViewById(R.id.rlzdValue);

      deltaValue = (TextView) view.findViewById(R.id.deltaValue);
      vegaValue = (TextView) view.findViewById(R.id.vegaValue);
      thetaValue = (TextView) view.findViewById(R.id.thetaValue);

      deltaContainer = view.findViewById(R.id.delta_container);
      thetaContainer = view.findViewById(R.id.theta_container);
      vegaContainer = view.findViewById(R.id.vega_container);

      fundsOnHoldContainer = view.findViewById(R.id.funds_on_hold_container);
      fundsOnHoldValue = (TextView) view.findViewById(R.id.funds_on_hold_value);
      fundsOnHoldWarning = (ImageView) view.findViewById(R.id.funds_on_hold_warning);
    }

    public final TextView netLiqValue;

    public final TextView mntMngValue;
    public final TextView unrlzdValue;

    public final TextView exLiqValue;
    public final ImageView exLiqWarning;

    public final TextView smaValue;
    public final TextView rlzdValue;

    public final TextView deltaValue;
    public final TextView vegaValue;
    public final TextView thetaValue;

    public final View deltaContainer;
    public final View thetaContainer;
    public final View vegaContainer;

    public final View fundsOnHoldContainer;
    public final TextView fundsOnHoldValue;
    public final ImageView fundsOnHoldWarning;

    public final ImageView netLiqWarning;
    public final View detailsBody;

    // shows the value and, when annotation data is available, the compliance warning icon
    public static void bindValue(TextView valueView, ImageView warningView, PartitionRowFields.FieldAccessor accessor, AccountAnnotateData annotateData,
        String title) {
      // A null value is shown through StringUtils.notNull. When the accessor has a colour, the
      // text colour is the sign colour of the value, for example a negative colour for "-12.5".
      String value = StringUtils.notNull(accessor.getValue());

      valueView.setText(value);
      if (accessor.hasColor())
        valueView.setTextColor(BaseUIUtil.getSignColor(value, valueView.getContext()));

      // The warning is attached to the value view's parent, which must be a View for this cast to
      // work.
      View root = (View) valueView.getParent();

      if (annotateData != null && StringUtils.hasValue(value))
        ComplianceAnnotationUtil.attachWarning(annotateData, root, warningView, "Portfolio", title);
      else if (warningView != null && root != null) {
        ComplianceAnnotationUtil.resetWarning(root, warningView);
        annotateData = AccountAnnotateData.current();
        if (annotateData != null)
          ComplianceAnnotationUtil.attachWarning(annotateData, root, warningView, "Portfolio", title);
      }
    }

    public static void bindSimpleValue(TextView valueView, PartitionRowFields.FieldAccessor accessor) {
      bindValue(valueView, null, accessor, null, null);
    }

    public void bindDetails(CymeRexRow.SectionRow sectionRow) {

      // A collapsed section binds nothing, so its views keep whatever values they last held.
      if (sectionRow.isExpanded()) {
        PartitionRowFields fields = sectionRow.getFields();

        bindValue(netLiqValue, netLiqWarning, fields.getDescriptionField(), fields.getNetLiquidity(),
            StringResources.getString(R.string.NET_LIQUIDITY_FAQ_TITLE));
        bindSimpleValue(mntMngValue, fields.getCurrencyField());
        bindSimpleValue(unrlzdValue, fields.getSummaryField());
        bindValue(exLiqValue, exLiqWarning, fields.getTotalValueField(), fields.getEarnings(),
            StringResources.getString(R.string.EXCESS_LIQUIDITY_FAQ_TITLE));
        bindSimpleValue(smaValue, fields.getUnrealizedField());
        bindSimpleValue(rlzdValue, fields.getRealizedField());

        // Delta, vega and theta are read from the symbol, type and account accessors respectively.
        PartitionRowFields.FieldAccessor delta = fields.getSymbolField();
        PartitionRowFields.FieldAccessor vega = fields.getTypeField();
        PartitionRowFields.FieldAccessor theta = fields.getAccountField();

        bindSimpleValue(deltaValue, delta);
        bindSimpleValue(thetaValue, theta);
        bindSimpleValue(vegaValue, vega);

        // Empty greeks are made invisible and still take up their space, whereas funds on hold
        // below is removed from the layout when empty.
        UiUtil.setVisibleOrInvisible(deltaContainer, StringUtils.isNotEmpty(delta.getValue()));
        UiUtil.setVisibleOrInvisible(thetaContainer, StringUtils.isNotEmpty(theta.getValue()));
        UiUtil.setVisibleOrInvisible(vegaContainer, StringUtils.isNotEmpty(vega.getValue()));

        // Without the funds-on-hold feature the container is always GONE and its value is never
        // bound.
        if (AllowedFeatures.fundsOnHold.isAllowed(true)) {
          bindValue(fundsOnHoldValue, fundsOnHoldWarning, fields.getMarketValueField(),
              fields.getFohAccount(),
              StringResources.getString(R.string.FUNDS_ON_HOLD_FAQ_TITLE));
          UiUtil.setVisibleOrGone(fundsOnHoldContainer, StringUtils.isNotEmpty(fields.getMarketValueField().getValue()));
        } else
          fundsOnHoldContainer.setVisibility(View.GONE);
      }
    }
  }
}
