package futurespread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import atws.activity.quotes.QuotesSearchActivity;

/**
 * Reads the exchanges that a futures spread screen was opened for, and builds the search it offers
 * to pick another contract.
 */
public final class ExchangeHelper {

    public static final String EXCHANGE_LIST = "atws.activity.exchangelist";

    private ExchangeHelper() {
    }

    /**
     * The exchanges of the extras (empty when there are none).
     */
    public static List<String> getExchanges(Bundle extras) {
        String[] exchanges = extras != null ? extras.getStringArray(EXCHANGE_LIST) : null;
        return exchanges != null ? new ArrayList<>(Arrays.asList(exchanges)) : new ArrayList<>();
    }

    public static List<String> getExchangesFromBundle(Bundle bundle) {
        return getExchanges(bundle);
    }

    /**
     * The contract search, started from the spread screen: the symbol of the screen is searched.
     */
    public static Intent createConfigMenuIntent(Activity activity) {
        Intent intent = new Intent(activity, QuotesSearchActivity.class);
        Bundle extras = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
        if (extras != null && extras.getString("atws.activity.symbol") != null) {
            intent.putExtra("atws.activity.symbol", extras.getString("atws.activity.symbol"));
        }
        return intent;
    }
}
