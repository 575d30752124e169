package account;

import app.fix.AlertMessage;
import app.fix.LineEntry;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import atws.shared.account.ExpandableAllocationDisplayMode;
import control.AppType;
import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account list of the user. An instance is either one account-list message from the server
 * (its type, parent account and accounts), or the holder that Control keeps: the current account
 * list, the sub-accounts and models received for parent accounts, and the request manager for them.
 *
 * A message lists its entries one after another; each entry starts with an ACCOUNT field (the id),
 * followed by ALIAS, ACCOUNT_TYPE, CURRENCY, TYPE_CODE (A account, G group, M model), FLAGS (the
 * bits of {@link Account}), ALLOCATION_METHOD, COUNT (accounts of a group) and IDENTIFIER (the
 * alternative id). TYPE tells what the message updates and PARENT_ID the account it belongs to.
 */
public class AllocationDataHolder {

    /** Message type of a full account list. */
    public static final String ACCOUNT_LIST = "A";

    /**
     * Separator of the items of a list field when the settings ask for the allocation separator
     * instead of a comma; a plain character, so that it can be given to String.split as it is.
     */
    public static final String SEPARATOR = ";";

    private static final long AGGREGATE_MASK = 0x80L;

    private final String type;
    private final String parentAccount;
    private final String family;
    private final List<Account> accounts;

    private volatile AllocationDataHolder accountHolder;
    private final Map<String, List<Account>> childAccounts = new HashMap<>();
    private final Map<String, List<Account>> childModels = new HashMap<>();
    private final AllocationDataRequestManager requestManager;
    private volatile AlertMessage alert;
    private volatile List<String> accountIds = Collections.emptyList();

    /** The holder kept by Control; empty until the first account list arrives. */
    public AllocationDataHolder() {
        this(ACCOUNT_LIST, null, null, Collections.<Account>emptyList());
    }

    public AllocationDataHolder(AlertMessage message) {
        this(AlertFieldIds.TYPE.getString(message.getFields()), AlertFieldIds.PARENT_ID.getString(message.getFields()),
                AlertFieldIds.FAMILY_NAME.getString(message.getFields()), parseAccounts(message.getLines()));
    }

    public AllocationDataHolder(String type, String parentAccount, String family, List<Account> accounts) {
        this.type = StringUtils.isNotEmpty(type) ? type : ACCOUNT_LIST;
        this.parentAccount = parentAccount;
        this.family = family;
        this.accounts = Collections.unmodifiableList(new ArrayList<>(accounts));
        this.requestManager = new AllocationDataRequestManager();
    }

    /** The entries of a message, each from its ACCOUNT field to the next. */
    public static List<Account> parseAccounts(List<LineEntry> lines) {
        List<Account> result = new ArrayList<>();
        Map<Integer, String> entry = null;
        int accountTag = AlertFieldIds.ACCOUNT.getTag();
        for (LineEntry line : lines) {
            if (line.getTag() == accountTag) {
                if (entry != null) {
                    result.add(toAccount(entry));
                }
                entry = new LinkedHashMap<>();
            }
            if (entry != null) {
                entry.put(line.getTag(), line.getValue());
            }
        }
        if (entry != null) {
            result.add(toAccount(entry));
        }
        return result;
    }

    private static Account toAccount(Map<Integer, String> entry) {
        Long flags = AlertFieldIds.FLAGS.get(entry);
        Integer count = AlertFieldIds.COUNT.get(entry);
        Character method = AlertFieldIds.ALLOCATION_METHOD.get(entry);
        Account account = new Account(AlertFieldIds.ACCOUNT.get(entry), AlertFieldIds.ALIAS.get(entry),
                AlertFieldIds.ACCOUNT_TYPE.get(entry), AlertFieldIds.CURRENCY.get(entry),
                AllocationDetailsHolder.AllocationType.fromCode(AlertFieldIds.TYPE_CODE.get(entry)),
                flags != null ? flags : 0L, method, count != null ? count : 0);
        account.setAltId(AlertFieldIds.IDENTIFIER.get(entry));
        return account;
    }

    // ---- one message

    public String getType() {
        return type;
    }

    public String getParentAccount() {
        return parentAccount;
    }

    /** The accounts of this message. */
    public List<Account> getAccountList() {
        return accounts;
    }

    // ---- the holder of Control

    /** Takes an account-list message: a full list replaces the accounts, the others add sub-accounts or models. */
    public void setAccountHolder(AllocationDataHolder holder) {
        if (SubAccountsModelsMessage.isSubAccountUpdate(holder.type)) {
            synchronized (childAccounts) {
                childAccounts.put(keyOf(holder.parentAccount), holder.accounts);
            }
        } else if (SubAccountsModelsMessage.isModelUpdate(holder.type)) {
            synchronized (childModels) {
                childModels.put(keyOf(holder.parentAccount), holder.accounts);
            }
        } else {
            accountHolder = holder;
        }
    }

    private static String keyOf(String parentId) {
        return parentId != null ? parentId : "";
    }

    private List<Account> currentList() {
        AllocationDataHolder h = accountHolder;
        return h != null ? h.accounts : accounts;
    }

    /** The entries of the current account list. */
    public List<Account> getAccounts() {
        return currentList();
    }

    public String getFamily() {
        AllocationDataHolder h = accountHolder;
        return h != null ? h.family : family;
    }

    public AllocationDataRequestManager getRequestManager() {
        return requestManager;
    }

    public void setAlert(AlertMessage alert) {
        this.alert = alert;
    }

    public AlertMessage getAlert() {
        return alert;
    }

    /** The ids of the accounts that the recurring-investment feature may use. */
    public void setAccountIds(List<String> accountIds) {
        this.accountIds = accountIds != null ? new ArrayList<>(accountIds) : Collections.<String>emptyList();
    }

    public List<String> getAccountIds() {
        return accountIds;
    }

    public boolean isEmpty() {
        return currentList().isEmpty();
    }

    /** More than one account can be chosen. */
    public boolean isEnabled() {
        return entriesOf(AllocationDetailsHolder.AllocationType.ACCOUNT.getMask()).size() > 1 || isAllocationEnabled();
    }

    /** The list has groups or models to allocate orders to. */
    public boolean isAllocationEnabled() {
        for (Account a : currentList()) {
            if (a.getAllocationType() != AllocationDetailsHolder.AllocationType.ACCOUNT) {
                return true;
            }
        }
        return false;
    }

    /** The selected account is a group or model. */
    public boolean isAllocationMode() {
        return Account.isAllocationGroup(Control.getInstance().getSelectedAccount());
    }

    /** Event contracts are chosen across exchanges for one account, so not while a group or model is selected. */
    public boolean isEnabledForEventContracts() {
        return !isAllocationMode();
    }

    public boolean hasSingleAccount() {
        return getSingleAccount() != null;
    }

    public boolean isSingleAccountSetup() {
        return hasSingleAccount();
    }

    /** The server locked the account of the session (ACCOUNT_LOCKED): no other account can be chosen. */
    public boolean isLocked() {
        return Control.getInstance().getAuthStore().isAccountLocked();
    }

    /** Only one account: there is nothing else to choose. */
    public boolean isSingleAccount() {
        return !isEnabled();
    }

    /** The account header can collapse: it holds no account chooser. */
    public boolean isCollapsible() {
        return isSingleAccount();
    }

    /** The list has no groups or models to allocate orders to. */
    public boolean isAllocationDisabled() {
        return !isAllocationEnabled();
    }

    /** A financial advisor: the list has groups or models, or an advisor account. */
    public boolean isFa() {
        if (isAllocationEnabled()) {
            return true;
        }
        for (Account a : currentList()) {
            if (Account.isAdvisorAccount(a)) {
                return true;
            }
        }
        return false;
    }

    public boolean isImpact() {
        return AppType.impact();
    }

    /** The selected account is restricted: its details are not shown. */
    public boolean isRestricted() {
        return Account.isRestricted(Control.getInstance().getSelectedAccount());
    }

    /** The per-account order rules (such as those of a cash account) apply: no group or model is selected. */
    public boolean getOrderRules() {
        return !isAllocationMode();
    }

    /** The only plain account, or null when there are none or several. */
    public Account getSingleAccount() {
        List<Account> plain = entriesOf(AllocationDetailsHolder.AllocationType.ACCOUNT.getMask());
        return plain.size() == 1 ? plain.get(0) : null;
    }

    /** The master account, else the first plain account, else null. */
    public Account getDefaultAccount() {
        List<Account> plain = entriesOf(AllocationDetailsHolder.AllocationType.ACCOUNT.getMask());
        for (Account a : plain) {
            if (a.isMaster()) {
                return a;
            }
        }
        return plain.isEmpty() ? null : plain.get(0);
    }

    public boolean isCryptoAllowed(Account account) {
        return account != null && account.isEnabled() && (account.getFlags() & Account.CRYPTO) != 0;
    }

    public List<AllocationDetailsHolder> getAllocationDetails(AllocationDetailsHolder.AllocationType type) {
        return Collections.singletonList(new AllocationDetailsHolder(type, entriesOf(type.getMask())));
    }

    /** The sub-accounts and models received for the account. */
    public Collection<Account> getChildAccounts(Account account) {
        List<Account> result = new ArrayList<>();
        String key = keyOf(account != null ? account.getAccountId() : null);
        synchronized (childAccounts) {
            List<Account> subs = childAccounts.get(key);
            if (subs != null) {
                result.addAll(subs);
            }
        }
        synchronized (childModels) {
            List<Account> models = childModels.get(key);
            if (models != null) {
                result.addAll(models);
            }
        }
        return result;
    }

    /** No sub-account list has arrived yet for an account that has sub-accounts. */
    public boolean needsSubAccounts() {
        for (Account a : currentList()) {
            if (a.hasSubAccounts()) {
                synchronized (childAccounts) {
                    if (!childAccounts.containsKey(a.getAccountId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasSubModels() {
        synchronized (childModels) {
            for (List<Account> models : childModels.values()) {
                if (!models.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A chooser is worth showing when there is more than one entry to choose from in that place. */
    public boolean shouldShowChooser(ExpandableAllocationDisplayMode mode, List ruleIds) {
        return entriesFor(mode, ruleIds).size() > 1;
    }

    public boolean isAllocationChooserEnabled(ExpandableAllocationDisplayMode mode, List ruleIds) {
        return shouldShowChooser(mode, ruleIds);
    }

    /** The entries a chooser offers in that place: groups and models too when ruleIds names some. */
    public List<Account> getEntries(ExpandableAllocationDisplayMode mode, List ruleIds) {
        return entriesFor(mode, ruleIds);
    }

    /**
     * Whether the user may switch to the account: it is one of the accounts this holder lists.
     */
    public boolean isAllowed(Account account) {
        List<Account> accounts = getAccounts();
        return account != null && accounts != null && accounts.contains(account);
    }

    public boolean isAllowed(ExpandableAllocationDisplayMode mode, List entries) {
        return shouldShowChooser(mode, entries);
    }

    private List<Account> entriesFor(ExpandableAllocationDisplayMode mode, List ruleIds) {
        long mask = AllocationDetailsHolder.AllocationType.ACCOUNT.getMask();
        if (mode == ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT) {
            return accountsFor(currentList(), mask | AllocationDetailsHolder.AllocationType.GROUP.getMask()
                    | AllocationDetailsHolder.AllocationType.MODEL.getMask(), ruleIds);
        }
        return entriesOf(mask);
    }

    private List<Account> entriesOf(long mask) {
        return byMask(currentList(), mask);
    }

    private static List<Account> byMask(List<Account> list, long mask) {
        List<Account> result = new ArrayList<>();
        for (Account a : list) {
            if (a.isHidden()) {
                continue;
            }
            if (a.isAggregate() ? (mask & AGGREGATE_MASK) != 0 : (a.getAllocationType().getMask() & mask) != 0) {
                result.add(a);
            }
        }
        return result;
    }

    /** Groups and models take orders only for contracts whose rules name market rules for them. */
    private static List<Account> accountsFor(List<Account> list, long mask, List ruleIds) {
        if (ruleIds == null || ruleIds.isEmpty()) {
            mask &= ~(AllocationDetailsHolder.AllocationType.GROUP.getMask() | AllocationDetailsHolder.AllocationType.MODEL.getMask());
        }
        return byMask(list, mask);
    }

    // ---- the account list of Control

    private static AllocationDataHolder holder() {
        return Control.getInstance().getAllocationHolder();
    }

    private static List<Account> all() {
        AllocationDataHolder h = holder();
        return h != null ? h.currentList() : Collections.<Account>emptyList();
    }

    /** The entries whose kind is in the mask (bits of {@link AllocationDetailsHolder.AllocationType}, 0x80 for "All"). */
    /** The accounts of Control's list whose type is in the mask. */
    public static List<Account> getAccounts(long mask) {
        return getAccountsByMask(mask);
    }

    public static List<Account> getAccountsByMask(long mask) {
        return byMask(all(), mask);
    }

    public static List<Account> generateAccountList(long mask) {
        return getAccountsByMask(mask);
    }

    public static List<Account> getAccountsByType(long mask) {
        return getAccountsByMask(mask);
    }

    public static List<Account> getAccounts(long mask, List marketRuleIds) {
        return accountsFor(all(), mask, marketRuleIds);
    }

    /** The entries of the mask whose ids are in the ranges of the order rules; all of them without ranges. */
    public static List<Account> filterAccounts(long mask, Collection allocationRanges) {
        List<Account> result = getAccountsByMask(mask);
        if (allocationRanges != null) {
            List<Account> inRange = new ArrayList<>();
            for (Account a : result) {
                if (allocationRanges.contains(a.getAccountId())) {
                    inRange.add(a);
                }
            }
            result = inRange;
        }
        return result;
    }

    /** The entry of the id or, failing that, of the display name; null when none matches. */
    public static Account findAccount(String idOrName) {
        Account account = findByAccountId(idOrName);
        return account != null ? account : findByName(idOrName);
    }

    public static Account findAccount(String text, AllocationDetailsHolder.SearchBy searchBy) {
        return searchBy == AllocationDetailsHolder.SearchBy.NAME ? findByName(text) : findAccount(text);
    }

    public static Account findByAccountId(String accountId) {
        if (StringUtils.isEmpty(accountId)) {
            return null;
        }
        for (Account a : all()) {
            if (accountId.equals(a.getAccountId())) {
                return a;
            }
        }
        return null;
    }

    public static Account findByName(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        for (Account a : all()) {
            if (name.equals(a.getDisplayName()) || name.equals(a.getAlias())) {
                return a;
            }
        }
        return null;
    }

    public static Account findAccountById(String accountId) {
        return findByAccountId(accountId);
    }

    public static Account findAccountByName(String name) {
        return findByName(name);
    }

    public static Account fromAccountId(String accountId) {
        return findByAccountId(accountId);
    }

    public static Account fromAccount(String accountId) {
        return findAccount(accountId);
    }

    public static Account forAccount(String accountId) {
        return findAccount(accountId);
    }

    public static Account fromName(String name) {
        Account account = findByName(name);
        return account != null ? account : findByAccountId(name);
    }

    /** The group or model of the id, or null. */
    public static Account findAllocation(String id) {
        Account account = findByAccountId(id);
        return account != null && account.getAllocationType() != AllocationDetailsHolder.AllocationType.ACCOUNT ? account : null;
    }

    public static Account getAllocation(String id) {
        return findAllocation(id);
    }

    public static Account getAllocationById(String id) {
        return findAllocation(id);
    }

    public static Account findGroup(String id) {
        Account account = findByAccountId(id);
        return Account.isGroup(account) ? account : null;
    }

    public static Account findAllocationOrAccount(String id) {
        Account allocation = findAllocation(id);
        return allocation != null ? allocation : findAccount(id);
    }

    /** The account of the id with the group or model it belongs to. */
    public static AccountInfo find(String id) {
        Account account = findAccount(id);
        if (account == null) {
            return null;
        }
        String groupId = Account.isAllocationGroup(account) ? account.getAccountId() : null;
        return new AccountInfo(account.getAccountId(), groupId);
    }

    public static Account getMasterAccount() {
        for (Account a : all()) {
            if (a.isMaster()) {
                return a;
            }
        }
        return null;
    }

    /** The selected account (an account, group or model); null before the account list. */
    public static Account currentAccount() {
        return Control.getInstance().getSelectedAccount();
    }

    /** An account of an id that the list doesn't hold (yet), so that requests for it can be keyed. */
    public static Account createPlaceholderAccount(String accountId) {
        return new Account(accountId, null, null, null, AllocationDetailsHolder.AllocationType.ACCOUNT, 0L, null, 0);
    }

    @Override
    public String toString() {
        return "AllocationDataHolder[type=" + type + ", parent=" + parentAccount + ", accounts=" + currentList() + "]";
    }
}
