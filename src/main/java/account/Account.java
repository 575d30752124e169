/*
 * Models one entry of the user's account list (an account, a group or a model) with an id, an
 * optional alias, a type, a currency, an allocation type and a bit set of server flags. Instance
 * checks read the flags through has(). The static checks that take an Account accept null, so
 * callers can test a selection that may be missing. The placeholders NONE, DEFAULT, EMPTY and
 * DEFAULT_ACCOUNT are told apart by id, because equals and hashCode use only accountId. A few
 * static lookups ask AllocationDataHolder for the current account list, and the Parcelable pair
 * moves every field in one fixed order.
 */
package account;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.StringUtils;

/**
 * One trading account or allocation (group, model) of the user, as listed by the server's account
 * list. Two accounts are equal when their ids are.
 */
public class Account implements Parcelable {

    /** Bits of {@link #getFlags()}: what the server allows for the account. */
    public static final long MASTER = 1L;
    /**
     * Each bit is a distinct power of two, so several combine in one long with | and are tested
     * with &; for example MARGIN | FRACTIONS is 4 | 512 = 516.
     */
    public static final long MANAGED = 1L << 1;
    public static final long MARGIN = 1L << 2;
    public static final long PRIVACY_EXEMPT = 1L << 3;
    public static final long DISABLED = 1L << 4;
    public static final long PENDING = 1L << 5;
    public static final long ELIGIBLE = 1L << 6;
    public static final long RESTRICTED = 1L << 7;
    public static final long CASH_QUANTITY = 1L << 8;
    public static final long FRACTIONS = 1L << 9;
    public static final long CONVERSION = 1L << 10;
    public static final long NAME_HIDDEN = 1L << 11;
    public static final long HIGHLIGHTED = 1L << 12;
    public static final long REQUIRES_AUTH = 1L << 13;
    public static final long HIDDEN = 1L << 14;
    public static final long SUB_ACCOUNTS = 1L << 15;
    public static final long MANUAL_ORDER_TIME = 1L << 16;
    public static final long CONFIRMATION = 1L << 17;
    public static final long CASH_BALANCE = 1L << 18;
    public static final long FX_ACCESS = 1L << 19;
    public static final long ADVISOR = 1L << 20;
    public static final long READ_ONLY = 1L << 21;
    /** The aggregate of all accounts ("All"). */
    public static final long AGGREGATE = 1L << 22;
    public static final long CRYPTO = 1L << 23;
    public static final long CARBON_OFFSETS = 1L << 24;
    /** A financial (banking) account that money can be moved to or from. */
    public static final long FINANCIAL = 1L << 25;
    public static final long FINANCIAL_INBOUND = 1L << 26;
    public static final long FINANCIAL_OUTBOUND = 1L << 27;
    /** Orders of this account are checked against its position side. The bit was chosen here. */
    public static final long POSITION_SIDE_CHECK = 1L << 28;

    /** No account: nothing is selected. */
    public static final Account NONE = new Account("", "", null, null, AllocationDetailsHolder.AllocationType.ACCOUNT, 0L, null, 0);
    /** The key of requests that belong to no account. */
    public static final Account DEFAULT = new Account("DEFAULT", "", null, null, AllocationDetailsHolder.AllocationType.ACCOUNT, 0L, null, 0);
    /** The entry shown when no account is chosen. */
    public static final Account EMPTY = new Account("-", "\u2014", null, null, AllocationDetailsHolder.AllocationType.ACCOUNT, 0L, null, 0);
    /**
     * This is the same object as EMPTY, so isEmpty matches it both by identity and by id.
     */
    public static final Account EMPTY_ACCOUNT = EMPTY;
    /** The aggregate of all accounts. */
    public static final Account DEFAULT_ACCOUNT = new Account("All", "All", null, null, AllocationDetailsHolder.AllocationType.ACCOUNT, AGGREGATE, null, 0);

    /**
     * Reads the values in exactly the order writeToParcel writes them; changing the order on one
     * side only would shift every later value into the wrong field.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            String id = in.readString();
            String alias = in.readString();
            String type = in.readString();
            String currency = in.readString();
            // valueOf needs an exact constant name; writeToParcel always writes
            // allocationType.name(), which is never null because the constructor defaults it.
            AllocationDetailsHolder.AllocationType allocationType = AllocationDetailsHolder.AllocationType.valueOf(in.readString());
            long flags = in.readLong();
            String method = in.readString();
            int count = in.readInt();
            // writeToParcel sends the method as a one-character string or as null, so charAt(0)
            // recovers the same char and null stays null.
            Account account = new Account(id, alias, type, currency, allocationType, flags, method != null ? method.charAt(0) : null, count);
            // altId is not a constructor argument, so it is set afterwards; it is the last value
            // in the parcel.
            account.setAltId(in.readString());
            return account;
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    /**
     * Never null, because the constructor turns a null id into an empty string; equals, hashCode
     * and getKey depend on that.
     */
    private final String accountId;
    private final String alias;
    private final String accountType;
    private final String currency;
    /**
     * Never null: the constructor uses ACCOUNT when none is given.
     */
    private final AllocationDetailsHolder.AllocationType allocationType;
    /**
     * Bit set made of the constants above and tested through has().
     */
    private final long flags;
    /**
     * Char key of the allocation method; null when the entry has none.
     */
    private final Character allocationMethod;
    private final int accountCount;
    /**
     * The only mutable field; setAltId and the parcel reader set it after construction.
     */
    private String altId;

    public Account(String accountId, String alias, String accountType, String currency,
                   AllocationDetailsHolder.AllocationType allocationType, long flags, Character allocationMethod, int accountCount) {
        this.accountId = accountId != null ? accountId : "";
        this.alias = alias;
        this.accountType = accountType;
        this.currency = currency;
        this.allocationType = allocationType != null ? allocationType : AllocationDetailsHolder.AllocationType.ACCOUNT;
        this.flags = flags;
        this.allocationMethod = allocationMethod;
        this.accountCount = accountCount;
    }

    // ---- identity

    public String getAccountId() {
        return accountId;
    }

    public String getId() {
        return accountId;
    }

    public String accountId() {
        return accountId;
    }

    public String getAccountCode() {
        return accountId;
    }

    public String accountCode() {
        return accountId;
    }

    public String account() {
        return accountId;
    }

    public String getAccountNumber() {
        return accountId;
    }

    public String getCustAcctNumber() {
        return accountId;
    }

    public String getAccountIdentifier() {
        return accountId;
    }

    /** The id that an order or request names: the account id, or the group or model name. */
    public String accountOrAllocId() {
        return accountId;
    }

    public String getAllocationId() {
        return accountId;
    }

    public String getAllocationKey() {
        return accountId;
    }

    /**
     * The allocation type prefix gives a group and an account with the same id different keys, for
     * example GROUP:X and ACCOUNT:X, although equals treats those two entries as equal.
     */
    public String getKey() {
        return allocationType.name() + ":" + accountId;
    }

    public String getAltId() {
        return altId;
    }

    public void setAltId(String altId) {
        this.altId = altId;
    }

    public boolean hasAltId() {
        return StringUtils.isNotEmpty(altId);
    }

    // ---- names

    public String getAlias() {
        return alias;
    }

    /** The alias when there is one, else the id. */
    public String getDisplayName() {
        return StringUtils.isNotEmpty(alias) ? alias : accountId;
    }

    public String displayName() {
        return getDisplayName();
    }

    public String getDisplayText() {
        return getDisplayName();
    }

    public String getName() {
        return getDisplayName();
    }

    public String getAccountName() {
        return getDisplayName();
    }

    // ---- kind

    public String getAccountType() {
        return accountType;
    }

    public String getCurrency() {
        return currency;
    }

    public AllocationDetailsHolder.AllocationType getAllocationType() {
        return allocationType;
    }

    public AllocationDetailsHolder.AllocationType allocationType() {
        return allocationType;
    }

    /** The allocation method of a group, or null. */
    public String allocationMethod() {
        return allocationMethod != null ? String.valueOf(allocationMethod) : null;
    }

    /** What an order of this entry is allocated to: the account itself, or the group or model with its method. */
    public AllocationTarget getAllocationTarget() {
        // The method is looked up by its char key only when one is stored; otherwise the target
        // carries a null method.
        return new AllocationTarget(this, allocationMethod != null ? AllocationMethods.findByKey(allocationMethod) : null);
    }

    public long getFlags() {
        return flags;
    }

    public int getAccountCount() {
        return accountCount;
    }

    private boolean has(long bit) {
        // True when any bit of the mask is set; with flags 516 and MARGIN (4), 516 & 4 = 4, which
        // is not zero, so the result is true.
        return (flags & bit) != 0;
    }

    public boolean isAccount() {
        // The aggregate also has type ACCOUNT, so its AGGREGATE bit is what excludes it;
        // DEFAULT_ACCOUNT is therefore not an account.
        return allocationType == AllocationDetailsHolder.AllocationType.ACCOUNT && !isAggregate();
    }

    public boolean isAggregate() {
        return has(AGGREGATE);
    }

    public boolean isAll() {
        return isAggregate();
    }

    public boolean isAllAccounts() {
        return isAggregate();
    }

    /** The aggregate of all accounts of a group. */
    public boolean isAllGroup() {
        return isAggregate() && allocationType == AllocationDetailsHolder.AllocationType.GROUP;
    }

    public boolean isSingleAccount() {
        // A count of 0, as the placeholders have, also passes as a single account.
        return isAccount() && accountCount <= 1;
    }

    public boolean isMaster() {
        return has(MASTER);
    }

    public boolean isManaged() {
        return has(MANAGED);
    }

    public boolean isMarginAccount() {
        return has(MARGIN);
    }

    public boolean isPrivacyExempt() {
        return has(PRIVACY_EXEMPT);
    }

    public boolean isEnabled() {
        // Enabled means the DISABLED bit is absent, so an entry with flags 0 is enabled.
        return !has(DISABLED);
    }

    public boolean isPending() {
        return has(PENDING);
    }

    public boolean isEligible() {
        return has(ELIGIBLE);
    }

    public boolean isRestricted() {
        return has(RESTRICTED);
    }

    public boolean supportsCashQuantity() {
        return has(CASH_QUANTITY);
    }

    public boolean checksSideAgainstPosition() {
        return has(POSITION_SIDE_CHECK);
    }

    public boolean allowsFractions() {
        return has(FRACTIONS);
    }

    public boolean supportsFractions() {
        return has(FRACTIONS);
    }

    public boolean supportsFractionalStocks() {
        return has(FRACTIONS);
    }

    public boolean supportsConversion() {
        return has(CONVERSION);
    }

    public boolean isNameHidden() {
        return has(NAME_HIDDEN);
    }

    public boolean isHighlighted() {
        return has(HIGHLIGHTED);
    }

    public boolean requiresAuth() {
        return has(REQUIRES_AUTH);
    }

    public boolean isHidden() {
        return has(HIDDEN);
    }

    public boolean hasSubAccounts() {
        return has(SUB_ACCOUNTS);
    }

    public boolean hasCarbonOffsets() {
        return has(CARBON_OFFSETS);
    }

    public boolean isFinancialAccount() {
        return has(FINANCIAL);
    }

    public boolean isFinancialInboundEnabled() {
        return has(FINANCIAL_INBOUND);
    }

    public boolean isFinancialOutboundEnabled() {
        return has(FINANCIAL_OUTBOUND);
    }

    /** The name can be shown in clear (not masked). */
    public boolean isVisible() {
        return !isNameHidden();
    }

    public boolean isGroup() {
        return isGroup(this);
    }

    public boolean isManualCancelTimeRequired() {
        return needsManualCancelTime(this);
    }

    /** A group or model: orders are allocated over several accounts. */
    public boolean isAllocation() {
        return isAllocationGroup(this);
    }

    public boolean isMultiAccount() {
        return isMultiAccount(this);
    }

    /** An account that can be chosen: a real, enabled, visible entry. */
    public boolean isSelectable() {
        return isValid() && isEnabled() && !isHidden();
    }

    /** Not one of the placeholders NONE, DEFAULT and EMPTY. */
    public boolean isValid() {
        return isValid(this);
    }

    // ---- static checks; null counts as no account

    public static boolean isNone(Account account) {
        // Three ways to be no account: null, the NONE object itself, or any entry with an empty
        // id. Since the constructor maps a null id to an empty string, an entry built with a null
        // id is none too.
        return account == null || account == NONE || StringUtils.isEmpty(account.accountId);
    }

    public static boolean isEmpty(Account account) {
        // EMPTY has the id "-", which is not empty, so it needs its own test; because equals
        // compares ids, any entry with id "-" matches.
        return isNone(account) || EMPTY.equals(account);
    }

    public static boolean isNullOrEmpty(Account account) {
        return isEmpty(account);
    }

    public static boolean isEmptyAccount(Account account) {
        return isEmpty(account);
    }

    public static boolean isDefault(Account account) {
        return DEFAULT.equals(account);
    }

    public static boolean isValid(Account account) {
        // So null, NONE, EMPTY, DEFAULT and any entry sharing one of their ids are invalid, while
        // DEFAULT_ACCOUNT with id "All" counts as valid.
        return !isEmpty(account) && !isDefault(account);
    }

    public static boolean isInvalid(Account account) {
        return !isValid(account);
    }

    public static boolean isRestricted(Account account) {
        return account != null && account.isRestricted();
    }

    public static boolean isManaged(Account account) {
        return account != null && account.isManaged();
    }

    public static boolean isDisabled(Account account) {
        // Unlike the other null checks, which return false, this one counts null as disabled.
        return account == null || !account.isEnabled();
    }

    public static boolean hasFxAccess(Account account) {
        return account != null && (account.flags & FX_ACCESS) != 0;
    }

    public static boolean isAggregate(Account account) {
        return account != null && account.isAggregate();
    }

    public static boolean isMultiAccount(Account account) {
        // An entry covers several accounts when it is the aggregate, counts more than one account,
        // or is a group or model; a plain account with count 3 qualifies, one with count 1 does
        // not.
        return account != null && (account.isAggregate() || account.accountCount > 1
                || account.allocationType != AllocationDetailsHolder.AllocationType.ACCOUNT);
    }

    public static boolean isGroup(Account account) {
        return account != null && account.allocationType == AllocationDetailsHolder.AllocationType.GROUP;
    }

    public static boolean isAllocationGroup(Account account) {
        return account != null && account.allocationType != AllocationDetailsHolder.AllocationType.ACCOUNT;
    }

    public static boolean isModelAccount(Account account) {
        return account != null && account.allocationType == AllocationDetailsHolder.AllocationType.MODEL;
    }

    public static boolean isAdvisorAccount(Account account) {
        return account != null && (account.flags & ADVISOR) != 0;
    }

    /** A single account can be made the default; groups and models can't. */
    public static boolean isDefaultable(Account account) {
        // isAccount also rules out the aggregate, so DEFAULT_ACCOUNT can't be the default.
        return account != null && account.isAccount();
    }

    public static boolean isWritable(Account account) {
        // Validity is checked first, so null and the placeholders are never writable even though
        // their flags have no READ_ONLY bit.
        return isValid(account) && (account.flags & READ_ONLY) == 0;
    }

    public static boolean isCashBalance(Account account) {
        return account != null && (account.flags & CASH_BALANCE) != 0;
    }

    public static boolean isConfirmationRequired(Account account) {
        return account != null && (account.flags & CONFIRMATION) != 0;
    }

    /** Orders of the account carry the time at which the customer gave them. */
    public static boolean isManualOrderTimeAllowed(Account account) {
        return account != null && (account.flags & MANUAL_ORDER_TIME) != 0;
    }

    /**
     * This and the two checks below test the same MANUAL_ORDER_TIME bit, as
     * isManualCancelTimeRequired does.
     */
    public static boolean needsOrderTime(Account account) {
        return isManualOrderTimeAllowed(account);
    }

    public static boolean needsManualCancelTime(Account account) {
        return isManualOrderTimeAllowed(account);
    }

    public static boolean requiresCancelTime(Account account) {
        return isManualOrderTimeAllowed(account);
    }

    /** The account of a prompt is eligible when the user has an eligible account of that type. */
    public static boolean isEligible(String accountType) {
        // An empty type is never eligible, and the account list is then not read at all.
        if (StringUtils.isEmpty(accountType)) {
            return false;
        }
        // Scans only plain accounts, selected by the ACCOUNT type mask, and stops at the first
        // that is both eligible and of the asked type.
        for (Account a : AllocationDataHolder.generateAccountList(AllocationDetailsHolder.AllocationType.ACCOUNT.getMask())) {
            if (a.isEligible() && StringUtils.areEqual(accountType, a.accountType)) {
                return true;
            }
        }
        return false;
    }

    /** An account number that names no account: empty, or the placeholder of no account. */
    public static boolean isUnspecified(String accountNumber) {
        // Because EMPTY.accountId is "-", both an empty number and "-" are unspecified.
        return StringUtils.isEmpty(accountNumber) || StringUtils.areEqual(accountNumber, EMPTY.accountId);
    }

    public static boolean isPrivacyExemptAccount(String accountId) {
        Account account = AllocationDataHolder.findAccount(accountId);
        return account != null && account.isPrivacyExempt();
    }

    /** The privacy mode may be lifted for the account: only for one whose name is not hidden. */
    public static boolean isUnmaskable(String accountId) {
        Account account = AllocationDataHolder.findAccount(accountId);
        // An id that is not in the list counts as unmaskable; only a found entry with the
        // NAME_HIDDEN bit blocks it.
        return account == null || !account.isNameHidden();
    }

    /** The account of the id in the current account list, or null. */
    public static Account find(String accountId) {
        return AllocationDataHolder.findAccount(accountId);
    }

    // ----

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false.
        if (!(o instanceof Account)) {
            return false;
        }
        // Only the ids are compared; alias, flags, type and allocation type are ignored.
        return accountId.equals(((Account) o).accountId);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, to match equals, so entries behave consistently as map keys;
        // accountId is never null here.
        return accountId.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the read order in CREATOR.createFromParcel.
        dest.writeString(accountId);
        dest.writeString(alias);
        dest.writeString(accountType);
        dest.writeString(currency);
        dest.writeString(allocationType.name());
        // this.flags is needed because the parameter named flags is the Parcelable write flag, not
        // the account bits.
        dest.writeLong(this.flags);
        // A null method is written as null; otherwise its char becomes a one-character string that
        // the reader turns back with charAt(0).
        dest.writeString(allocationMethod != null ? String.valueOf(allocationMethod) : null);
        dest.writeInt(accountCount);
        // altId goes last, matching the reader, which sets it after building the entry.
        dest.writeString(altId);
    }
}
