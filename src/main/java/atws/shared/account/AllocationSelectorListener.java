package atws.shared.account;

import java.util.List;

/**
 * Listens to an account chooser that offers a given set of accounts (by account or allocation id):
 * those are the groups the chooser shows.
 */
public interface AllocationSelectorListener extends BalanceCallback {

    List<String> getAccountIds();

    @Override
    default List<?> getAccountGroups() {
        return getAccountIds();
    }
}
