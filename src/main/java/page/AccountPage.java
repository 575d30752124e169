package page;

import atws.app.R;

import resources.StringResources;

/**
 * A page of the account screen: its key (kept per page by the subscription) and its title.
 * pages lists them in the order the pager shows them.
 */
public final class AccountPage {
    public static final AccountPage BALANCES = new AccountPage("balances", R.string.BALANCES);
    public static final AccountPage MARGIN = new AccountPage("margin", R.string.MARGIN_REQUIREMENTS);
    public static final AccountPage MARKET_VALUE = new AccountPage("market_value", R.string.MARKET_VALUE);

    public static final AccountPage[] pages = {BALANCES, MARGIN, MARKET_VALUE};

    private final String key;
    private final int titleResId;

    private AccountPage(String key, int titleResId) {
        this.key = key;
        this.titleResId = titleResId;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return StringResources.getString(titleResId);
    }

    @Override
    public String toString() {
        return key;
    }
}
