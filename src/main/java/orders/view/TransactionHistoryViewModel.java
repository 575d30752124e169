package orders.view;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import atws.shared.transactionhistory.TransactionHistoryMode;

/**
 * What the transaction history screen keeps across its recreation: the mode it was opened in and
 * the counter text of its orders tab, which the tab follows while the view lives.
 */
public class TransactionHistoryViewModel extends ViewModel {

    private TransactionHistoryMode mode = TransactionHistoryMode.getDefaultMode();
    private final MutableLiveData<String> ordersCounter = new MutableLiveData<>();

    public TransactionHistoryMode getMode() {
        return mode;
    }

    public void setMode(TransactionHistoryMode mode) {
        this.mode = mode != null ? mode : TransactionHistoryMode.getDefaultMode();
    }

    public String getOrdersCounter() {
        return ordersCounter.getValue();
    }

    /** The observer hears the orders counter text while the owner is active. */
    public void observe(LifecycleOwner owner, Observer<String> observer) {
        ordersCounter.observe(owner, observer);
    }
}
