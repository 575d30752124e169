/*
 * Lists what a contract details screen offers to its sections and subscriptions: the activity, its
 * inflater and fragment manager, the current record and subscription, section callbacks, and
 * notices for data loading, errors, retry, close, order side changes, legs details clicks, refresh
 * and pausing sections.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentManager;

import control.Record;

import portfolio.AccountSummaryData;

public interface ContractDetailsHost {
	
	Activity getHostActivity();
	
	LayoutInflater getLayoutInflater();
	
	boolean isSubscribed();
	
	Record getRecord();

	void showError(String error);
	
	void onClose();
	
	void onRetry();

	FragmentManager getSupportFragmentManager();
	
	CharSequence getTitle();

	ContractDetailsSubscription getContractDetailsSubscription();
	
	void onDataLoaded();

	/**
	 * closeSide tells whether the chosen side closes an existing position.
	 */
	void onOrderSideChanged(char orderSide, boolean closeSide, AccountSummaryData accountSummaryData);
	
	void onLegsDetailsClicked();
	
	void onRefreshNeeded();
	
	CdSectionCallbacks getSectionCallbacks();
	
	void onPauseSections();

}
