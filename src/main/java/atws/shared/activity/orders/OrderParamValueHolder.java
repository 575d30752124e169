/*
 * Wraps one order parameter value together with a mutable state that starts as Initialized.
 * Equality and hash code depend only on the value, never on the state, and equality requires the
 * same class on both sides.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

public class OrderParamValueHolder {
    public ParameterState state = ParameterState.Initialized;
    public final Object value;

    public enum ParameterState {
        Initialized,
        Uninitialized,
        Error,
    }

    public OrderParamValueHolder(final Object value) {
        this.value = value;
    }

    public Object getData() {
        return getValue();
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equals = false;
        if(this == obj){
            equals = true;
        }else if(obj == null) {
            equals = false;
        }else if(getClass() != obj.getClass()) {
            equals = false;
        }else {
            final OrderParamValueHolder other = (OrderParamValueHolder) obj;
            // The values are compared through StringUtils.equal; the state plays no part.
            equals = StringUtils.equal(value,other.getValue());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, consistent with equals, which looks only at the value.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("value").append('=').append(value == null ? "null" : value.toString());
        return sb.toString();
    }
}
