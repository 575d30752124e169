package atws.model;

import account.AccountDataRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import page.AccountPage;

import utils.PipeVector;

/**
 * The data of the account screen, shared by all its pages: the rows and footer items of each
 * page, the page shown now, its subtitle and the account ids of its account list. Listeners are
 * told of every change.
 */
public class AccountModel {
    private final Map<AccountPage, List<AccountDataRow.Item>> rows = new HashMap<>();
    private final Map<AccountPage, List<AccountDataRow.Item>> footers = new HashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final PipeVector pageList = new PipeVector();
    private AccountPage page = getDefaultPage();
    private String subtitle;
    private boolean started;

    public AccountPage getDefaultPage() {
        return AccountPage.pages[0];
    }

    public AccountPage getPage() {
        return page;
    }

    public void setPage(AccountPage page) {
        this.page = page;
        notifyChanged();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The rows of the page shown now (empty while none arrived). */
    public List<AccountDataRow.Item> getRows() {
        List<AccountDataRow.Item> list = rows.get(page);
        return list != null ? list : Collections.emptyList();
    }

    /** The footer items of the page shown now (empty while none arrived). */
    public List<AccountDataRow.Item> getFooterItems() {
        List<AccountDataRow.Item> list = footers.get(page);
        return list != null ? list : Collections.emptyList();
    }

    /** Stores the rows and footer items of a page. */
    public void setData(AccountPage page, List<AccountDataRow.Item> pageRows, List<AccountDataRow.Item> footerItems) {
        rows.put(page, new ArrayList<>(pageRows));
        footers.put(page, new ArrayList<>(footerItems));
        notifyChanged();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        notifyChanged();
    }

    /** The account ids of the page's account list. */
    public PipeVector getPageList() {
        return pageList;
    }

    public void addListener(Runnable listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyChanged() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
