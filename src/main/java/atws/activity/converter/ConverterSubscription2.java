/*
 * Extends ConverterSubscription with the wiring to a ConverterFragment. On bind it takes the
 * fragment's chart listener, data-refresh callbacks and balance alert callback, then replays
 * already-loaded instrument lists and the last impact preview; on unbind it drops them. Account
 * selection is tracked between onStartView and onStopView. A change that arrives with no fragment
 * is remembered in pendingAccountUpdate and applied at the next bind. Impact previews reach the
 * fragment only when it is added and ready to convert, failures show a toast on the UI thread, and
 * chart selection is forwarded through ChartListener with primaryPair or null.
 */
package atws.activity.converter;

import currency.Currency2;
import currency.CurrencyPair;

import account.Account;
import account.AccountFilter;

import android.widget.Toast;

import app.currency.ConverterChartFragmentSubscription;
import app.logging.StringUtils;
import app.nav.AppFacade;
import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import resources.StringResources;

import control.Control;

import order.state.OrderPreviewSession.ImpactPreviewResponse;

import utils.SmartLogger;

public class ConverterSubscription2 extends ConverterSubscription {

    /**
     * Set through setChartRequest, which also registers it as a child subscription.
     */
    public ConverterChartFragmentSubscription chartRequest;

    public ChartListener chartListener;

    /**
     * Set when the account changes while no fragment is attached; cleared and acted on in
     * onFragmentBind.
     */
    public boolean pendingAccountUpdate;
    public AccountFilter accountListener = new AccountFilter() {

        @Override
        public void accountSelected(Account selectedAccount) {
            // With a fragment present, the change is shown and the converter reset immediately.
            // Otherwise it is deferred until the next bind.
            ConverterFragment converterFragment = getFragmentHost();
            if (converterFragment != null) {
                converterFragment.notifyAccountChanged(selectedAccount);
                converterFragment.resetConverterState();
            } else {
                pendingAccountUpdate = true;
            }
            resubscribe();
        }
    };

    public ConverterSubscription2(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public void onTransmitBlocked() {
        ConverterFragment converterFragment = getFragmentHost();
        if (converterFragment != null) {
            converterFragment.restartChartView();
        }
    }

    @Override
    public void onAmountNeeded(boolean fromFlag) {
        // Whichever side asked for an amount gets a default of 1.
        Double defaultAmount = 1D;
        if (fromFlag) {
            setFromAmount(defaultAmount);
        } else {
            setToAmount(defaultAmount);
        }
    }

    @Override
    public void onStateReset() {
        super.onStateReset();
        onTransmitBlocked();
    }

    @Override
    public void clearStateSync(StateBoundSubscription.ActivityState state) {
        // When the current table is a message dialog state, the chart view is restarted before the
        // base class clears the state.
        if (getTable() instanceof StateBoundSubscription.MessageDialogState) {
            onTransmitBlocked();
        }
        super.clearStateSync(state);
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost fragmentHost) {
        super.onFragmentUnbind(fragmentHost);
        // Cleared after the base unbind so later refreshes, chart updates and alerts reach no fragment.
        fromRefreshCallback = null;
        toRefreshCallback = null;
        chartListener = null;
        alertCallback = null;
    }

    @Override
    public void onFragmentBind(BaseFragmentHost fragmentHost) {
        super.onFragmentBind(fragmentHost);
        ConverterFragment converterFragment = getFragmentHost();
        if (converterFragment != null) {
            chartListener = converterFragment.getChangeListener();
            // The wiring is crossed: fromRefreshCallback gets the fragment's to-data listener and
            // toRefreshCallback its from-data listener. The checks below follow the same pairing,
            // so loaded fromPositiveInstruments trigger toRefreshCallback.
            fromRefreshCallback = converterFragment.getToDataListener();
            toRefreshCallback = converterFragment.getFromDataListener();
            alertCallback = converterFragment.getBalanceListener();
            if (!fromPositiveInstruments.isEmpty()) {
                toRefreshCallback.refresh();
            }
            if (!toPositiveInstruments.isEmpty()) {
                fromRefreshCallback.refresh();
            }
            // Read once into a local so the test and the apply use the same response.
            ImpactPreviewResponse impact = lastImpact;
            // A deferred account change takes priority: the converter is reset, and the stored
            // impact is not reapplied in that case.
            if (pendingAccountUpdate) {
                pendingAccountUpdate = false;
                converterFragment.notifyAccountChanged(Control.getInstance().getSelectedAccount());
                converterFragment.resetConverterState();
            } else if (impact != null && fragmentHost instanceof ConverterFragment) {
                converterFragment.applyImpactResult(impact);
            }
            refreshViews();
        }
    }

    public void subscribeChart(Currency2 currencyFrom, Currency2 currencyTo) {
        SmartLogger.logDebug(
                "ConverterSubscription.subscribeChart: from=" + currencyFrom + "; to=" + currencyTo
                        + " selected=" + primaryPair);
        // Copied to a local so the null check and the call use the same reference, even if unbind
        // clears the field in between.
        ChartListener chartListener = this.chartListener;
        if (chartListener != null) {
            chartListener.onPairSelected(primaryPair);
        }
    }

    @Override
    public void onImpactPreviewReceived(final ImpactPreviewResponse impact) {
        ConverterFragment converterFragment = getFragmentHost();
        // The result is ignored when the fragment is not added or the converter is not ready to
        // convert.
        if (converterFragment != null && converterFragment.isAdded() && isReadyToConvert()) {
            converterFragment.applyImpactResult(impact);
        }
    }

    @Override
    public void onStartView() {
        // The account listener is added before the base start logic runs.
        Control.getInstance().addAccountListener(accountListener);
        super.onStartView();
    }

    @Override
    public void onImpactPreviewFailed(final String errorMessage) {
        // Posted to the UI thread because Toast needs it. A null or empty message falls back to
        // the generic impact failure string.
        postToUi(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(AppFacade.getPlatformAccess().getContext(),
                        StringUtils.isNotEmpty(errorMessage) ? errorMessage : StringResources.getString(atws.app.R.string.FAILED_TO_GET_IMPACT), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onStopView() {
        Control.getInstance().removeAccountListener(accountListener);
        super.onStopView();
    }

    @Override
    public String getSubscriptionName() {
        // Returns the base class name, not this class's name.
        return "ConverterSubscription";
    }

    @Override
    public void clearImpact() {
        super.clearImpact();
        ConverterFragment converterFragment = getFragmentHost();
        if (converterFragment != null) {
            // After the base clears the impact, the fragment is asked to redraw for the reset
            // state.
            converterFragment.refreshAfterReset();
        }
    }

    public void unsubscribeChart() {
        SmartLogger.logDebug("ConverterSubscription.unsubscribeChart() selectedCurrencyPair=" + primaryPair);
        ChartListener chartListener = this.chartListener;
        if (chartListener != null) {
            // A null pair tells the chart to drop its selection.
            chartListener.onPairSelected(null);
        }
    }

    @Override
    public ConverterFragment getFragmentHost() {
        // The cast fails if the host is anything other than a ConverterFragment.
        return (ConverterFragment) super.getFragmentHost();
    }

    public ConverterChartFragmentSubscription getChartRequest() {
        return chartRequest;
    }

    public void setChartRequest(ConverterChartFragmentSubscription chartRequest) {
        this.chartRequest = chartRequest;
        addSubscription(chartRequest);
    }

    public interface ChartListener {

        void onPairSelected(CurrencyPair pair);
    }
}
