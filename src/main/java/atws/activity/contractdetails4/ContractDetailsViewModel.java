/*
 * Holds one untyped MutableLiveData created with the view model, so it outlives configuration
 * changes of its owner.
 */
package atws.activity.contractdetails4;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class ContractDetailsViewModel extends ViewModel {

    public final MutableLiveData liveData;

    public ContractDetailsViewModel() {
        liveData = new MutableLiveData();
    }

    public final MutableLiveData getLiveData() {
        return liveData;
    }
}
