package alertexpiry;

import atws.app.R;
import atws.shared.activity.alerts.AbstractDateTimeField;
import atws.shared.activity.alerts.AlertActivityView;

/**
 * The expiry date and time of an alert on the alert edit screen: the date and the time open their
 * pickers, and the value is the calendar that the two make.
 */
public class ExpiryField extends AbstractDateTimeField {

    public ExpiryField(AlertActivityView provider, OrderParamListener listener) {
        super(provider.getActivity(), provider.findViewById(R.id.expiryHolder), R.id.expiryDate, R.id.expiryTime, R.id.expiryLabel, listener);
    }

    /** The date and time that the two views show. */
    @Override
    public Object getRawValue() {
        return getSelectedCalendar();
    }
}
