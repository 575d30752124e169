/*
 * Renders a contract clarification cell in a table column: createCell wraps each cell view in a
 * holder that looks up the clarification view and builds its UI logic on the same view id. Binding
 * a row that implements ContractClarificationItem hands that row's callback to the logic and then
 * requests clarification for the row's single contract key with the position list origin. Rows of
 * any other type leave the cell untouched.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.crypto.ContractClarificationUILogic;

import crypto.ContractClarificationOrigin;

import app.model.ColumnItem;

import app.resources.ViewIds;

public class ContractClarificationColumn extends TableColumn {

    @Override
    public ColumnRenderer createCell(View view) {
        return new ContractClarificationViewHolder(view);
    }

    public static class ContractClarificationViewHolder extends ColumnRenderer {

        public final View contentView;
        public final ContractClarificationUILogic clarificationLogic;

        public ContractClarificationViewHolder(View view) {
            super(view);
            contentView = view.findViewById(ViewIds.contract_clarification);
            clarificationLogic = new ContractClarificationUILogic(view, ViewIds.contract_clarification);
        }


        /**
         * The footer is the clarification view found at construction; both arguments are ignored.
         */
        @Override
        public View createFooterView(View footerView, ColumnItem dataRow) {
            return contentView;
        }

        @Override
        public void bindData(ColumnItem candidate) {
            if (candidate instanceof ContractClarificationItem) {
                ContractClarificationItem item = (ContractClarificationItem) candidate;
                clarificationLogic.setCallback(item.getClarificationData());
                clarificationLogic.requestForAll(ListHelper.listOf(item.getContractKey()), ContractClarificationOrigin.POSITION_LIST);
            }
        }

    }


    public interface ContractClarificationItem {

        String getContractKey();

        ContractClarificationUILogic.ClarificationCallback getClarificationData();
    }

}
