/*
 * Builds and fills the partition summary rows of an account view. updateRows reads the partitions
 * from a record's account data and makes sure the container holds a header row, a total row when
 * there are two or more partitions, and one row per partition; then it fills them. Each row is a
 * RowViews inflated from one layout and set up according to its mode. Rows are rebuilt only when
 * the expected child count changes, so updates with an unchanged partition count reuse the views.
 * Rows of stale records draw their value and secondary columns in italic.
 */
package app.partition.portfolio;

import app.format.ValueFormat;
import app.nav.AppFacade;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import portfolio.AccountRelatedDataListener;
import portfolio.AccountSummaryData;

public class PortfolioRowHolder
{
  /**
   * Holds RowViews in display order: index 0 is the header, 1 is the total row when present, then
   * the partitions. It is kept parallel to the container's children.
   */
  public ArrayList rows;
  /**
   * Looked up in view on the first rebuild; null until then.
   */
  public LinearLayout container;
  public View view;
  public LayoutInflater inflater;
  public int marginPx;

  public PortfolioRowHolder(LayoutInflater paramLayoutInflater, View paramView)
  {
    inflater = paramLayoutInflater;
    view = paramView;
    Context context = view.getContext();
    // The unit is sp, so the start margin scales with the font-size setting.
    // For example, 13sp at a scaled density of 2.0 gives 26 px.
    marginPx = ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13.0F, context.getResources().getDisplayMetrics()));

    rows = new ArrayList();
  }

  /**
   * A null record, or disabled account data, counts as zero partitions. Zero partitions means any
   * existing rows are removed.
   */
  public void updateRows(Record record) {
    AccountRelatedDataListener accountRelatedDataListener = null;
    List rowData = null;
    if ((record != null) && (Control.getInstance().getAuthStore().isAccountDataEnabled())) {
      accountRelatedDataListener = record.getAccountRelatedData();
    }
    if (accountRelatedDataListener != null) {
      rowData = accountRelatedDataListener.getPartitions();
    }

    // Example: three partitions give j = 3 and i = 5 (header, total and three rows). One partition
    // gives i = 2, because no total row is added.
    int j = rowData == null ? 0 : rowData.size();
    // header row, optional total row, then one row per entry
    int i = j == 0 ? 0 : j == 1 ? 2 : j + 2;
    // The rebuild runs only when the child count differs. With the same count the existing views
    // are kept and only their contents change.
    if ((container == null ? 0 : container.getChildCount()) != i)
    {
      if (container == null) {
        container = ((LinearLayout)view.findViewById(ViewIds.partitionRows));
      }

      if (container != null) {
        container.removeAllViews();
      }
      // Cleared together with the container, so rows stays index-aligned with its children.
      rows.clear();

      // Mode 0 makes the header, mode 1 the total row, and mode 2 a partition row.
      if (j > 0) {
        addRow(0);
        if (j > 1) {
          addRow(1);
        }
        for (int k = 0; k < j; k++) {
          addRow(2);
        }
      }
    }

    // j > 0 only when record is non-null, so record can be dereferenced here.
    if (j > 0) {
      updateHeader(record);
      if (j > 1) {
        updateFirstRow(accountRelatedDataListener, record.isStale());
      }
      updatePositionRows(rowData, record.isStale());
    }
  }

  /**
   * Inflates a row in the given mode and appends it to both the container and rows, keeping the
   * two in the same order.
   */
  public final void addRow(int mode)
  {
    RowViews views = new RowViews(mode);
    container.addView(views.getRowView());
    rows.add(views);
  }

  /**
   * Row 0 shows the account name formatted into the partition header string.
   */
  public final void updateHeader(Record record) {
    if (rows.size() > 0) {
      RowViews views = (RowViews)rows.get(0);
      String header = StringResources.formatString(StringIds.partitionHeader, new Object[] { record.getAccountName() });
      applyText(views.getPrimaryText(), header);
    }
  }

  /**
   * Partition k goes to row k + 2 when there is a total row, and to row k + 1 otherwise. For
   * example, three partitions fill rows 2, 3 and 4, and a single partition fills row 1. Indexes
   * past the last row are skipped. The flag passed in is the record's stale state.
   */
  public final void updatePositionRows(List<AccountSummaryData> rowData, boolean isSecure)
  {
    int size = rowData.size();
    int availableRows = rows.size();
    int startingIdx = size > 1 ? 2 : 1;

    for (int propIdx = 0; propIdx < size; propIdx++) {
      int rowDataIdx = propIdx + startingIdx;
      if (availableRows > rowDataIdx) {
        RowViews views = (RowViews)rows.get(rowDataIdx);
        AccountSummaryData data = rowData.get(propIdx);
        views.getDivider().setBackgroundColor(data.getColor());
        setRowBold(views, isSecure);
        applyText(views.getPrimaryText(), data.getName());
        setColoredText(views.getSecondaryView(), getDisplayValue(data), view.getContext());
        applyPlainText(views.getTertiaryView(), data.getDetailText());
        applyLabel(views.getValueView(), data.getValueText());
      }
    }
  }

  /**
   * Fills the total row at index 1 from the account total. It is skipped when the total is null or
   * fewer than two rows exist. The row's label was already set when it was created.
   */
  public final void updateFirstRow(AccountRelatedDataListener account, boolean isSecure) {
    AccountSummaryData rowData = account.getTotal();
    if ((rowData != null) && (rows.size() > 1)) {
      RowViews views = (RowViews)rows.get(1);
      setRowBold(views, isSecure);
      setColoredText(views.getSecondaryView(), getDisplayValue(rowData), view.getContext());
      applyPlainText(views.getTertiaryView(), rowData.getDetailText());
      applyLabel(views.getValueView(), rowData.getValueText());
    }
  }

  /**
   * Returns the short value when the preference flag is true, and the full value otherwise.
   */
  public final String getDisplayValue(AccountSummaryData account) {
    String displayValue = AppFacade.instance().getPreferences() ? account.getShortValue() : account.getFullValue();
    return displayValue;
  }
  /**
   * True only when secure mode is allowed and the flow router flag is also true.
   */
  public static boolean isSecureDisplay() {
    return (Control.getInstance().getAuthStore().isSecureModeAllowed()) && (AppFacade.instance().getFlowRouter());
  }

  /**
   * Applies the style to the value and secondary columns only; the label and note columns keep
   * theirs.
   */
  public static void setRowBold(RowViews rowView, boolean useTitleColumnOnly) {
    setBoldStyle(rowView.getValueView(), useTitleColumnOnly);
    setBoldStyle(rowView.getSecondaryView(), useTitleColumnOnly);
  }

  /**
   * Style 2 is Typeface.ITALIC and 0 is Typeface.NORMAL. With a null typeface, Android uses the
   * default family in that style.
   */
  public static void setBoldStyle(TextView field, boolean enabled) {
    field.setTypeface(null, enabled ? 2 : 0);
  }

  public static void setTextSummary(AdjustableTextView target, String text)
  {
    applyText(target, text);
  }
  public static void setTextValue(AdjustableTextView target, String text) {
    applyLabel(target, text);
  }
  public static void setTextDetail(AdjustableTextView target, String text) {
    applyTitle(target, text);
  }
  public static void setTextNote(AdjustableTextView target, String text) {
    applyPlainText(target, text);
  }

  /**
   * The text is normalized first, and the colour is picked from the normalized string, so the
   * shown text and its colour come from the same value.
   */
  public static void setColoredText(AdjustableTextView view, String text, Context context)
  {
    String output = ValueFormat.normalize(text);
    applyTitle(view, output);
    int color = BaseUIUtil.getColorByString(output, context);
    view.setTextColor(color);
  }

  public static void applyText(AdjustableTextView view, String text) {
    view.setText(text);
  }

  public static void applyLabel(AdjustableTextView view, String text)
  {
    view.setText(text);
  }

  public static void applyTitle(AdjustableTextView view, String text)
  {
    view.setText(text);
  }

  public static void applyPlainText(AdjustableTextView view, String text)
  {
    view.setText(text);
  }

  public static int getMargin(PortfolioRowHolder holder)
  {
    return holder.marginPx;
  }

  public static LayoutInflater getInflater(PortfolioRowHolder holder)
  {
    return holder.inflater;
  }

  public static LinearLayout getContainer(PortfolioRowHolder holder) {
    return holder.container;
  }

  /**
   * Views of one inflated partition row. The constructor's mode selects header, total or plain
   * partition setup; any other mode leaves the row as inflated.
   */
  public class RowViews
  {
    public AdjustableTextView primaryText;
    public AdjustableTextView secondaryText;
    public AdjustableTextView tertiaryText;
    public AdjustableTextView valueText;
    public View divider;
    public View rowView;

    public RowViews(int mode)
    {
      // Inflated against the container so it gets layout params, but not attached; addRow adds it
      // to the container.
      rowView = PortfolioRowHolder.getInflater(PortfolioRowHolder.this).inflate(LayoutIds.partitionRow, PortfolioRowHolder.getContainer(PortfolioRowHolder.this), false);
      primaryText = ((AdjustableTextView)rowView.findViewById(ViewIds.partitionRowLabel));
      secondaryText = ((AdjustableTextView)rowView.findViewById(ViewIds.partitionRowValue));
      tertiaryText = ((AdjustableTextView)rowView.findViewById(ViewIds.partitionRowNote));
      valueText = ((AdjustableTextView)rowView.findViewById(ViewIds.partitionRowAmount));
      divider = rowView.findViewById(ViewIds.partitionRowColor);
      switch (mode) {
      case 0:
        setupHeaderRow();
        applyBoldTypeface();
        break;
      case 1:
        setupTitleRow();
        break;
      case 2:
        applyBoldTypeface();
      }
    }

    /**
     * Indents the secondary column by marginPx. The column's layout params must be
     * MarginLayoutParams for the cast to succeed.
     */
    public final void applyMargin()
    {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)secondaryText.getLayoutParams();
      params.setMarginStart(PortfolioRowHolder.getMargin(PortfolioRowHolder.this));
      secondaryText.setLayoutParams(params);
    }

    public AdjustableTextView getPrimaryText() {
      return primaryText;
    }

    /**
     * Sets Typeface.DEFAULT, the regular default face, on all four text views.
     */
    public final void applyBoldTypeface() {
      Typeface defaultTypeface = Typeface.DEFAULT;
      primaryText.setTypeface(defaultTypeface);
      secondaryText.setTypeface(defaultTypeface);
      tertiaryText.setTypeface(defaultTypeface);
      valueText.setTypeface(defaultTypeface);
    }

    /**
     * Sets up the header row with no colour strip, an indented secondary column, and column titles
     * for value, note and amount. The primary text is filled in later by updateHeader.
     */
    public final void setupHeaderRow()
    {
      // The divider is GONE, so it also gives up its space.
      divider.setVisibility(View.GONE);
      applyMargin();
      PortfolioRowHolder.setTextDetail(secondaryText, CymeRexLogic.getPnlLabel(false));
      PortfolioRowHolder.setTextNote(tertiaryText, StringResources.getString(StringIds.partitionNoteColumn));
      PortfolioRowHolder.setTextValue(valueText, StringResources.getString(StringIds.partitionAmountColumn));
      secondaryText.setMode(PrivacyDisplayMode.NORMAL);
      tertiaryText.setMode(PrivacyDisplayMode.NORMAL);
      valueText.setMode(PrivacyDisplayMode.NORMAL);
    }

    /**
     * Sets up the total row with a fixed label, no colour strip, an indented secondary column and
     * bold text in all four columns.
     */
    public final void setupTitleRow() {
      String titleText = StringResources.getString(StringIds.partitionTotalRow);
      divider.setVisibility(View.GONE);
      applyMargin();
      PortfolioRowHolder.setTextSummary(primaryText, titleText);
      primaryText.setTypeface(Typeface.DEFAULT_BOLD);
      secondaryText.setTypeface(Typeface.DEFAULT_BOLD);
      tertiaryText.setTypeface(Typeface.DEFAULT_BOLD);
      valueText.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public AdjustableTextView getValueView() {
      return valueText;
    }

    public View getDivider() {
      return divider;
    }

    public View getRowView() {
      return rowView;
    }

    public AdjustableTextView getSecondaryView() {
      return secondaryText;
    }

    public AdjustableTextView getTertiaryView() {
      return tertiaryText;
    }
  }
}
