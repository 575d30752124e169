/*
 * View holder for a subsection row. It binds account data, tints its marker with the parent
 * section's level colour and points the chevron END for restricted or read-only rows, and UP or
 * DOWN by expansion otherwise. Only the first row of an animated block starts the row animation,
 * and a forward animation sets the height back to WRAP_CONTENT at ratio 0. Like the section
 * holder, it fills the shared cachedInterval when that is still null.
 */
package cymerex;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.core.graphics.ColorUtils;
import atws.app.R;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import app.partition.portfolio.CymeRexRow;
import app.partition.portfolio.PartitionedRowsAnimation;

public class SubsectionViewHolder extends AccountRelatedData {

  public SubsectionViewHolder(View view) {
    super(view);
    subsectionRow = view.findViewById(R.id.pp_subsection_row_fixed);
    coloredImage = (ImageView) view.findViewById(R.id.colored_image);
    chevron = (ChevronView) view.findViewById(R.id.chevron);
  }

  @Override
  public View getAnimatedView(View baseView, int toStateResourceId) {
    return subsectionRow;
  }

  @Override
  public void onAnimationProgress(RowAnimator.Target ltarget, PartitionedRowsAnimation animation, float ratio) {
    // Reversed animations never reset the height here; only a forward animation at ratio 0 does.
    if (!animation.isReversed() && ratio == 0.0f)
      ltarget.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void prepareAnimation(RowAnimator.Target ltarget, PartitionedRowsAnimation animation, CymeRexRow row) {
    // only the first row of the animated block drives the animation
    if (animation.getFirstRow() == row) {
      ViewGroup.LayoutParams params = contentView.getLayoutParams();
      int height = params.height;
      ltarget.startRowAnimation(contentView, rowParent, params, height);
    }
  }

  @Override
  public View bindView(CymeRexRow row, CymeRexRowType rowType) {

    CymeRexRow.SubsectionRow subsectionRow = row.getSubsection();

    bindRow(subsectionRow);

    ChevronView chevronView = chevron;
    if (chevronView != null)
      chevronView.setDirection((subsectionRow.isRestricted() | subsectionRow.isReadOnly()) ? Chevron.Direction.END : subsectionRow.isExpanded() ? Chevron.Direction.UP : Chevron.Direction.DOWN);

    // Unlike the section holder, no details view is hidden first, so the whole root is measured; a
    // height of 50 gives 50*3/5 = 30.
    if (PartitionedRowsAnimation.cachedInterval == null) {
      rootView.measure(0, 0);
      PartitionedRowsAnimation.cachedInterval = rootView.getMeasuredHeight() * 3 / 5;
    }

    return rootView;
  }

  public boolean isExpandable() {
    // Because this returns true, bindRow always applies the tint.
    return true;
  }

  public void bindRow(CymeRexRow.SubsectionRow subsectionRow) {
    bindAccountData(subsectionRow);

    if (isExpandable()) {
      CymeRexRow.SectionRow sectionRow = subsectionRow.getParentSection();

      // The colour and the alpha of 25 match the parent section row, so a subsection's marker has
      // its section's colour.
      coloredImage.setImageTintList(ColorStateList.valueOf(sectionRow.getLevel()));
      coloredImage.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(sectionRow.getLevel(), 25)));
    }
  }

  public final View subsectionRow;
  public final ImageView coloredImage;
  public final ChevronView chevron;
}
