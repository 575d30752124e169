package atws.activity.contractdetails2;

import app.contracts.DataPointMessage;
import app.contracts.HistoryListener;
import app.contracts.ItemList;
import app.contracts.PnlMessageHandler;

import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import control.Control;

import app.fix.FixMessage;

import app.logging.StringUtils;

import utils.CommonUtils2;

/**
 * Requests a P&L computation from the server and feeds the result to a bottom sheet fragment.
 * onSubscribe sends the request through Control with a handler. A text reply logs the error,
 * clears the state and shows the message. A history reply stores pnlResult and resets resultState.
 * The progress and result states reach the fragment only when one is bound. onFragmentBind shows a
 * stored result again to a fragment that binds later.
 */
public class PnlComputationSubscription extends StateBoundSubscription {
    public final String requestKey;
    public final String requestParam;
    public final String requestFilter;

    public PnlComputationSubscription(final BaseSubscription.SubscriptionKey key, String requestKey, String requestParam, String requestFilter) {
        super(key);
        this.requestKey = requestKey;
        this.requestParam = requestParam;
        this.requestFilter = requestFilter;
    }

    public final ActivityState loadingState = new ProgressState();
    public final ActivityState resultState = new ResultState();

    public ItemList pnlResult;

    @Override
    public PnLComputationBottomSheetFragment getFragment() {
        return (PnLComputationBottomSheetFragment) super.getFragment();
    }

    @Override
    public void onFragmentBind(BaseFragmentHost newTarget) {
        // A fragment that binds after the result arrived gets the stored items at once, unless
        // resultState is already current.
        if (currentState != resultState && pnlResult != null) {
            resultState.show2();
        }
    }

    public class ProgressState extends ActivityState {
        @Override
        public void dismissState() {
            setFragmentLoading(false);
        }

        @Override
        public void show2() {
            setFragmentLoading(true);
        }

        @Override
        public boolean isPending() {
            return true;
        }

        @Override
        public void onComplete() {

        }

        /**
         * The fragment may be absent while nothing is bound, so loading changes are skipped then.
         */
        public final void setFragmentLoading(boolean loading) {
            PnLComputationBottomSheetFragment fragment = PnlComputationSubscription.this.getFragment();
            if (fragment != null) {
                fragment.setLoading3(loading);
            }
        }
    }

    public class ResultState extends ActivityState {
        @Override
        public void dismissState() {

        }

        @Override
        public void show2() {
            PnLComputationBottomSheetFragment fragment = PnlComputationSubscription.this.getFragment();
            if (fragment != null) {
                // resultState is reset only after onHistory has stored pnlResult, so the result is
                // set whenever this runs along that path.
                fragment.postData(pnlResult.getItems());
            }
        }

        @Override
        public boolean isPending() {
            return true;
        }

        @Override
        public void onComplete() {

        }
    }

    @Override
    public void onUnsubscribe() {

    }

    @Override
    public void onSubscribe() {
        // requestKey is passed as command and requestParam as key, matching the parameter order of
        // requestPnl.
        requestPnl(requestKey, requestParam, requestFilter);
    }

    @Override
    public String getSubscriptionName() {
        return "PnLComputationSubscription";
    }

    public final void requestPnl(final String command, String key, String filter) {
        // loadingState is reset before sending. Success later resets resultState, and failure
        // clears the state with null.
        loadingState.reset();
        FixMessage message = DataPointMessage.create(key, command, filter);
        PnlMessageHandler handler = new PnlMessageHandler(new HistoryListener() {
            @Override
            public void onText(String text) {
                CommonUtils2.logError("Pnl computation request fail: " + text);
                PnlComputationSubscription.this.clearStateSync(null);
                PnLComputationBottomSheetFragment fragment = PnlComputationSubscription.this.getFragment();
                if (fragment != null) {
                    // A null error text is replaced by the "no items to display" string.
                    fragment.showError(text == null ? StringUtils.getString(R.string.NO_ITEMS_TO_DISPLAY) : text);
                }
            }

            @Override
            public void onHistory(ItemList result) {
                pnlResult = result;
                resultState.reset();
            }
        });
        Control.getInstance().sendMessage(message, handler);
    }
}
