package orders;

import app.contracts.ComboContract;
import app.fix.FixMessage;
import app.impact.icons.TagBitmask;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

public abstract class OrdersQueryBase extends FixMessage {
	/**
	 * The QueryOptions argument is not used.
	 */
	public OrdersQueryBase(boolean extended, QueryOptions marker) {
		this(extended);
	}

	public OrdersQueryBase(boolean extended) {
		// message type: "ll" for the extended query, "l" otherwise
		super(extended ? "ll" : "l");
	}

	public static FixMessage createQuery(final String account, final ComboContract combo, final Long orderId, final OrdersStatusFilter status, final String key, final TagBitmask showStatus, final TagBitmask hideStatus, final String filter, final String orderIds, final LiveOrderStatusFilterFlagType querySize, final Boolean onlyResting, final Integer expiredTimeFilter, final String label, final Boolean filterAlgoChildren) {
		final OrdersQueryBase result = new OrdersQueryBase(StringUtils.hasValue(orderIds), null) {

			@Override
			public void appendExtra(StringBuffer buffer) {
				// The account is appended with no null check, unlike every other field.
				AlertFieldIds.ACCOUNT.append(buffer, account);

				if (combo != null) {
					AlertFieldIds.COMBO.append(buffer, combo.getSpec());
				}

				if (orderId != null) {
					AlertFieldIds.ORDER_ID.appendNumber(buffer, orderId);
				}

				if (querySize != null) {
					// querySize is sent only when its flags form a valid bitmask, written in the
					// form TagBitmask.toBase64 produces.
					TagBitmask flags = TagBitmask.fromFlags(querySize.flagsHolder());
					if (TagBitmask.isValid(flags)) {
						AlertFieldIds.QUERY_FLAGS.append(buffer, TagBitmask.toBase64(flags));
					}
				}
				if (onlyResting != null) {
					AlertFieldIds.ONLY_RESTING.append(buffer, onlyResting);
				}
				if (expiredTimeFilter != null) {
					AlertFieldIds.EXPIRED_TIME_FILTER.appendNumber(buffer, expiredTimeFilter);
				}
				if (label != null) {
					AlertFieldIds.LABEL.append(buffer, label);
				}
				if (filterAlgoChildren != null) {
					AlertFieldIds.FILTER_ALGO_CHILDREN.append(buffer, filterAlgoChildren);
				}
				// A status filter is sent only if it is non-null and its shouldSend returns true.
				if (status != null && status.shouldSend()) {
					AlertFieldIds.ORDER_STATUS.append(buffer, status.value());
				}
				if (key != null) {
					AlertFieldIds.KEY.append(buffer, key);
				}
				// showStatus and hideStatus get no null check here; TagBitmask.isValid alone
				// decides whether they are sent.
				if (TagBitmask.isValid(showStatus)) {
					AlertFieldIds.SHOW_STATUS.append(buffer, TagBitmask.toBase64(showStatus));
				}
				if (TagBitmask.isValid(hideStatus)) {
					AlertFieldIds.HIDE_STATUS.append(buffer, TagBitmask.toBase64(hideStatus));
				}
				if (filter != null) {
					AlertFieldIds.FILTER.append(buffer, filter);
				}
				if (orderIds != null) {
					AlertFieldIds.ORDER_IDS.append(buffer, orderIds);
				}

			}
		};
		result.addNewId();
		return result;
	}
}
