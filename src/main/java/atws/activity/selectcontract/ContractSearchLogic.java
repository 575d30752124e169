package atws.activity.selectcontract;

import app.contracts.ContractDetailsMessage;
import app.contracts.ContractSearchResult;
import app.contracts.SecurityType;
import app.contractsearch.ContractSearchPagerAdapter;
import app.quoteinfo.tree.ContractSearchAdapter;

import contract.OptionsWizardMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The type-ahead results of the classic search as pages: the first page holds every result, and
 * each security type that the server reported gets a page with the results that have it.
 */
public class ContractSearchLogic {

    /**
     * Security type codes whose type-ahead rows offer the quick add to a watchlist: the same types
     * as the cards of the full query results.
     */
    public static final Set WATCHLIST_ADD_TYPES = QueryContractAdapter.WATCHLIST_TYPES;

    public final QueryContractActivity activity;
    public final ContractSearchPagerAdapter pagerAdapter;
    public final ContentChangeListener listener;

    public ContractSearchLogic(QueryContractActivity activity, ContractSearchPagerAdapter pagerAdapter, ContentChangeListener listener) {
        this.activity = activity;
        this.pagerAdapter = pagerAdapter;
        this.listener = listener;
    }

    /**
     * Rebuilds the pages. The selected rows of each page come back from the subscription under the
     * page's security type (null for the first page); showAll keeps the results the user may not
     * trade in view.
     */
    public void showResults(List messages, List secTypeInfos, String query, Pattern pattern, boolean showCvi, boolean showAll,
                            QueryContractSubscription subscription) {
        LinkedHashMap pages = new LinkedHashMap();
        ContractSearchAdapter all = new ContractSearchAdapter(activity, listener, OptionsWizardMode.DO_NOT_ADD, true, null);
        all.updateItems(messages, pattern, showCvi, subscription.getConids(null), showAll, true);
        pages.put(query == null ? "" : query.toUpperCase(), all);
        if (messages != null && secTypeInfos != null && secTypeInfos.size() > 1) {
            for (Object infoObj : secTypeInfos) {
                ContractSearchResult.SecTypeInfo info = (ContractSearchResult.SecTypeInfo) infoObj;
                SecurityType secType = SecurityType.fromCode(info.getName());
                List ofType = new ArrayList();
                for (Object message : messages) {
                    if (((ContractDetailsMessage) message).hasSecType(secType)) {
                        ofType.add(message);
                    }
                }
                if (!ofType.isEmpty()) {
                    ContractSearchAdapter page = new ContractSearchAdapter(activity, listener, OptionsWizardMode.DO_NOT_ADD, true, info);
                    page.updateItems(ofType, pattern, showCvi, subscription.getConids(info.getName()), showAll, true);
                    pages.put(secType.resolveName(), page);
                }
            }
        }
        pagerAdapter.setData(pages, pattern);
    }

    public void clear() {
        pagerAdapter.setData(new LinkedHashMap(), null);
    }

    public int getPageCount() {
        return pagerAdapter.getItemCount();
    }

    public interface ContentChangeListener {
        void onContentChanged();
    }
}
