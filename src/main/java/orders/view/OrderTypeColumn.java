/*
 * Left-aligned column showing an order's type, headed TYPE in display while its title is
 * ORDER_TYPE_2, and refreshed by the tag20 field.
 */
package orders.view;

import align.Alignment;

import atws.app.R;

import app.logging.StringUtils;

import jaltavio.LiveOrderRow;
import jaltavio.TextColumnBase;

import app.impact.icons.MarketDataField;

import orders.OrderTypeToken;

import resources.ResourceUtils;

public class OrderTypeColumn extends TextColumnBase {
    public OrderTypeColumn() {
        super("o.ty", WEIGHT, 5, ResourceUtils.getString(R.string.ORDER_TYPE_2));

        setAlignment(Alignment.START);
    }

    public static final int WEIGHT = ResourceUtils.getInteger(R.integer.orders_type_column_weight);

    @Override
    public String getDisplayText() {
        return ResourceUtils.getString(R.string.TYPE);
    }

    @Override
    public String getText(LiveOrderRow f) {
        String algoName = f.getOrder().getAlgoName();
        // An algo name, when non-empty, takes precedence over the allocation code.
        if (StringUtils.isNotEmpty(algoName)) {
            return algoName;
        }
        String allocation = f.getOrder().getAllocation();
        OrderTypeToken token = OrderTypeToken.fromCode(allocation);
        // If the allocation code maps to the empty token, the raw code is shown instead of a
        // display name.
        return OrderTypeToken.isEmptyToken(token) ? allocation : token.getDisplayName();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketDataField.tag20};
    }
}
