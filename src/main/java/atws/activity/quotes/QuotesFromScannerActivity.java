/*
 * Builds the launch intent for showing scanner results as quotes and hosts
 * QuotesFromScannerFragment under a back-style header. buildIntent turns every contract from the
 * AuthorizationCallback into a ContractSelectedParcelable. It stores them with the page name,
 * scanner id, read-only flag, transparent flag and optional collapse flag under keys the fragment
 * reads back from its arguments. Pressing back sets RESULT_OK.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import atws.app.R;

import app.contracts.ComboContract;

import java.util.List;

import app.quote.QuotePersistentItem;

import scanner.AuthorizationCallback;

import app.contract.selection.ContractSelectedParcelable;

import app.logging.StringUtils;

public class QuotesFromScannerActivity extends QuotesSearchActivity {
    public static Intent buildIntent(Context context, AuthorizationCallback authorizationCallback, boolean collapseOnDone) {
        List contracts = authorizationCallback.contracts();
        // Returns null when the context is null or there are no contracts, so callers must check
        // before starting an activity.
        if(context != null && contracts != null && contracts.size() > 0) {
            Intent intent = new Intent(context, QuotesFromScannerActivity.class);
            int i = 0;
            int count = contracts.size();
            ContractSelectedParcelable[] selectedContract = new ContractSelectedParcelable[count];
            while (i < count) {
                // Each element is cast to ComboContract; any other element type throws
                // ClassCastException.
                selectedContract[i] = new ContractSelectedParcelable(new QuotePersistentItem((ComboContract) contracts.get(i)));
                i++;
            }

            intent.putExtra("atws.quotes.contracts", selectedContract);
            // The page name extra is left out when empty, so the fragment then reads null for it.
            if(StringUtils.isNotEmpty(authorizationCallback.pageName())) {
                intent.putExtra("atws.quotes.pageName", authorizationCallback.pageName());
            }

            intent.putExtra("atws.activity.QuotesFromScannerActivity.scannerId", authorizationCallback.scannerId());
            intent.putExtra("atws.activity.QuotesFromScannerActivity.scannerReadOnly", authorizationCallback.isReadOnly());
            intent.putExtra("atws.activity.transparent", true);
            // The collapse flag is written only when true; a missing extra reads back as false.
            if(collapseOnDone) {
                intent.putExtra("atws.intent.collapse.stack.on.done", true);
            }

            return intent;
        } else {
            return null;
        }
    }

    @Override
    public BaseRegularQuotesFragment createMainFragment() {
        QuotesFromScannerFragment popularScannersFragment = new QuotesFromScannerFragment();
        popularScannersFragment.setArguments(this.getIntent().getExtras());
        return popularScannersFragment;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_privacy_back;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the back handling, so the caller receives
        // RESULT_OK.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
