package account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The accounts of one allocation kind (plain accounts, groups or models) of an account list.
 */
public class AllocationDetailsHolder {

    /** Kinds of account list entries; each has one bit of the account masks. */
    public enum AllocationType {
        ACCOUNT(2L, 'A'), GROUP(8L, 'G'), MODEL(64L, 'M'),
        /** The all-accounts entry (the aggregate bit of AllocationDataHolder's masks). */
        ALL(0x80L, '*');

        private final long mask;
        private final char code;

        AllocationType(long mask, char code) {
            this.mask = mask;
            this.code = code;
        }

        public long getMask() {
            return mask;
        }

        /** The kind of the code sent by the server; plain account for an unknown code. */
        public static AllocationType fromCode(String code) {
            if (code != null && code.length() > 0) {
                for (AllocationType t : values()) {
                    if (t.code == Character.toUpperCase(code.charAt(0))) {
                        return t;
                    }
                }
            }
            return ACCOUNT;
        }
    }

    /** How an account is looked up by text. */
    public enum SearchBy {
        NAME
    }

    private final AllocationType allocationType;
    private final List<Account> accounts;

    public AllocationDetailsHolder(AllocationType allocationType, List<Account> accounts) {
        this.allocationType = allocationType;
        this.accounts = Collections.unmodifiableList(new ArrayList<>(accounts));
    }

    public AllocationType getAllocationType() {
        return allocationType;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    @Override
    public String toString() {
        return allocationType + accounts.toString();
    }
}
