package model;

import app.nav.AppFacade;

import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.TableCallbacks;

import com.raltara.service.PushListener;

import pushlist.TwsPushItem;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

/**
 * The push messages of the push list, newest first. Each push data that the push service took is
 * kept as an unread message (its first line the title, the whole data the text), also while no
 * list is shown; while subscribed, the model is the listener of the push service and shows the
 * kept messages. With "expand latest unread" the newest unread row is opened once there is one.
 */
public class TwsPushModel extends BaseTableModel implements PushListener {

    /** The messages the push service took, newest first. */
    private static final List<TwsPushItem> KEPT = new ArrayList<>();

    private boolean m_expandLatestUnread;

    public TwsPushModel() {
        super((TableCallbacks) null);
    }

    /** Keeps the data of a push message as an unread message. */
    public static void keep(String data) {
        if (data == null) {
            return;
        }
        int lineEnd = data.indexOf('\n');
        String title = lineEnd >= 0 ? data.substring(0, lineEnd) : data;
        synchronized (KEPT) {
            KEPT.add(0, new TwsPushItem(String.valueOf(KEPT.size() + 1), title, data, System.currentTimeMillis(), true));
        }
    }

    public void subscribe() {
        AppFacade.getPlatformAccess().registerPushListener(this);
        postToMain(this::showKept);
    }

    public void unsubscribe() {
        AppFacade.getPlatformAccess().registerPushListener(null);
    }

    public void setExpandLatestUnread(boolean expand) {
        m_expandLatestUnread = expand;
        postToMain(this::expandLatestUnread);
    }

    /** Arrives on the push connection's thread, once the message is kept: the rows are shown again on the main thread. */
    @Override
    public void onPushData(final String data) {
        postToMain(this::showKept);
    }

    private void showKept() {
        clearRows();
        synchronized (KEPT) {
            getRows().addAll(KEPT);
        }
        notifyChanged(EVENT_RESET, getRows().size());
        expandLatestUnread();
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
