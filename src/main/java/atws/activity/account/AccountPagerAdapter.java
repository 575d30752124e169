/*
 * Backs a ViewPager2 with one PageController per AccountPage entry, all created up front in the
 * constructor and reused on every bind. onCreateViewHolder inflates a page layout, and
 * onBindViewHolder prepares the controller before PageViewHolder.bind makes it the list's adapter
 * and observes it, so updateFooter rebuilds footer and title on each data change. attachToPager
 * must run to install the adapter and the page-change callback. That callback uses currentPage to
 * deselect the old controller and records the new page in the fragment's AccountSubscription. All
 * controllers share one AccountModel; if none is passed in, the one a controller reports is
 * adopted and handed to the rest.
 */
package atws.activity.account;

import account.AccountDataRow;

import app.logging.StringUtils;

import app.dialog3.MessageCatalog;

import atws.contract.info.NamedValue;

import atws.model.AccountModel;
import atws.model.PageController;
import atws.model.RowViewState;

import utils.CommonUtils2;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import atws.app.R;

import page.AccountPage;

import java.util.List;

public class AccountPagerAdapter extends RecyclerView.Adapter {
    public final AccountFragment fragment;
    /**
     * Indexed like AccountPage.pages; its length is the item count, so every position passed in
     * must be within it.
     */
    public PageController[] pageControllers;
    public AccountModel model;
    /**
     * Position of the last selected page, read by PageChangeListener to deselect that controller;
     * reset to 0 by attachToPager.
     */
    public int currentPage;

    public AccountPagerAdapter(final AccountFragment accountFragment, View rootView, AccountModel accountModel) {
        fragment = accountFragment;
        model = accountModel;
        pageControllers = new PageController[AccountPage.pages.length];
        for (int i = 0; i < pageControllers.length; i++) {
            // Each controller gets its own RowViewState but the shared model field, so once one
            // controller reports a model the later ones receive it.
            pageControllers[i] = new PageController(accountFragment, rootView, model, new RowViewState(), R.layout.account_row_new);
            if (model == null) {
                model = pageControllers[i].getModel();
            }
        }
    }

    public AccountPage getPageKey(int position) {
        return AccountPage.pages[position];
    }

    public void refreshPages() {
        for (int i = 0; i < pageControllers.length; i++) {
            pageControllers[i].refresh();
        }
    }

    public PageController getPage(int page) {
        return pageControllers[page];
    }

    /**
     * Linear search of page keys with StringUtils.isEqual; returns -1 when nothing matches, so
     * check the result before passing it to getPage.
     */
    public int findPageIndex(String req) {
        for (int i = 0; i < AccountPage.pages.length; i++) {
            if (StringUtils.isEqual(AccountPage.pages[i].getKey(), req)) {
                return i;
            }
        }
        return -1;
    }

    public AccountModel getModel() {
        return model;
    }

    /**
     * Fills the footer from the controller model's footer items and writes the page title into
     * textView. It only logs and returns if the controller is null or the fragment is not added,
     * because the inflater used below comes from the fragment.
     */
    public final void updateFooter(PageController adapter, ListView listView, TextView textView) {
        ViewGroup footerContainerHolder;
        if (adapter == null || !fragment.isAdded()) {
            CommonUtils2.logError("Account adapter is changed while fragment is not added.");
            return;
        }
        AccountModel model2 = adapter.getModel();
        List<AccountDataRow.Item> items = model2.getFooterItems();
        ViewGroup footerContainer = (ViewGroup) listView.findViewById(R.id.account_data_footer_container);
        if (!CommonUtils2.isCollectionEmpty(items)) {
            // The footer is added to the ListView once; later calls find it by id, show it again
            // and clear its old rows before refilling.
            if (footerContainer == null) {
                footerContainerHolder = (ViewGroup) fragment.getLayoutInflater().inflate(R.layout.account_data_footer, null);
                listView.addFooterView(footerContainerHolder);
            } else {
                footerContainerHolder = footerContainer;
                footerContainerHolder.setVisibility(View.VISIBLE);
            }
            footerContainerHolder.removeAllViews();
            for (AccountDataRow.Item fi : items) {
                TextView tv = (TextView) fragment.getLayoutInflater().inflate(R.layout.account_data_footer_item, null);
                String str = null;
                // Items without a name show their raw value; named items show the MessageCatalog
                // text when an entry exists, else the raw value.
                if (!StringUtils.isNotEmpty(fi.getName())) {
                    str = fi.getValue();
                } else {
                    NamedValue catalogEntry = MessageCatalog.findEntry(fi.getName());
                    if (catalogEntry != null) {
                        str = catalogEntry.getValue();
                    } else {
                        str = fi.getValue();
                    }
                }
                tv.setText(str);
                footerContainerHolder.addView(tv);
            }
        } else if (footerContainer != null) {
            footerContainer.setVisibility(View.GONE);
        }
        AccountPage page = model2.getPage();
        if (page != null) {
            // Example: title "Balances" with subtitle "USD" gives "BALANCES USD"; an empty
            // subtitle leaves "BALANCES".
            String pageName = page.getTitle().toUpperCase();
            String subtitle = model2.getSubtitle();
            if (StringUtils.isNotEmpty(subtitle)) {
                pageName = pageName + " " + subtitle;
            }
            textView.setText(pageName);
        }
    }

    /**
     * Installs this adapter and a PageChangeListener on the pager and starts tracking from the
     * first page.
     */
    public void attachToPager(ViewPager2 pager2) {
        pager2.setAdapter(this);
        pager2.registerOnPageChangeCallback(new PageChangeListener());
        currentPage = 0;
    }

    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        public PageChangeListener() {
        }

        @Override
        public void onPageSelected(int position) {
            // notify old controller
            pageControllers[currentPage].onPageDeselected();

            // The row to select comes from the account id the subscription stored for this page (0
            // if none). setSelectedKey then switches the shared model to this page before
            // onSelected runs.
            PageController controller = pageControllers[position];
            AccountPage page = getPageKey(position);
            AccountSubscription subscription = fragment.getSubscription();
            controller.setSelectedIndex(subscription.findAccountIndex(page));
            subscription.setSelectedKey(page);
            controller.onSelected();
            // Recorded last so the next selection deselects this controller.
            currentPage = position;
        }
    }

    @Override
    public int getItemCount() {
        return pageControllers.length;
    }

    public CharSequence getPageTitle(int position) {
        return getPageKey(position).getTitle();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageController controller = pageControllers[position];
        // prepare runs before bind makes the controller the list's adapter.
        controller.prepare();
        ((PageViewHolder) holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_page, parent, false));
    }


    public class PageViewHolder extends RecyclerView.ViewHolder {
        public final ListView accountList;
        public final TextView titleView;
        public final LinearLayout multiColumnView;
        public final View column1View;
        public final ViewSwitcher viewSwitcher;
        public PageController controller;

        /**
         * Change and invalidation both rebuild footer and title for whichever controller is bound
         * at that moment.
         */
        public DataSetObserver dataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                updateFooter(controller, accountList, titleView);
            }

            @Override
            public void onInvalidated() {
                updateFooter(controller, accountList, titleView);
            }
        };

        public PageViewHolder(View itemView) {
            super(itemView);
            accountList = itemView.findViewById(R.id.account_list);
            titleView = itemView.findViewById(R.id.column_0);
            multiColumnView = itemView.findViewById(R.id.column_1_multiple);
            column1View = itemView.findViewById(R.id.column_1);
            viewSwitcher = itemView.findViewById(R.id.viewSwitcher);
        }

        public void bind(final int position) {
            // A recycled holder may still observe its previous controller, so that observer is
            // removed first; an IllegalStateException from an already removed observer is ignored.
            if (controller != null) {
                try {
                    controller.unregisterDataSetObserver(dataObserver);
                } catch (IllegalStateException e) {
                    // ignore already unregistered
                }
            }
            controller = pageControllers[position];
            titleView.setText(getPageKey(position).getTitle().toUpperCase());
            accountList.setAdapter(controller);
            controller.registerDataSetObserver(dataObserver);
            // Called directly so footer and title are built now rather than on the first data
            // change.
            dataObserver.onInvalidated();
            // A new listener per bind ties the click to this position's controller.
            multiColumnView.setOnClickListener(new MultiColumnChangeListener(position));
            controller.setupViews(viewSwitcher, multiColumnView, column1View);
        }
    }

    private class MultiColumnChangeListener implements View.OnClickListener {
        final int position;

        private MultiColumnChangeListener(int i) {
            this.position = i;
        }

        @Override
        public void onClick(View view) {
            // Switches column mode on this page's controller, then lets the fragment react.
            pageControllers[position].onMultiColumnClicked();
            fragment.notifyMultiColumnClicked();
        }
    }
}
