package atws.model;

import account.AccountAnnotateData;
import account.AccountDataManager;
import account.AccountDataRow;
import account.AccountSummaryFields;

import app.contracts.ComboContract;

import atws.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import page.AccountPage;

import resources.StringResources;

import utils.PipeVector;

/**
 * The data of the account screen, shared by all its pages: the rows and footer items of each
 * page, the page shown now, its subtitle and the account ids of its account list. Listeners are
 * told of every change. While started, the values come from the account-summary records
 * (AccountDataManager): each page shows its fields, named by their string, with their values.
 */
public class AccountModel {
    private final Map<AccountPage, List<AccountDataRow.Item>> rows = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<AccountPage, List<AccountDataRow.Item>> footers = new HashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final PipeVector pageList = new PipeVector();
    private AccountPage page = getDefaultPage();
    private String subtitle;
    private boolean started;

    /** The fields of each page (AccountPage.pages order) and the string that names each field. */
    private static final ComboContract[][] PAGE_FIELDS = {
        {AccountSummaryFields.NET_LIQUIDATION, AccountSummaryFields.AVAILABLE_FUNDS, AccountSummaryFields.UNREALIZED_PNL},
        {AccountSummaryFields.MARGIN_REQUIREMENT, AccountSummaryFields.AVAILABLE_FUNDS},
        {AccountSummaryFields.NET_LIQUIDATION, AccountSummaryFields.UNREALIZED_PNL}};
    private static final ComboContract[] FIELDS = {AccountSummaryFields.NET_LIQUIDATION, AccountSummaryFields.AVAILABLE_FUNDS,
        AccountSummaryFields.UNREALIZED_PNL, AccountSummaryFields.MARGIN_REQUIREMENT};
    private static final int[] FIELD_NAMES = {R.string.NET_LIQUIDATION, R.string.AVAILABLE_CASH, R.string.UNRL_PNL_LABEL_LONG,
        R.string.MARGIN_REQUIREMENTS};
    private final Map<ComboContract, String> values = new HashMap<>();
    private final AccountDataManager.Listener accountListener = new AccountDataManager.Listener(FIELDS, this::onAccountUpdate);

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
        accountListener.start();
    }

    public void stop() {
        started = false;
        accountListener.stop();
    }

    /** An account-summary value came: every page's rows are built again with it. */
    private void onAccountUpdate(ComboContract field, String accountId, String value, String currency, AccountAnnotateData annotation) {
        if (value == null) {
            return;
        }
        synchronized (values) {
            values.put(field, currency != null ? value + " " + currency : value);
            for (int p = 0; p < AccountPage.pages.length; p++) {
                List<AccountDataRow.Item> pageRows = new ArrayList<>();
                for (ComboContract f : PAGE_FIELDS[p]) {
                    if (values.containsKey(f)) {
                        pageRows.add(new AccountDataRow.Item(StringResources.getString(FIELD_NAMES[java.util.Arrays.asList(FIELDS).indexOf(f)]), values.get(f)));
                    }
                }
                rows.put(AccountPage.pages[p], pageRows);
            }
        }
        notifyChanged();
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
