/*
 * Renders the push message list through a table that has one column. The adapter hands the model,
 * the row layout and a PushColumn to BoundTableView. The column creates one PushCellHolder per row
 * view, and that holder looks up the title, time and message views once. On each bind the holder
 * fills those views from a TwsPushItem, using its unread and expanded flags.
 */
package pushlist;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.model.ColumnItem;

import atws.app.R;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;

import model.TwsPushModel;

/**
 * The list of push messages. Each row shows the message's title, when it came and its text: one
 * line while the row is closed, all of it once opened. Unread messages have a bold title.
 */
public class TwsPushAdapter extends BoundTableView {

    /**
     * Lines a closed message may show.
     */
    private static final int COLLAPSED_LINES = 1;

    public TwsPushAdapter(Activity activity, TwsPushModel model) {
        super(activity, model, R.layout.tws_push_row, new PushColumn());
    }

    /**
     * A single column that draws the whole row.
     */
    public static class PushColumn extends TableColumn {
        @Override
        public ColumnRenderer createCell(View row) {
            return new PushCellHolder(row);
        }
    }

    public static class PushCellHolder extends ColumnRenderer {
        private final TextView titleView;
        private final TextView timeView;
        private final TextView messageView;

        public PushCellHolder(View row) {
            // findViewById returns null when the row layout lacks that id, and bindData then skips
            // that view.
            super(row);
            titleView = row.findViewById(R.id.push_title);
            timeView = row.findViewById(R.id.push_time);
            messageView = row.findViewById(R.id.push_message);
        }

        @Override
        public void bindData(ColumnItem data) {
            // Items other than push messages leave the row's views as they were.
            if (!(data instanceof TwsPushItem)) {
                return;
            }
            TwsPushItem item = (TwsPushItem) data;
            if (titleView != null) {
                titleView.setText(item.getTitle());
                titleView.setTypeface(null, item.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (timeView != null) {
                // A timestamp of 0 or less shows no time. Otherwise the time is relative to now at
                // minute resolution, so a message 90 seconds old reads as one minute ago.
                timeView.setText(item.getTimestamp() > 0
                        ? DateUtils.getRelativeTimeSpanString(item.getTimestamp(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                        : "");
            }
            if (messageView != null) {
                messageView.setText(item.getMessage());
                // Integer.MAX_VALUE lifts the limit. The limit is set on every bind, so a reused
                // view drops the previous row's setting.
                messageView.setMaxLines(item.isExpanded() ? Integer.MAX_VALUE : COLLAPSED_LINES);
            }
        }
    }
}
