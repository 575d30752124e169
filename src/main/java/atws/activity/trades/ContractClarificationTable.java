/*
 * Renders one table column whose cells show either a name/value trade row or a contract
 * clarification request. Each cell view gets a ClarificationViewHolder, whose bindData switches by
 * row type: trade rows fill the name and value views and park the clarification logic, while
 * clarification rows hide those views and start a request through ContractClarificationUILogic.
 * Because holders are reused, each branch undoes what the other set, including the row's click
 * listener and tooltip icon.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import crypto.ContractClarificationOrigin;

import app.model.ColumnItem;

public class ContractClarificationTable extends TableColumn {

    public ContractClarificationTable(String[] columnNames) {
        super(100, Gravity.START, R.id.column_0, columnNames);
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new ClarificationViewHolder(view);
    }

    public static class ClarificationViewHolder extends ColumnRenderer {
        public final TextView nameView;
        public final FormattedTextView valueView;
        public final int defaultColor;
        public final int primaryColor;
        public final View view;
        public final ContractClarificationUILogic clarificationLogic;
        public final ImageView tooltipIcon;

        public ClarificationViewHolder(View view) {
            super(view);
            this.view = view;
            nameView = view.findViewById(R.id.name);
            valueView = view.findViewById(R.id.value);
            // Both colors are resolved once per holder and reused on every bind; bindData uses
            // defaultColor for highlighted rows and primaryColor for the rest.
            defaultColor = BaseUIUtil.getDefaultTextColorFromView(view);
            primaryColor = BaseUIUtil.getThemeColorForView(view, R.attr.primary_text);

            clarificationLogic = new ContractClarificationUILogic(view, -1);

            tooltipIcon = view.findViewById(R.id.tooltip_icon);
        }

        @Override
        public void bindData(ColumnItem data) {
            // Items that are neither TradeRowConfig nor ClarificationRow fall through with no
            // change, leaving the holder as the previous bind left it.
            if (data instanceof TradeRowConfig) {
                nameView.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.VISIBLE);
                TradeRowConfig row = (TradeRowConfig) data;
                nameView.setText(row.getKey());
                // The row's count becomes the dialog id opened on click; a null count removes the
                // click listener and hides the tooltip icon.
                setTooltipAction(row.getCount());
                valueView.setPrivacyMode(row.getPrivacyMode());
                if (row.isHighlighted()) {
                    valueView.setTextColor(defaultColor);
                } else {
                    valueView.setTextColor(primaryColor);
                }
                valueView.setValueVisible(row.isVisible());
                valueView.setText(row.getLabel());

                // Resetting and hiding the clarification logic stops a holder that earlier showed
                // a clarification row from showing stale content under this trade row.
                clarificationLogic.reset();
                clarificationLogic.hideContainer();
            } else if (data instanceof ClarificationRow) {
                nameView.setVisibility(View.GONE);
                valueView.setVisibility(View.GONE);
                setTooltipAction(null);

                ClarificationRow row = (ClarificationRow) data;
                // The callback is installed before the request, so the request runs with this
                // row's callback rather than one from an earlier bind; it is null if
                // setClarification was never called.
                clarificationLogic.setCallback(row.getClarification());
                clarificationLogic.requestFor(
                        row.getText(),
                        ContractClarificationOrigin.POSITION_LIST
                );
            }
        }

        /**
         * Opens the Activity-managed dialog with id tag; when the view's context is not an
         * Activity, nothing is shown.
         */
        public static void showClarificationDialog(Integer tag, View view) {
            Context context = view.getContext();
            if (context instanceof Activity) {
                ((Activity) context).showDialog(tag);
            }
        }

        /**
         * The listener goes on the whole cell view, not only on the icon, so tapping anywhere in
         * the row opens the dialog.
         */
        public final void setTooltipAction(Integer tag) {
            boolean visible = tag != null;
            if (visible) {
                view.setOnClickListener(view -> showClarificationDialog(tag, view));
            } else {
                view.setOnClickListener(null);
            }
            BaseUIUtil.setVisibleOrGone(tooltipIcon, visible);
        }

    }

    public static abstract class ClarificationBaseRow extends ColumnItem {

        public boolean isHighlighted() {
            return false;
        }
    }

    public static class ClarificationRow extends ClarificationBaseRow {

        public final String text;
        public ContractClarificationUILogic.ClarificationCallback clarification;

        public ClarificationRow(String text) {
            this.text = text;
        }

        public ContractClarificationUILogic.ClarificationCallback getClarification() {
            return clarification;
        }

        public void setClarification(ContractClarificationUILogic.ClarificationCallback clarification) {
            this.clarification = clarification;
        }

        public String getText() {
            return text;
        }

    }

}
