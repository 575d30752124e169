package app.base3;

import atws.shared.orders.OrderStatus;
import java.util.Collections;
import java.util.List;

import app.logging.StringUtils;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import app.model.ColumnItem;

import orders.OrderRecord;

import ui.color.Color2;

import utils.LongSeries;
import utils.StringHelper;

/**
 * ColumnItem wrapping one OrderRecord; it is also a LongSeries over order id, conid and cached
 * conids.
 */
public abstract class BaseOrderRow extends ColumnItem implements LongSeries {

	public OrderRecord order;
	public Long[] conids;
	public int sequence;
	public boolean placeholder;

	public BaseOrderRow(OrderRecord order, BaseOrderRow oldRow) {
		this.order = order;
		// Rebuilding from an old row keeps its cached conids and sequence.
		if (oldRow != null) {
			conids = oldRow.getAll();
			sequence = oldRow.getSequence();
		}
	}

	@Override
	public void setLimit(int seq) {
		sequence = seq;
	}

	@Override
	public boolean hasValues() {
		return order.hasOrderId();
	}

	public String getDescription() {
		return order.getSecurityType();
	}

	@Override
	public Long getLast() {
		// Only getLast, getOption and getSettlementCurrency allow a null order; the other getters
		// assume one is set.
		return order == null ? null : order.getConId();
	}

	public int getSequence() {
		return sequence;
	}

	@Override
	public void setAll(Long[] conids) {
		this.conids = conids;
	}


	public String getTransmitText() {
		return order.getTransmit();
	}

	public String getCustomerName() {
		return order.getCustomer();
	}

	public int getColor() {
		String option = order.getOption();
		// The option text is parsed as a hex color; null gives white.
		return option == null ? Color2.WHITE : Color2.parseHex(option);
	}

	/** The colour the order's status is drawn in. */
	public int getStatusColor() {
		return getColor();
	}

	/** The one-line detail of the order for compact rows: its quantity text. */
	public String getDetailText() {
		return getQuantityText();
	}

	public String getOption() {
		return order == null ? null : order.getOption();
	}

	/** The colour of the order's status icon, as its hex text (null: none). */
	public String getIconStatus() {
		return getOption();
	}

	/**
	 * Quantity (or commission when no quantity is set) followed by " @ " and the exchange;
	 * missing parts are shown as "--".
	 */
	public String getQuantityText() {
		StringBuilder bf = new StringBuilder();
		String quantity = order.getNote();
		if (StringUtils.isEmpty(quantity)) {
			Number number = order.getCommission();
			// A zero commission counts as missing. For example, note "100" with an empty exchange
			// gives "100 @ --"; an empty note, commission 0 and exchange "X" give "-- @ X".
			if (number != null && number.intValue() != 0) {
				bf.append(number.toString());
			} else {
				bf.append("--");
			}
		} else {
			bf.append(quantity);
		}
		bf.append(" @ ");
		String exchange = order.getExchange();
		bf.append(!StringUtils.isEmpty(exchange) ? exchange : "--");
		return bf.toString();
	}

	@Override
	public Long getFirst() {
		return order.getOrderId();
	}

	public String getStrategy() {
		return order.getStrategy();
	}

	public Character getMarketChar() {
		return order.getMarketChar();
	}

	public String getDisplayName() {
		String sym;
		// Future codes use the trigger. Otherwise the first non-empty of resolved symbol, trade id
		// and trigger wins.
		if (SecurityType.isFutureCode(order.getAccountId())) {
			sym = order.getTrigger();
		} else {
			sym = order.getResolvedSymbol();
			if (!StringUtils.isNotEmpty(sym)) {
				sym = order.getTradeId();
			}
			if (!StringUtils.isNotEmpty(sym)) {
				sym = order.getTrigger();
			}
		}
		ComboContract contract = order.getContract();
		// Contracts with legs get the secondary text appended after a space.
		if (contract != null && contract.hasLegs()) {
			String transmitText = order.getSecondary();
			if (!StringUtils.isEmpty(transmitText)) {
				sym = StringHelper.concat3(sym, " ", transmitText);
			}
		}
		return sym;
	}

	public String getFilterValue() {
		return order.getFilter();
	}

	@Override
	public Long getMin() {
		return order.getMinValue();
	}

	public String getHedgeType() {
		return order.getHedgeType();
	}

	@Override
	public Long[] getAll() {
		return conids;
	}

	public String getSettlementCurrency() {
		return order == null ? null : order.getSettlementCurrency();
	}

	public OrderRecord getOrder() {
		return order;
	}

	/**
	 * Set on a row that only holds the place of the orders still to come.
	 */
	public void setPlaceholder(boolean placeholder) {
		this.placeholder = placeholder;
	}

	@Override
	public boolean isPlaceholder() {
		return placeholder;
	}

	public OrderRecord getOrderRecord() {
		return getOrder();
	}

	public OrderRecord orderRecord() {
		return getOrder();
	}

	public Long getOrderId() {
		return orderId();
	}

	/** The id of the row for a list: the order id, or -1 without one. */
	public long getId() {
		Long id = orderId();
		return id != null ? id : -1L;
	}

	/** The trade action code of the order: its side (B or S), or null. */
	public Character getActionCode() {
		return order != null ? order.side() : null;
	}

	public String getStatus() {
		return order != null ? order.getOrderStatus() : null;
	}

	public String status() {
		return getStatus();
	}

	/** The trade action code of the order (as getActionCode). */
	public Character side() {
		return getActionCode();
	}

	/** The colour the order's status is drawn in, as its hex text. */
	public String getStatusColorHex() {
		return order != null ? order.getOption() : null;
	}

	/** The account of the order. */
	public String getAccount() {
		return order != null ? order.account() : null;
	}

	public Long orderId() {
		return order != null ? order.getOrderId() : null;
	}

	public Long parentOrderId() {
		return order != null ? order.getParentOrderId() : null;
	}

	/**
	 * Filled, cancelled, inactive or rejected: the order no longer works.
	 */
	public boolean isCompleted() {
		return order != null && OrderStatus.isCompleted(order.getOrderStatus());
	}

	public String getSymbol() {
		return order != null ? order.getSymbol() : null;
	}

	/**
	 * Key of the group this row heads; plain order rows head none.
	 */
	public String getGroupKey() {
		return null;
	}

	public boolean isOcaGroupRow() {
		return getGroupKey() != null;
	}

	public boolean isExpandable() {
		return false;
	}

	public List<String> getChildRows() {
		return Collections.emptyList();
	}

	public void setOrder(OrderRecord order) {
		// The extra tag moves from the old order to the new one; a null new order drops it.
		String extraTag = this.order != null ? this.order.getExtraTag() : null;
		this.order = order;
		if (order != null) {
			order.setExtraTag(extraTag);
		}
	}

}
