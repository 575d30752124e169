package fixtags;

import app.xml.tags.AlertFieldIds;

/**
 * The fields of an orders-table row that the post-trade row filter reads, under the names its code
 * uses: the order id and the id of the parent order (attached orders). They are the fields of the
 * tag dictionary that app.order.OrderRecord decodes an order from.
 */
public final class FixTags {

    public static final AlertFieldIds.LongFieldDescriptor top4940 = AlertFieldIds.ORDER_ID;

    public static final AlertFieldIds.IntKeyDescriptor top6509 = AlertFieldIds.PARENT_ORDER_ID;

    private FixTags() {
    }
}
