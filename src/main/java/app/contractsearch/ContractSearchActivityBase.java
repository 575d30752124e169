/*
 * Abstract transparent activity base for contract search that ties the screen to a query
 * subscription and adds toast, watchlist and SSO-link helpers. The subscription key is the class
 * name, optionally paired with the intent's "atws.intent.counter" extra. getSubscription4 reuses
 * the current subscription when it is a QueryContractSubscription, otherwise creates one from that
 * key, and caches the result in querySubscription for later calls.
 */
package app.contractsearch;

import android.widget.Toast;

import app.nav.AppFacade;
import app.sso.SsoAuthenticator;
import app.subscription.NamedSubscription;

import atws.activity.base.BaseActivity;
import atws.activity.selectcontract.QueryContractSubscription;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.BaseSubscription;

import contract.ContractSelector;

import java.util.List;

public abstract class ContractSearchActivityBase extends BaseActivity implements NamedSubscription {

	/**
	 * A parent counter of -1 means no counter was passed, so the key holds only the class name;
	 * any other value is added to the key.
	 */
	public static BaseSubscription.SubscriptionKey createSubscriptionArgs(int parentSubscription4) {
		String key = ContractSearchActivityBase.class.getName();
		return parentSubscription4 == -1 ? new BaseSubscription.SubscriptionKey(key) : new BaseSubscription.SubscriptionKey(key, parentSubscription4);
	}

	@Override
	public boolean isTransparent() {
		return true;
	}

	abstract public void setProgressVisible(boolean progressVisible);

	@Override
	public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
		return createSubscriptionArgs(getIntent().getIntExtra("atws.intent.counter", -1));
	}

	public QueryContractSubscription querySubscription;

	public QueryContractSubscription createSubscription() {
		return new QueryContractSubscription(getSubscriptionCallbacks());
	}

	@Override public QueryContractSubscription getSubscription4() {
		if (querySubscription == null) {
			BaseSubscription subscription = getCurrentSubscription();
			if (subscription instanceof QueryContractSubscription) querySubscription = (QueryContractSubscription)subscription;
			else querySubscription = createSubscription();
		}
		return querySubscription;
	}

	public void showToastOnUiThread(final String message) {
		// Posting to the UI thread lets worker threads show a toast, since showToast itself
		// expects to run on the UI thread.
		runOnUiThread(() -> showToast(message));
	}

	public final void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showAddToWatchlist(List symbols,  ContractSelector.QuickAddToWatchlist quickAddToWatchlist)
	{
		// Does nothing when the quick-add mode is NONE or when there is no top activity.
		if(quickAddToWatchlist != ContractSelector.QuickAddToWatchlist.NONE && AppFacade.getTopActivity() != null)
			AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(symbols, getSupportFragmentManager());
	}

	public void showMessageDialog(String message) {
		SsoAuthenticator.openSsoLink( this, message );
	}
}
