package portfolio;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import control.Control;

/**
 * The portfolio fields that a subscription asks for: field codes such as mv (market value), rpl
 * (realized P&L), dpl (daily P&L), for the account selected when the set is made. Codes keep the
 * order in which they are added, each once. The encoded form puts a comma before each code:
 * ",mv,rpl".
 */
public class PartitionFlags {
    private final List<String> codes = new ArrayList<>();
    private final String account;

    /** No fields and no account: a request that asks for nothing. Not to be added to. */
    public static final PartitionFlags EMPTY = new PartitionFlags(true);
    public static final PartitionFlags NONE = EMPTY;

    private PartitionFlags(boolean noAccount) {
        account = "";
    }

    public PartitionFlags(String... codes) {
        Account selected = Control.getInstance().getSelectedAccount();
        account = selected != null ? selected.getAccountId() : "";
        if (codes != null) {
            for (String code : codes) {
                add(code);
            }
        }
    }

    public String getAccount() {
        return account;
    }

    public final void add(String code) {
        if (code != null && code.length() > 0 && !codes.contains(code)) {
            codes.add(code);
        }
    }

    /** Adds the codes of another set. */
    public void add(PartitionFlags other) {
        if (other != null) {
            for (String code : other.codes) {
                add(code);
            }
        }
    }

    public void addKey(String code) {
        add(code);
    }

    public void addFlag(String code) {
        add(code);
    }

    public void addField(String code) {
        add(code);
    }

    public void reset() {
        codes.clear();
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (String code : codes) {
            sb.append(',').append(code);
        }
        return sb.toString();
    }

    public String getEncodedFlags() {
        return encode();
    }

    public String build() {
        return encode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartitionFlags && ((PartitionFlags) o).encode().equals(encode())
                && ((PartitionFlags) o).account.equals(account);
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}
