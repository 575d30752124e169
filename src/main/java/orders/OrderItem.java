/*
 * An order record with many nullable boxed fields, built either through the long constructor or
 * from order fields through createOrder. Children added with addChild and attachments set with
 * setAttachments form a tree that serializeTo writes into one OrderSubmitMessage depth-first,
 * while findFirstBuyChild and findFirstSellChild search only the direct children, by order type.
 * Equality and hashing cover most fields, and metadata is a per-item OrderRequestPayload reached
 * through loadMetadata, addMetadata and getMetadataText.
 */
package orders;

import app.xml.tags.AlertFieldIds;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class OrderItem implements Serializable {

	/**
	 * Only the constructor's side argument reaches this; createOrder leaves it null.
	 */
	public final Character sideCode;

	public String accountCode;

	public Long timestamp;

	/**
	 * An OrderTypeToken code; isBuyOrder and isSellOrder turn it back into a token with fromCode.
	 */
	public final String orderTypeCode;

	public String accountName;

	public final String instrument;

	public final Double tradePrice;

	public final Double markPrice;

	public final Double bidPrice;

	public final Double highPrice;

	public final Double lowPrice;

	public final Double openPrice;

	public final Double closePrice;

	public final String currency;

	public final String suffix;

	public final String venue;

	public final String region;

	/**
	 * Final, so it is fixed at construction; updateAccount's prefix argument goes to extraCode
	 * instead.
	 */
	public final Character prefix;

	public final Boolean visible;

	public String memo;

	public String displayName;

	public final Boolean alerted;

	public Boolean flag;

	public final Double targetPrice;

	public Character extraCode;

	public Boolean reserved;

	public Long sequenceNumber;

	public Boolean approved;

	public Double stopPrice;

	public String comment;

	public String notes;

	public String reference;

	public Double trailingAmount;

	public Boolean hidden;

	public boolean selected;

	public String detail;

	public Long expirationTime;

	public Boolean enabled;

	public String summary;

	public String label;

	public String tooltip;

	public Integer quantity;

	public final boolean draft;

	/**
	 * Read only by serializeTo, which adds a PINNED field when true; not part of equals or
	 * hashCode.
	 */
	public boolean pinned;

	/**
	 * Null until the first addChild. Every element must be an OrderItem, since serializeTo and the
	 * find methods cast each one.
	 */
	public LinkedList children;

	/**
	 * Elements must be OrderItem, since serializeTo casts them; null and empty both mean no
	 * attachment fields are written.
	 */
	public List attachments;

	/**
	 * Sent by serializeTo only when attachments is non-empty; not part of equals.
	 */
	public String groupKey;

	public String contactInfo;

	public String ownerName;

	/**
	 * Created with the item and never replaced; loadMetadata and addMetadata change its contents
	 * in place, and equals compares it with the other item's.
	 */
	public final OrderRequestPayload metadata = new OrderRequestPayload();

	/**
	 * For a modification: whether the attached child orders change with this one. Null leaves the
	 * server's default.
	 */
	public Boolean modifyChildren;

	/**
	 * For an allocation order: the change of the allocation percentage. Null when none.
	 */
	public Double allocationPctChange;

	/**
	 * Stores each argument in the field of matching name, except that bidPricePrice goes to
	 * bidPrice and side to sideCode; every other field starts null or false, apart from metadata.
	 */
	public OrderItem(String accountCode, String accountName, Character prefix, Double bidPricePrice, Double markPrice, String orderTypeCode, Double tradePrice, Double highPrice, Double lowPrice, Double openPrice, Double closePrice, String suffix, String venue, String region, Long timestamp, Boolean visible, Character side, String comment, String memo, Boolean alerted, Double targetPrice, String currency, String detail, Boolean reserved, boolean draft, String instrument) {
		super();
		this.accountCode = accountCode;
		this.accountName = accountName;
		this.prefix = prefix;
		this.bidPrice = bidPricePrice;
		this.markPrice = markPrice;
		this.orderTypeCode = orderTypeCode;
		this.tradePrice = tradePrice;
		this.highPrice = highPrice;
		this.lowPrice = lowPrice;
		this.openPrice = openPrice;
		this.closePrice = closePrice;
		this.suffix = suffix;
		this.venue = venue;
		this.region = region;
		this.timestamp = timestamp;
		this.visible = visible;
		this.sideCode = side;
		this.comment = comment;
		this.memo = memo;
		this.alerted = alerted;
		this.targetPrice = targetPrice;
		this.currency = currency;
		this.detail = detail;
		this.reserved = reserved;
		this.draft = draft;
		this.instrument = instrument;
	}


	/**
	 * Builds an item from order fields by position, so several arguments land in differently named
	 * fields: side in prefix, orderId in bidPrice, symbol in suffix, text in comment,
	 * orderExpirationDate in memo and comment in detail; sideCode, markPrice, the other prices,
	 * venue, region, timestamp, targetPrice and currency stay null.
	 */
	public static OrderItem createOrder(String accountCode, String accountName, Double orderId, Character ordStatus, Double orderQty, String clOrdId, OrderTypeToken orderType, char side, double price, double avePx, String text, String orderExpirationDate, String symbol, Boolean alerted, Boolean visible, String comment, Boolean reserved, boolean draft, String instrument) {
		// Double.MAX_VALUE means no price. Example: LIMIT with price 101.5 gives tradePrice 101.5
		// and no highPrice; STOP_LIMIT with price 101.5 and avePx 100.0 sets both; STOP keeps only
		// avePx, in highPrice.
		OrderItem item = new OrderItem(accountCode, accountName, side, orderId, null, orderType.getCode(), price != Double.MAX_VALUE && OrderItem.isBuyToken(orderType) ? price : null, avePx != Double.MAX_VALUE && OrderItem.isSellToken(orderType) ? avePx : null, null, null, null, symbol, null, null, null, visible, null, text, orderExpirationDate, alerted, null, null, comment, reserved, draft, instrument);
		// The remaining values go through setters: clOrdId to displayName, ordStatus to extraCode,
		// orderQty to stopPrice.
		item.setDisplayName(clOrdId);
		item.setExtraCode(ordStatus);
		item.setStopPrice(orderQty);
		return item;
	}


	/**
	 * Same value as getBidPrice.
	 */
	public Double getBid() {
		return bidPrice;
	}

	public Boolean getModifyChildren() {
		return modifyChildren;
	}

	public Double getAllocationPctChange() {
		return allocationPctChange;
	}

	public String getRegion() {
		return region;
	}


	public String getDisplayName() {
		return displayName;
	}


	public Boolean getHidden() {
		return hidden;
	}


	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}


	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}


	public Double getClosePrice() {
		return closePrice;
	}


	public Boolean getEnabled() {
		return enabled;
	}


	public String getCurrency() {
		return currency;
	}


	/**
	 * The primitive is boxed, so getEnabled returns null only until this is first called.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	public boolean isDraft() {
		return draft;
	}


	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}


	public Boolean getReserved() {
		return reserved;
	}


	public Double getTradePrice() {
		return tradePrice;
	}


	public Double getTargetPrice() {
		return targetPrice;
	}

	public String getComment() {
		return comment;
	}


	public void setComment(String comment) {
		this.comment = comment;
	}


	public Long getExpirationTime() {
		return expirationTime;
	}


	public Long getSequenceNumber() {
		return sequenceNumber;
	}


	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Boolean getFlag() {
		return flag;
	}


	public void setFlag(Boolean flag) {
		this.flag = flag;
	}


	public String getReference() {
		return reference;
	}


	public void setReference(String reference) {
		this.reference = reference;
	}


	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}


	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}


	/** The one-cancels-another group the order is staged in, null when none. */
	public String ocaGroup;

	public void setOcaGroup(String ocaGroup) {
		this.ocaGroup = ocaGroup;
	}


	public Double getLowPrice() {
		return lowPrice;
	}


	public Double getOpenPrice() {
		return openPrice;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	public boolean isSelected() {
		return selected;
	}


	/**
	 * Same value as getSideCode.
	 */
	public Character side() {
		return sideCode;
	}

	public Character getSideCode() {
		return sideCode;
	}


	public String getAccountCode() {
		return accountCode;
	}


	public Long getTimestamp() {
		return this.timestamp;
	}


	public String getInstrument() {
		return instrument;
	}


	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * LIMIT and STOP_LIMIT are buy tokens; isSellToken takes STOP and STOP_LIMIT, so STOP_LIMIT
	 * counts as both.
	 */
	public static boolean isBuyToken(OrderTypeToken orderType) {
		return orderType == OrderTypeToken.LIMIT || orderType == OrderTypeToken.STOP_LIMIT;
	}

	public static boolean isSellToken(OrderTypeToken orderType) {
		return orderType == OrderTypeToken.STOP || orderType == OrderTypeToken.STOP_LIMIT;
	}

	/**
	 * Narrower than isBuyToken: only LIMIT matches, so a STOP_LIMIT child is found by
	 * findFirstSellChild and never by findFirstBuyChild.
	 */
	public static boolean isBuyOrder(OrderItem item) {
		return OrderTypeToken.fromCode(item.getOrderTypeCode()) == OrderTypeToken.LIMIT;
	}

	public static boolean isSellOrder(OrderItem item) {
		return isSellToken(OrderTypeToken.fromCode(item.getOrderTypeCode()));
	}

	/**
	 * The list is created on first use, so an item without children keeps children null.
	 */
	public void addChild(OrderItem item) {
		if (children == null) {
			children = new LinkedList<>();
		}

		// Insertion order is kept, and serializeTo writes children in that order.
		children.add(item);
	}

	public String getNotes() {
		return notes;
	}

	/**
	 * Compares 44 fields; instrument, approved, pinned, groupKey, contactInfo, ownerName,
	 * ocaGroup, modifyChildren and allocationPctChange are not among them, so items differing only
	 * there are equal. children is compared element by element through this same method, down the
	 * whole tree.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass rather than instanceof, so an instance of a subclass never equals a plain
		// OrderItem.
		if (getClass() != obj.getClass()) {
			return false;
		}
		OrderItem other = (OrderItem) obj;
		return Objects.equals(accountCode, other.accountCode) &&
				Objects.equals(accountName, other.accountName) &&
				Objects.equals(prefix, other.prefix) &&
				Objects.equals(bidPrice, other.bidPrice) &&
				Objects.equals(markPrice, other.markPrice) &&
				Objects.equals(orderTypeCode, other.orderTypeCode) &&
				Objects.equals(tradePrice, other.tradePrice) &&
				Objects.equals(highPrice, other.highPrice) &&
				Objects.equals(lowPrice, other.lowPrice) &&
				Objects.equals(openPrice, other.openPrice) &&
				Objects.equals(closePrice, other.closePrice) &&
				Objects.equals(currency, other.currency) &&
				Objects.equals(suffix, other.suffix) &&
				Objects.equals(venue, other.venue) &&
				Objects.equals(region, other.region) &&
				Objects.equals(timestamp, other.timestamp) &&
				Objects.equals(visible, other.visible) &&
				Objects.equals(sideCode, other.sideCode) &&
				draft == other.draft && 
				Objects.equals(comment, other.comment) &&
				selected == other.selected &&
				Objects.equals(memo, other.memo) &&
				Objects.equals(displayName, other.displayName) &&
				Objects.equals(flag, other.flag) &&
				Objects.equals(children, other.children) &&
				Objects.equals(alerted, other.alerted) &&
				Objects.equals(targetPrice, other.targetPrice) &&
				Objects.equals(extraCode, other.extraCode) &&
				Objects.equals(stopPrice, other.stopPrice) &&
				Objects.equals(notes, other.notes) &&
				Objects.equals(reference, other.reference) &&
				Objects.equals(detail, other.detail) &&
				Objects.equals(reserved, other.reserved) &&
				Objects.equals(trailingAmount, other.trailingAmount) &&
				Objects.equals(hidden, other.hidden) &&
				Objects.equals(sequenceNumber, other.sequenceNumber) &&
				Objects.equals(enabled, other.enabled) &&
				Objects.equals(expirationTime, other.expirationTime) &&
				Objects.equals(summary, other.summary) &&
				Objects.equals(label, other.label) &&
				Objects.equals(tooltip, other.tooltip) &&
				Objects.equals(quantity, other.quantity) &&
				Objects.equals(metadata, other.metadata) &&
				Objects.equals(attachments, other.attachments);
	}


	public String getLabel() {
		return label;
	}


	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Returns the item's own payload, not a copy, so changes through it alter this item's equality
	 * and hash.
	 */
	public OrderRequestPayload getMetadata() {
		return metadata;
	}


	public String getTooltip() {
		return tooltip;
	}


	/**
	 * Stores the JSON as the payload's cost report, apart from the order conditions that
	 * addMetadata sets.
	 */
	public void loadMetadata(JSONObject metadata) {
		this.metadata.setCostReport(metadata);
	}


	/**
	 * Hashes exactly the fields equals compares, so equal items hash alike; add or remove a field
	 * in both. Most are mutable, so setters change the hash: don't mutate an item while it is a
	 * key in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(accountCode, accountName, prefix, bidPrice, markPrice, orderTypeCode, tradePrice, highPrice, lowPrice, openPrice, closePrice, currency, suffix, venue, region, timestamp, visible, sideCode,
				draft, comment, memo, displayName, flag, children, alerted, targetPrice, extraCode, stopPrice,
				notes, reference, detail, reserved, trailingAmount, hidden, sequenceNumber, enabled, expirationTime, selected, summary, label, tooltip, quantity, metadata, attachments);
	}


	public void setLabel(String label) {
		this.label = label;
	}


	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}


	public String getOrderTypeCode() {
		return orderTypeCode;
	}


	public Character getExtraCode() {
		return extraCode;
	}


	public Boolean getVisible() {
		return visible;
	}


	public void setExtraCode(Character extraCode) {
		this.extraCode = extraCode;
	}


	public String getMemo() {
		return memo;
	}


	public Double getStopPrice() {
		return stopPrice;
	}


	public Boolean getApproved() {
		return approved;
	}


	public void setStopPrice(Double stopPrice) {
		this.stopPrice = stopPrice;
	}


	public void setApproved(Boolean approved) {
		this.approved = approved;
	}


	public Double getTrailingAmount() {
		return trailingAmount;
	}


	/**
	 * Searches direct children only, in insertion order, and returns null when there are no
	 * children or none is a LIMIT order.
	 */
	public OrderItem findFirstBuyChild() {
		if (children != null) {
			return (OrderItem) children.stream().filter(i -> {
				return isBuyOrder((OrderItem) i);
			}).findFirst().orElse(null);
		} else {
			return null;
		}
	}


	public void setTrailingAmount(Double trailingAmount) {
		this.trailingAmount = trailingAmount;
	}


	public Character getPrefix() {
		return prefix;
	}


	/**
	 * The prefix argument is written to extraCode because the prefix field is final; stopPrice is
	 * replaced as well, even with null.
	 */
	public void updateAccount(String accountCode, Character prefix, Double stopPrice) {
		this.accountCode = accountCode;
		this.extraCode = prefix;
		this.stopPrice = stopPrice;
	}


	public Double getBidPrice() {
		return bidPrice;
	}


	public Boolean getAlerted() {
		return alerted;
	}


	public String getVenue() {
		return venue;
	}


	/**
	 * Reads the order conditions that addMetadata stores.
	 */
	public String getMetadataText() {
		return metadata.getOrderConditions();
	}


	/**
	 * Same search as findFirstBuyChild but with isSellOrder, so STOP and STOP_LIMIT children
	 * qualify.
	 */
	public OrderItem findFirstSellChild() {
		if (children != null) {
			return (OrderItem) children.stream().filter(i -> {
				return isSellOrder((OrderItem) i);
			}).findFirst().orElse(null);
		} else {
			return null;
		}
	}


	public void addMetadata(String metadata) {
		this.metadata.setOrderConditions(metadata);
	}


	public Double getHighPrice() {
		return highPrice;
	}


	public String getAccountName() {
		return accountName;
	}


	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}


	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}


	public String getSummary() {
		return summary;
	}


	public Integer getQuantity() {
		return quantity;
	}


	public void setSummary(String summary) {
		this.summary = summary;
	}


	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}


	public String getContactInfo() {
		return contactInfo;
	}


	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}


	public String getDetail() {
		return detail;
	}


	public String getSuffix() {
		return suffix;
	}


	public Double getMarkPrice() {
		return markPrice;
	}


	/**
	 * Writes this item and its whole tree into one message, in a fixed order: the PINNED flag, the
	 * attachment flag and group key, this item's own fields through OrderFields.fillMessage, then
	 * each child and then each attachment, each recursing the same way. Example: a parent with
	 * child C, which has child D, and attachment A writes parent, C, D, A.
	 */
	public void serializeTo(OrderSubmitMessage message) {
		// Computed once and used twice, so the flag written first agrees with the attachments
		// written last.
		boolean hasAttachments = attachments != null && !attachments.isEmpty();
		if (pinned) {
			message.add(AlertFieldIds.PINNED.createField(true));
		}
		if (hasAttachments) {
			message.add(AlertFieldIds.HAS_ATTACHMENTS.createField(true));
			// groupKey is written whenever attachments exist, whatever its value.
			message.add(AlertFieldIds.GROUP_KEY.createField(groupKey));
		}
		OrderFields.fillMessage(this, message);

		if (children != null) {
			children.forEach(i -> {
				((OrderItem) i).serializeTo(message);
			});
		}

		if (hasAttachments) {
			for (OrderItem i : (List<OrderItem>) attachments) {
				i.serializeTo(message);
			}
		}
	}
}
