package model;

import app.nav.AppFacade;

import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.TableCallbacks;

import com.raltara.service.PushListener;

import pushlist.TwsPushItem;

import utils.CommonUtils2;

/**
 * The push messages of the push list, newest first. While subscribed, the model is the listener
 * of the push service: each push data becomes an unread row (its first line the title, the whole
 * data the text). With "expand latest unread" the newest unread row is opened once there is one.
 */
public class TwsPushModel extends BaseTableModel implements PushListener {

    private int m_received;
    private boolean m_expandLatestUnread;

    public TwsPushModel() {
        super((TableCallbacks) null);
    }

    public void subscribe() {
        AppFacade.getPlatformAccess().registerPushListener(this);
    }

    public void unsubscribe() {
        AppFacade.getPlatformAccess().registerPushListener(null);
    }

    public void setExpandLatestUnread(boolean expand) {
        m_expandLatestUnread = expand;
        postToMain(this::expandLatestUnread);
    }

    /** Arrives on the push connection's thread: the row is added on the main thread. */
    @Override
    public void onPushData(final String data) {
        if (data == null) {
            return;
        }
        final long time = System.currentTimeMillis();
        postToMain(() -> {
            int lineEnd = data.indexOf('\n');
            String title = lineEnd >= 0 ? data.substring(0, lineEnd) : data;
            getRows().add(0, new TwsPushItem(String.valueOf(++m_received), title, data, time, true));
            notifyChanged(EVENT_RESET, getRows().size());
            expandLatestUnread();
        });
    }

    @Override
    public void onPushStatus(String status) {
        CommonUtils2.logWithFlag("TwsPushModel: push status " + status, true);
    }

    private void expandLatestUnread() {
        if (!m_expandLatestUnread) {
            return;
        }
        for (Object row : getRows()) {
            TwsPushItem item = (TwsPushItem) row;
            if (item.isUnread()) {
                m_expandLatestUnread = false;
                item.setExpanded(true);
                notifyChanged(EVENT_CHANGED, getRows().indexOf(item));
                return;
            }
        }
    }

    @Override
    public String getTag() {
        return "TwsPushModel";
    }
}
