/*
 * Binds the FYI table model to fyiListRow layout rows, using FyiRowHolderFactory to build the row
 * holders.
 */
package atws.shared.fyi

import android.app.Activity

import app.resources.LayoutIds

import atws.shared.ui.table.BaseTableModel

class FyiTableModelAdapter(context: Activity, fyiLogic: BaseFyiListLogic, savedModel: BaseTableModel)
    : BaseFyiTableModelAdapter(context, fyiLogic, LayoutIds.fyiListRow, FyiRowHolderFactory(fyiLogic), savedModel)
