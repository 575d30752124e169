/*
 * Creates row view holders for the FYI list that add a details view and a separate time label to
 * the base row. The time label appears only for an opened HTML row from another day. Closed rows,
 * plain-text rows and same-day rows all hide it.
 */
package atws.shared.fyi

import app.resources.ViewIds

import android.view.View

import atws.shared.util.BaseUIUtil

class FyiRowHolderFactory(logic: BaseFyiListLogic) : BaseFyiRowHolder(logic) {
    override fun createViewHolder(view: View, subscription: FyiModelHolder): BaseFyiRowHolder.BaseFyiRowViewHolder = FyiRowViewHolder(view, subscription)

    class FyiRowViewHolder(view: View, subscription: FyiModelHolder) : BaseFyiRowHolder.BaseFyiRowViewHolder(view, subscription) {
        val detailsView: View

        init {
            detailsView = view.findViewById(ViewIds.fyiDetails)
            updateArrowVisibility(null)
        }

        // Example: an opened HTML row from yesterday gives isOpen true, isOpenAndPlainTxt false
        // and hideSelectIcon false, so timeView is VISIBLE. The call from init passes null, which
        // hides it.
        override fun updateArrowVisibility(row: FyiTableRow?) {
            super.updateArrowVisibility(row)
            val isOpen = row?.rowState?.isOpened() == true
            val isOpenAndPlainTxt = isOpen && row?.data?.isHtml() == false
            val hideSelectIcon = !isOpen || isOpenAndPlainTxt
            val dateTimeVisibility = hideSelectIcon || (row?.isSameDay() == true)
            timeView.visibility = if (dateTimeVisibility) View.GONE else View.VISIBLE
        }

        override fun bindClickListener(row: FyiTableRow) {
            super.bindClickListener(row)
            if (row.data.isHtml()) {
                contentView.setOnClickListener(rowClickListener(row))
            }
        }

        override fun resetDetails(row: FyiTableRow?) {
            super.resetDetails(row)
            BaseUIUtil.setVisibleOrInvisible(detailsView, false)
        }

        // Same-day rows show the time in dateTimeView and leave timeView empty. Rows from other
        // days show the date there, and show the time in timeView only when opened.
        override fun bindRow(row: FyiTableRow) {
            super.bindRow(row)
            val rowOpenState = row.rowState
            dateTimeView.text = if (row.isSameDay()) row.timeText else row.dateText
            timeView.text = if (row.isSameDay() || !rowOpenState.isOpened()) "" else row.timeText
            BaseUIUtil.setVisibleOrInvisible(detailsView, rowOpenState.isOpened())
        }
    }
}
