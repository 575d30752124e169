/*
 * Singleton that loads recurring investment data for a list of accounts from a remote API, caches
 * it in m_investments and notifies registered listeners when accounts or investments change.
 * fetchInvestments guards each request with m_needsRefresh and m_loading: it returns early unless
 * a refresh is due, and a call made while a load is running marks the refresh as due again instead
 * of sending a second request. refreshAccounts and refreshInvestments wrap it with callbacks that
 * update account ids and notify listeners, and the lookup methods filter the cache by selected
 * account or by conid. Static helpers open SSO pages for a conid or an investment id.
 */
package atws.shared.recurringinvestment;

import app.logging.LogEntry;
import app.logging.Logger;
import app.logging.StringUtils;

import app.resources.StringIds;

import account.Account;
import account.AllocationDataHolder;
import account.AccountListener2;

import android.content.Context;

import atws.shared.web.ImpactRemoteAPI;

import app.sso.SsoAuthenticator;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import control.Control;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import l10n.L10N;

import ssoserver.SsoAction;

import utils.DateUtils2;
import utils.CommonUtils2;
import utils.StringCallback;
import utils.ListenerList;
import utils.PrefixedLogger2;

public class RecurringInvestmentManager {

	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public static final AtomicBoolean allowAll = new AtomicBoolean(false);

	/**
	 * When non-null, countInvestments returns this value without counting the cache.
	 */
	public static Integer cachedCount;
	public final ListenerList m_accountListeners = new ListenerList();
	public final ListenerList m_listeners = new ListenerList();
	/**
	 * Copy-on-write list, so lookups iterate a snapshot while a network callback adds results.
	 */
	public final CopyOnWriteArrayList<RecurringInvAccount> m_investments = new CopyOnWriteArrayList<>();
	public final AtomicBoolean m_loading = new AtomicBoolean(false);
	public final AtomicBoolean m_idRequestPending = new AtomicBoolean(false);
	/**
	 * Starts true so the first fetchInvestments call sends a request.
	 */
	public final AtomicBoolean m_needsRefresh = new AtomicBoolean(true);
	public static RecurringInvestmentManager instance;
	public final Logger log = new PrefixedLogger2("RecurringInvestmentManager");

	public static void sendWithRecurringInvestmentId (Context context, int recurringInvId, String accountId) {
		// The investment id goes in as a string request parameter before the SSO page is opened.
		SsoAction request = getRequestFactory().withAccountId(accountId);
		request.getParams().put("recurringInvestmentId", String.valueOf(recurringInvId));
		SsoAuthenticator.openSsoByType(context, request);
	}

	public static SsoAction getRequestFactory() {
		return SsoAction.RECURR_INV.copy();
	}

	public static SsoAction createRequest (String accountId) {
		return getRequestFactory().withAccountId(accountId);
	}


	public static Control getControl() {
		return Control.getInstance();
	}

	public static RecurringInvestmentManager getInstance() {
		if (instance == null) {
			instance = new RecurringInvestmentManager();
		}
		return instance;
	}

	public static RecurringInvestmentManager instance() {
		return getInstance();
	}

	public static void sendConIdRequestForCurrentAccount(Context context, int conid) {
		// Passes null as the account id when no account is selected.
		sendConIdRequest(context, conid, getCurrentAccountId());
	}

	public static void sendConIdRequest(Context context, int conid, String accountId) {
		SsoAction request = createRequest(accountId);
		request.getParams().put("conId", String.valueOf(conid));
		SsoAuthenticator.openSsoByType(context, request);
	}

	public boolean isLoading() {
		return m_loading.get();
	}

	public boolean isUnavailable() {
		// Also true after a load that returned no accounts, not only while loading.
		return isLoading() || m_investments.isEmpty();
	}

	public final Logger getLogger() {
		return log;
	}

	public int countInvestments() {
		if (cachedCount != null) {
			// A cached count takes priority over the cache contents.
			return cachedCount;
		}
		int count = 0;
		for (RecurringInvAccount acc : m_investments) {
			// For example, cached accounts with 3 and 2 investments give 5; with the simulate
			// feature on, each account adds nine samples.
			count += acc.getInvestments().size();
		}

		return count;
	}

	public static String formatNextMaturityDate(RecurringInvestment investment) {
		// Returns null when there is no investment or no maturity date.
		return investment != null && investment.getNextMaturityDate() != null
				? L10N.getString(StringIds.next_maturity_date, DateUtils2.shortDateFormat.format(investment.getNextMaturityDate()))
				: null;
	}

	public List<String> getAccountIds() {
		AllocationDataHolder holder = getControl().getAllocationHolder();
		// A single allocation account wins, and the full account list is used only when none is
		// set.
		return holder.getSingleAccount() != null
				? Collections.singletonList(holder.getSingleAccount().getAccountId())
				: holder.getAccounts().stream().map(Account::getAccountId).collect(Collectors.toList());
	}

	@SuppressWarnings("unused")
	public void addAccountListener(AccountListener2 listener) {
		// addIfAbsent makes a duplicate add a no-op; only a newly added listener gets an immediate
		// onRefresh and a log line.
		if (m_accountListeners.addIfAbsent(listener)) {
			listener.onRefresh();
			getLogger().log("RecurringInvestmentsAccountListeners count(add):" + m_accountListeners.size() + ":" + listener, true);
		}
	}

	@SuppressWarnings("unused")
	public void removeAccountListener(AccountListener2 listener) {
		m_accountListeners.remove(listener);
		getLogger().log("RecurringInvestmentsAccountListeners count(remove):" + m_accountListeners.size() + ":" + listener, true);
	}

	public void addListener(RecurringInvListener listener) {
		if (m_listeners.addIfAbsent(listener)) {
			// A new listener hears onChanged at once only if eligible accounts are already known.
			if (hasEligibleAccounts()) {
				listener.onChanged();
			}
			getLogger().log("RecurringInvestmentsListeners count(add):" + m_listeners.size() + ":" + listener, true);
		}
	}

	@SuppressWarnings("unused")
	public void removeListener(RecurringInvListener listener) {
		m_listeners.remove(listener);
		getLogger().log("RecurringInvestmentsListeners count(remove):" + m_listeners.size() + ":" + listener, true);
	}

	@SuppressWarnings("unused")
	public void reset() {
		m_investments.clear();
		// Only the cache and the refresh flag are reset, so a response already in flight can still
		// add its results afterwards.
		getInstance().m_needsRefresh.set(true);
	}

	public RecurringInvestment findNearestInvestment(int conId) {
		RecurringInvestment nearestInvestment = null;
		for (RecurringInvestment investment : findByConidForAccount(conId)) {
			// Inactive plans and plans without a maturity date are never chosen.
			if (!investment.isActive() || investment.getNextMaturityDate() == null) {
				continue;
			}
			if (nearestInvestment == null) {
				nearestInvestment = investment;
				continue;
			}
			long nextMaturityDate = CommonUtils2.valueOrDefaultLong(investment.getNextMaturityDate(), 0L);
			long nextMaturityDate1 = CommonUtils2.valueOrDefaultLong(nearestInvestment.getNextMaturityDate(), 0L);
			// Only a strictly earlier date replaces the current choice, so ties keep the first one
			// found; for dates 200, 100, 100 the second investment wins.
			if (nextMaturityDate < nextMaturityDate1)
				nearestInvestment = investment;
		}
		return nearestInvestment;
	}

	public final void fetchInvestments(Context context, List<String> accountIds, final StringCallback callback) {
		// Consumes the flag, so at most one caller gets past this check until something sets it
		// again.
		if (!m_needsRefresh.getAndSet(false)) {
			return;
		}
		// A load is already running, so the flag is restored and the next call after that load
		// completes will fetch.
		if (m_loading.getAndSet(true)) {//wait for loading completion
			m_needsRefresh.set(true);
			return;
		}
		// The cache is emptied before the request, so lookups return nothing and isUnavailable is
		// true while the load runs.
		m_investments.clear();
		ImpactRemoteAPI.requestRecurringInvestments(context, accountIds, new StringCallback() {
			@Override
			public void onError(String s) {
				// Clearing m_loading and re-arming m_needsRefresh lets a later call retry after an
				// error.
				m_loading.set(false);
				getLogger().addEntry(new LogEntry(s, "RecurringInvestmentsRemoteAPI"));
				m_needsRefresh.set(true);
				callback.onError(s);
			}

			@Override
			public void onResult(Object result) {
				String s = (String) result;
				m_loading.set(false);
				try {
					if (getLogger().isDebugEnabled())
						getLogger().debug("RecurringInvestmentsRemoteAPI data: " + s);
					// If the body or its parse result is null, neither callback fires and
					// m_needsRefresh stays false.
					if (s != null) {
						GsonBuilder builder = new GsonBuilder();
						// The type token lets Gson build a List of RecurringInvAccount instead of
						// generic maps.
						Type type = TypeToken.getParameterized(List.class, RecurringInvAccount.class).getType();
						List<RecurringInvAccount> inv = builder.create().fromJson(s, type);
						if (inv != null) {
							m_investments.addAll(inv);
							callback.onResult(inv);
						}
					}
				} catch (JsonSyntaxException e) {
					getLogger().addEntry(new LogEntry(e.getMessage(), "RecurringInvestmentsRemoteAPI"));
					m_needsRefresh.set(true);
					callback.onError(e.getMessage());
				}
			}
		});
	}

	public void refreshAccounts(Context context) {
		// Accounts are fetched only while no eligible accounts are known; after that this method
		// does nothing.
		if (hasEligibleAccounts()) {
			return;
		}
		fetchInvestments(
				context,
				AllocationDataHolder.getAccountsByType(2L).stream().map(Account::getAccountId).collect(Collectors.toList()),
				new StringCallback() {
					@Override
					public void onError(String s) {
						getLogger().error("RecurringInvestmentsRemoteAPI accounts request failed: " + s);
					}

					@Override
					public void onResult(Object accounts) {
						handleAccounts((List<RecurringInvAccount>) accounts);
					}

					public void handleAccounts(List<RecurringInvAccount> accounts) {
						List<String> accountIds = new ArrayList<>();
						// Only eligible accounts are kept, and their numbers replace the
						// allocation holder's account ids.
						for (RecurringInvAccount account : accounts) {
							if (account.isEligible()) {
								accountIds.add(account.getCustAcctNumber());
							}
						}
						getControl().getAllocationHolder().setAccountIds(accountIds);

						// Account listeners are always told, while investment listeners hear
						// onChanged only if the update left eligible accounts.
						m_accountListeners.notifyListeners(listener -> ((AccountListener2) listener).onRefresh());
						if (hasEligibleAccounts()) {
							m_listeners.notifyListeners(listener -> ((RecurringInvListener) listener).onChanged());
						}
					}
				});
	}

	public void refreshInvestments(Context context) {
		// Nothing is fetched and no listener is called when no eligible accounts are known.
		if (hasEligibleAccounts()) {
			fetchInvestments(context, getAccountIds(), new StringCallback() {
				@Override
				public void onError(String s) {
					getLogger().error("RecurringInvestmentsRemoteAPI accounts request failed: " + s);
					// A failed fetch sends onReset to investment listeners.
					m_listeners.notifyListeners(listener -> ((RecurringInvListener) listener).onReset());
				}

				@Override
				public void onResult(Object accounts) {
					handleAccounts((List<RecurringInvAccount>) accounts);
				}

				public void handleAccounts(List<RecurringInvAccount> accounts) {
					m_listeners.notifyListeners(listener -> ((RecurringInvListener) listener).onChanged());
				}
			});
		}
	}

	public void requestRecurringInvestmentId(Context context, String accountId, final StringCallback callback) {
		// When the current account is not eligible or a request is already pending, nothing is
		// sent and the callback never fires.
		if (isCurrentAccountEligible()
				&& !m_idRequestPending.get()) {
			m_idRequestPending.set(true);
			ImpactRemoteAPI.requestRecurringInvestmentId(context, accountId, new StringCallback() {
				@Override
				public void onError(String s) {
					m_idRequestPending.set(false);
					getLogger().addEntry(new LogEntry(s, "RecurringInvestmentsRemoteAPI"));
					callback.onError(s);
				}

				@Override
				public void onResult(Object result) {
					String s = (String) result;
					m_idRequestPending.set(false);
					// A reply of "42" yields 42, while "abc" or an empty reply goes to onError.
					if (StringUtils.isNotEmpty(s)) {
						int id;
						try {
							id = Integer.parseInt(s);
						} catch (Exception ex) {
							callback.onError("Can't parse Recurring Investment ID");
							return;
						}
						callback.onResult(id);
					} else {
						callback.onError("Recurring Investment ID is empty");
					}
				}
			});
		}
	}

	public List<RecurringInvestment> getCurrentInvestments() {
		List<RecurringInvestment> result = new ArrayList<>();
		// With no selected account the result is an empty list.
		if (getCurrentAccountId() != null) {
			for (RecurringInvAccount acc : m_investments) {
				if (StringUtils.areEqual(acc.getCustAcctNumber(), getCurrentAccountId())) {
					result.addAll(acc.getInvestments());
				}
			}
		}
		return result;
	}

	public List<RecurringInvestment> findByConidForAccount(int conId) {
		List<RecurringInvestment> result = new ArrayList<>();
		for (RecurringInvAccount acc : m_investments) {
			if (StringUtils.areEqual(acc.getCustAcctNumber(), getCurrentAccountId())) {
				for (RecurringInvestment inv : acc.getInvestments()) {
					if (inv.getConid() == conId) {
						result.add(inv);
					}
				}
			}
		}
		return result;
	}

	public static String getCurrentAccountId() {
		Account account = getControl().getSelectedAccount();
		return account != null ? account.getAccountId() : null;
	}

	public List<RecurringInvestment> getAllInvestments() {
		List<RecurringInvestment> result = new ArrayList<>();
		for (RecurringInvAccount acc : m_investments) {
			result.addAll(acc.getInvestments());
		}
		return result;
	}

	/**
	 * Unlike findByConidForAccount, this searches every cached account.
	 */
	public List<RecurringInvestment> findByConidAll(int conId) {
		List<RecurringInvestment> result = new ArrayList<>();
		for (RecurringInvAccount acc : m_investments) {
			for (RecurringInvestment inv : acc.getInvestments()) {
				if (inv.getConid() == conId) {
					result.add(inv);
				}
			}
		}
		return result;
	}


	public int getInvestmentCount() {
		return countInvestments();
	}

	public boolean isAccountSupported(Account account) {
		return isAccountEligible(account);
	}

	/**
	 * A recurring investment id was asked for and has not come back yet.
	 */
	public boolean isRequestInProgress() {
		return m_idRequestPending.get();
	}

	@SuppressWarnings("SameParameterValue")
	public boolean isAccountEligible(Account account) {
		// Requires the account's own eligible flag, plus either its id among getAccountIds() or
		// allowAll; an eligible account whose id is not listed passes only when allowAll is true.
		return account != null && account.isEligible() && (getAccountIds().contains(account.getAccountId()) || allowAll.get());
	}

	public boolean isCurrentAccountEligible() {
		return isAccountEligible(getControl().getSelectedAccount());
	}

	public boolean hasEligibleAccounts() {
		AllocationDataHolder holder = getControl().getAllocationHolder();
		// True as soon as the holder has a single account or any accounts at all, whichever ids
		// they carry.
		return holder.getSingleAccount() != null
				|| !holder.getAccounts().isEmpty()
				|| allowAll.get();
	}
}
