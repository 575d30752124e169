/*
 * Bottom sheet listing the PnL computation for one field of a contract, optionally for one
 * account. newInstance packs these values into arguments, and getSubscription lazily builds the
 * PnlComputationSubscription from them. The subscription may call postData or showError off the UI
 * thread; both hop to the host activity's UI thread to fill the list or toast and dismiss.
 * Lifecycle callbacks are delegated to a BaseFragmentLogic presenter created in onCreate, so host
 * lookups work only after onCreate. createContentView supplies rootView, and onViewCreated wires
 * the list adapter that showItems needs.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import java.util.List;

import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;

public class PnLComputationBottomSheetFragment extends TwsBottomSheetDialogFragment implements BaseFragmentHost {

	public PnlComputationSubscription model;
	public BaseFragmentLogic presenter;
	public PnlComputationListAdapter adapter;
	/**
	 * Key passed to the subscription, named after this class and also exposed through getLogger2.
	 */
	public final BaseSubscription.SubscriptionKey logger3 = new BaseSubscription.SubscriptionKey(PnLComputationBottomSheetFragment.class.getName());

	public View contentContainer;
	public View loadingView;
	public View rootView;

	/**
	 * The account is stored only when given; getString then returns null for the missing key, so
	 * the subscription receives a null account.
	 */
	public static PnLComputationBottomSheetFragment newInstance(String fieldId, String conidExch, String accountId) {
		PnLComputationBottomSheetFragment fragment = new PnLComputationBottomSheetFragment();
		Bundle args = new Bundle();
		args.putString("BUNDLE_FIELD_ID", fieldId);
		args.putString("BUNDLE_CONID_EXCH", conidExch);
		if (accountId != null)
			args.putString("BUNDLE_ACCOUNT", accountId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Called with result rows; if no host activity is available the rows are dropped.
	 */
	public void postData(final List list) {
		Activity hostActivity = getHostActivity();
		if (hostActivity != null) {
			hostActivity.runOnUiThread(() -> showItems(list));
		}
	}

	@Override
	public String getSubscriptionName() {
		return "PnLComputationBottomSheetFragment";
	}

	@Override
	public boolean onDialogAction(int id, Dialog dialog, Bundle args) {
		return false;
	}

	@Override
	public PnlComputationSubscription getSubscription() {
		// Built once from the arguments set by newInstance; setModel can replace it.
		if (model == null) {
			BaseBundle b = getArguments();
			String fieldId = b.getString("BUNDLE_FIELD_ID");
			String conidExch = b.getString("BUNDLE_CONID_EXCH");
			String accountId = b.getString("BUNDLE_ACCOUNT");
			model = new PnlComputationSubscription(logger3, fieldId, conidExch, accountId);
		}

		return model;
	}

	/**
	 * Needs onViewCreated to have run, since contentContainer and adapter are created there.
	 */
	public final void showItems(List list) {
		contentContainer.setVisibility(View.VISIBLE);
		adapter.setItems(list);
	}

	/**
	 * Shows the message on the given activity, then closes the sheet.
	 */
	public final void showErrorAndDismiss(Activity hostActivity, String errorMessage) {
		Toast.makeText(hostActivity, errorMessage, Toast.LENGTH_LONG).show();
		dismiss();
	}

	@Override
	public Activity getHostActivity() {
		// Delegates to the presenter, which exists only after onCreate.
		return presenter.getHostActivity();
	}

	public void setLoading3(boolean isLoading) {
		BaseUIUtil.setVisibleOrGone(loadingView, isLoading);
	}

	/**
	 * Runs on the UI thread when a host activity exists; otherwise the error is dropped and the
	 * sheet stays open.
	 */
	public void showError(final String errorMessage) {
		Activity hostActivity = getHostActivity();
		if (hostActivity != null) {
			hostActivity.runOnUiThread(() -> showErrorAndDismiss(hostActivity, errorMessage));
		}
	}

	public void setModel(PnlComputationSubscription model) {
		this.model = model;
	}

	public BaseSubscription.SubscriptionKey getLogger2() {
		return logger3;
	}

	@Override
	public View findViewById(int id) {
		// After onDestroyView clears rootView, lookups log a trace and return null.
		if (rootView == null) {
			CommonUtils2.logErrorWithCause("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
			return null;
		}
		return rootView.findViewById(id);
	}

	@Override
	public BaseFragmentLogic getFooter() {
		return presenter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = new BaseFragmentLogic(this, null);
	}

	@Override
	public void onDestroyView() {
		// rootView is cleared before the superclass teardown, so findViewById returns null from
		// this point on.
		rootView = null;
		super.onDestroyView();
		presenter.detachSubscription();
	}

	@Override
	public void onPause() {
		super.onPause();
		presenter.hide();
	}

	@Override
	public void onResume() {
		super.onResume();
		presenter.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		presenter.pauseSubscription();
	}

	@Override
	public void onStop() {
		super.onStop();
		presenter.onShowHook();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loadingView = view.findViewById(R.id.loading);

		contentContainer = view.findViewById(R.id.pnl_computation_container);

		RecyclerView additionalInfo = view.findViewById(R.id.field_additional_info);

		// The adapter must exist before any data arrives, because showItems passes rows straight
		// to it.
		adapter = new PnlComputationListAdapter(view.getContext());
		additionalInfo.setAdapter(adapter);
		additionalInfo.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

		// Binds the "learn more" view to the "mobile_pnl" FAQ entry.
		LinksUtils2.bindFaqClickForId(view.findViewById(R.id.learn_more), "mobile_pnl", R.string.PNL_FAQ_WEB_VIEW_CAPTION);

		new PrivacyModeSnackbar().showInFragment(this, rootView);
	}

	@Override
	public Fragment getFragment4() {
		return this;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup view, Bundle savedInstanceState) {
		// Inflated without attaching to the parent; this view becomes rootView, which findViewById
		// and the privacy snackbar use.
		rootView = inflater.inflate(R.layout.pnl_computation_bottom_sheet, view, false);
		return rootView;
	}
}
