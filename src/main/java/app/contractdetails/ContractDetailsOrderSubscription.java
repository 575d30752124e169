/*
 * Shows one contract's orders in contract details. The constructor builds an OrdersTableRow for
 * the contract, puts a specific status filter on its JaltaVioTableModel subscription and registers
 * itself with SubscriptionMgr. Subscribing shows the model and listens to the recurring investment
 * manager; each change posts a rerun of the load hooks on the current rows, then a refresh. Bind
 * and unbind update or clear the orders fragment's header, and destroying the fragment destroys
 * the model.
 */
package app.contractdetails;

import app.attrs.SubscriptionMgr;

import app.contracts.ComboContract;

import androidx.fragment.app.Fragment;

import app.impact.icons.MarketDataField;

import app.base3.JaltaVioTableModel;

import resources.StringResources;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractDetailsRows;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.app.R;
import atws.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.orders.ContractOrdersFragment;
import atws.shared.recurringinvestment.RecurringInvListener;
import atws.shared.recurringinvestment.RecurringInvestmentManager;

import control.Record;

import jaltavio.OrdersTableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.OrdersStatusFilter;

public class ContractDetailsOrderSubscription extends StateBoundSubscription {
	/**
	 * Market data fields, copied into a new list for the model's linked order types.
	 */
	public static final List orderStatusTypes = Arrays.asList(
			MarketDataField.DESCRIPTION,
			MarketDataField.STRIKE,
			MarketDataField.EXPIRATION,
			MarketDataField.LOCAL_SYMBOL,
			MarketDataField.EXCHANGE,
			MarketDataField.CONTRACT_MONTH,
			MarketDataField.CURRENCY,
			MarketDataField.TRADING_CLASS1);

	private final OrdersTableRow ordersModel;

	public final RecurringInvListener orderListener = new RecurringInvListener() {
		@Override
		public void onChanged() {
			ordersModel.postToUi(this::refreshOrders);
		}

		// Reruns the before-update and load hooks on the rows already held, without a new request,
		// then refreshes.
		public final void refreshOrders() {
			((JaltaVioTableModel) ordersModel.getSubscription()).reloadRows(ordersModel.getRows());
			ordersModel.refresh();
		}
	};

	public ContractDetailsOrderSubscription(BaseSubscription.SubscriptionKey key,
											Record contract,
											ContractDetailsViewModel viewModel) {
		super(key);
		// A fresh modifiable copy is passed, so the shared static list itself is not handed over.
		ordersModel = createOrdersModel(contract, new ArrayList<>(orderStatusTypes), viewModel);
		((JaltaVioTableModel) ordersModel.getSubscription()).setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
		SubscriptionMgr.setSubscription(this);
	}

	@Override
	public String getSubscriptionName() {
		return "ContractDetailsOrderSubscription";
	}

	@Override
	public void onFragmentDestroy(BaseFragmentHost host) {
		ordersModel.destroy();
		super.onFragmentDestroy(host);
	}

	@Override
	public void onFragmentUnbind(BaseFragmentHost host) {
		Fragment fragment = host.getFragment4();
		if (fragment instanceof BaseContractDetailsOrdersFragment) {
			ContractOrdersFragment ordersFragment = (BaseContractDetailsOrdersFragment) fragment;
			// The header is touched only when the fragment has a layout resource id above zero.
			if (ordersFragment.getLayoutResId() > 0) {
				ordersFragment.clearHeader();
			}
		}
		super.onFragmentUnbind(host);
	}

	@Override
	public void onFragmentBind(BaseFragmentHost host) {
		super.onFragmentBind(host);
		Fragment fragment = host.getFragment4();
		if (fragment instanceof BaseContractDetailsOrdersFragment) {
			ContractOrdersFragment ordersFragment = (BaseContractDetailsOrdersFragment) fragment;
			if (ordersFragment.getLayoutResId() > 0) {
				ordersFragment.updateHeader();
			}
		}
	}

	@Override
	public void onSubscribe() {
		// onShow runs only when no refresh is pending, while onUnsubscribe calls onHide only when
		// one is pending.
		if (!ordersModel.isRefreshPending()) {
            ordersModel.onShow();
        }
		RecurringInvestmentManager.getInstance().addListener(orderListener);
	}

	@Override
	public void onUnsubscribe() {
		if (ordersModel.isRefreshPending()) {
            ordersModel.onHide();
        }
		RecurringInvestmentManager.getInstance().removeListener(orderListener);
	}

	public OrdersTableRow createOrdersModel(Record contract,
											List linkedOrderTypes,
											ContractDetailsViewModel viewModel) {
		// An anonymous subclass fixes the tag and empty messages and builds ContractDetailsRows as
		// its subscription.
		OrdersTableRow model = new OrdersTableRow(contract.getContract(), linkedOrderTypes) {
			@Override
			public String getTag() {
				return "ContractDetailsOrderSubscription.ContractJaltaVioTableModel";
			}

			@Override
			public String getEmptyMessage() {
				return StringResources.getString(R.string.NO_ORDERS);
			}

			@Override
			public List getSupportedOrderTypes() {
				// Each call builds a new list: the base types followed by every supported status.
				List requestFields = new ArrayList(super.getSupportedOrderTypes());
                requestFields.addAll(OrdersTableRow.SUPPORTED_STATUSES);
                return requestFields;
			}

			@Override
			public String getEmptyMessage2() {
				return "cd";
			}

			@Override
			public JaltaVioTableModel createSubscription(ComboContract contract,
															List statuses,
															int size) {
				// The model is passed as both of the first two arguments, and the view model is
				// captured from the enclosing call.
				return new ContractDetailsRows(this,
						this,
						contract,
						getSupportedOrderTypes(),
						statuses,
						size,
						getUnsupportedKey(),
						getEmptyMessage2(),
						viewModel);
			}
		};
		return model;
	}

	public OrdersTableRow getOrdersModel() {
		return ordersModel;
	}
}
