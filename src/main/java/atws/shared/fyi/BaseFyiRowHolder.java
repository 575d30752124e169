package atws.shared.fyi;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.model.ColumnItem;

import app.resources.ViewIds;

import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.RowLayout;

import java.util.ArrayList;

/**
 * The layout of an FYI list row: no table columns, the whole row is drawn by its view holder.
 */
public class BaseFyiRowHolder extends RowLayout {

    public final BaseFyiListLogic logic;

    public BaseFyiRowHolder(BaseFyiListLogic logic) {
        super(new ArrayList());
        this.logic = logic;
    }

    public BaseFyiRowViewHolder createViewHolder(View view, FyiModelHolder subscription) {
        return new BaseFyiRowViewHolder(view, subscription);
    }

    /**
     * Shows one notification: its title and send date, and its text while the row is opened. A
     * click on the row goes to the subscription as a row click.
     */
    public static class BaseFyiRowViewHolder extends ColumnRenderer {
        public final FyiModelHolder subscription;
        public final TextView titleView;
        public final TextView contentView;
        public final TextView timeView;
        public final TextView dateTimeView;
        public final View rowView;

        public BaseFyiRowViewHolder(View view, FyiModelHolder subscription) {
            super(view);
            this.subscription = subscription;
            rowView = view;
            titleView = view.findViewById(ViewIds.fyiTitle);
            contentView = view.findViewById(ViewIds.fyiContent);
            timeView = view.findViewById(ViewIds.fyiTime);
            dateTimeView = view.findViewById(ViewIds.fyiDateTime);
        }

        @Override
        public void bindData(ColumnItem data) {
            bindRow((FyiTableRow) data);
        }

        public void bindRow(FyiTableRow row) {
            resetDetails(row);
            titleView.setText(row.getData().getNotification().getTitle());
            // Unread notifications stand out in bold.
            titleView.setTypeface(null, row.getData().getNotification().isRead() ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
            String content = row.getData().getNotification().getContent();
            contentView.setText(row.getData().isHtml() && content != null ? Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT) : content);
            contentView.setVisibility(row.getRowState().isOpened() ? View.VISIBLE : View.GONE);
            updateArrowVisibility(row);
            bindClickListener(row);
        }

        /**
         * The open/close toggle shows for a notification row; a null row hides it.
         */
        public void updateArrowVisibility(FyiTableRow row) {
            View toggle = rowView.findViewById(ViewIds.fyiRowToggle);
            if (toggle != null) {
                toggle.setVisibility(row != null ? View.VISIBLE : View.GONE);
            }
        }

        public void bindClickListener(FyiTableRow row) {
            titleView.setOnClickListener(rowClickListener(row));
        }

        public View.OnClickListener rowClickListener(final FyiTableRow row) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscription.handleOrigin(BaseFyiTableModelAdapter.Origin.ROW_CLICK, row.getNotificationId());
                }
            };
        }

        /**
         * Clears what a reused view showed for another row.
         */
        public void resetDetails(FyiTableRow row) {
            contentView.setOnClickListener(null);
            contentView.setText(null);
        }
    }
}
