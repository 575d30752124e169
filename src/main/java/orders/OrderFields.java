/*
 * Maps each order message field to an OrderColumnDefinition that reads one OrderItem getter and
 * wraps the value with that field's AlertFieldIds entry. The shared static list fields is filled
 * through register and decides which definitions fillMessage uses and in what order. fillMessage
 * calls resolveValue on each registered definition in turn and adds every non-null result to the
 * OrderSubmitMessage. A definition that returns null leaves its field out of the message for that
 * order.
 */
package orders;

import control.AllowedFeatures;
import java.util.ArrayList;
import java.util.List;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import utils.CommonUtils2;

public abstract class OrderFields {
	
	/**
	 * Shared mutable registry read by fillMessage. Insertion order is the order fields are
	 * written. Nothing here removes entries or rejects duplicates, so a definition registered
	 * twice writes its field twice.
	 */
	public static final List fields = new ArrayList();
	
	/**
	 * Each definition below takes its value from the single getter called in resolveValue, and
	 * that getter's name need not match the field it fills.
	 */
	public static final OrderColumnDefinition conidex = new OrderColumnDefinition("conidex", AlertFieldIds.CONIDEX){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.CONIDEX.create(orderDefinition.getAccountName());
			}
		};
		
	public static final OrderColumnDefinition swapConidex = new OrderColumnDefinition("swap_conidex", AlertFieldIds.SWAP_CONIDEX){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.SWAP_CONIDEX.create(orderDefinition.getSummary());
			}
		};
		
	public static final OrderColumnDefinition side = new OrderColumnDefinition("side", AlertFieldIds.SIDE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.SIDE.create(orderDefinition.getPrefix());
			}
		};
		
	public static final OrderColumnDefinition account = new OrderColumnDefinition("account", AlertFieldIds.ACCOUNT){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.ACCOUNT.create(orderDefinition.getAccountCode());
			}
		};
		
	/**
	 * size and cashQuantity both read getBid and split on isDraft. A non-draft order sends the bid
	 * as size; a draft sends it as cash quantity. For example, a draft with bid 100 can only
	 * produce the cash quantity field, because size returns null and is skipped.
	 */
	public static final OrderColumnDefinition size = new OrderColumnDefinition("size", AlertFieldIds.SIZE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return !orderDefinition.isDraft() ? AlertFieldIds.SIZE.createOptional(orderDefinition.getBid()) : null;
			}
		};
		
	/**
	 * Mirror of size: it returns null for a non-draft order, so fillMessage adds nothing.
	 */
	public static final OrderColumnDefinition cashQuantity = new OrderColumnDefinition("cash quantity", AlertFieldIds.CASH_QUANTITY){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return orderDefinition.isDraft() ? AlertFieldIds.CASH_QUANTITY.createOptional(orderDefinition.getBid()) : null;
			}
		};
		
	public static final OrderColumnDefinition tif = new OrderColumnDefinition("tif", AlertFieldIds.TIF){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.TIF.create(orderDefinition.getSuffix());
			}
		};
		
	public static final OrderColumnDefinition type = new OrderColumnDefinition("type", AlertFieldIds.ORDER_TYPE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.ORDER_TYPE.create(orderDefinition.getOrderTypeCode());
			}
		};
		
	/**
	 * The mark price goes through toIntegerChecked before createNumber, so display size is sent as
	 * an integer, not as a decimal like the price fields.
	 */
	public static final OrderColumnDefinition displaySize = new OrderColumnDefinition("display size", AlertFieldIds.DISPLAY_SIZE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.DISPLAY_SIZE.createNumber(CommonUtils2.toIntegerChecked(orderDefinition.getMarkPrice()));
			}
		};
		
	public static final OrderColumnDefinition limitPrice = new OrderColumnDefinition("limit price", AlertFieldIds.LIMIT_PRICE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.LIMIT_PRICE.createDecimal(orderDefinition.getTradePrice());
			}
		};
		
	public static final OrderColumnDefinition stopPrice = new OrderColumnDefinition("stop price", AlertFieldIds.STOP_PRICE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// A null stop price, or one isValidDouble rejects, reaches create as null.
				// Otherwise the value is sent as its Double.toString text; for example, 12.5
				// becomes "12.5".
				return AlertFieldIds.STOP_PRICE.create(orderDefinition.getStopPrice() != null && CommonUtils2.isValidDouble(orderDefinition.getStopPrice().doubleValue()) ? Double.toString(orderDefinition.getStopPrice().doubleValue()) : null);
			}
		};
		
	public static final OrderColumnDefinition offsetAmount = new OrderColumnDefinition("offset amount", AlertFieldIds.OFFSET_AMOUNT){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.OFFSET_AMOUNT.createDecimal(orderDefinition.getLowPrice());
			}
		};
		
	public static final OrderColumnDefinition offsetPercent = new OrderColumnDefinition("offset percent", AlertFieldIds.OFFSET_PERCENT){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.OFFSET_PERCENT.createDecimal(orderDefinition.getOpenPrice());
			}
		};
		
	public static final OrderColumnDefinition trailingAmount = new OrderColumnDefinition("trailing amount", AlertFieldIds.TRAILING_AMOUNT){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.TRAILING_AMOUNT.createDecimal(orderDefinition.getClosePrice());
			}
		};
		
	public static final OrderColumnDefinition trailingAmountUnit = new OrderColumnDefinition("trailing amount unit", AlertFieldIds.TRAILING_AMOUNT_UNIT){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.TRAILING_AMOUNT_UNIT.create(orderDefinition.getCurrency());
			}
		};
		
	public static final OrderColumnDefinition startTime = new OrderColumnDefinition("start time", AlertFieldIds.START_TIME){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.START_TIME.create(orderDefinition.getVenue());
			}
		};
		
	public static final OrderColumnDefinition endTime = new OrderColumnDefinition("end time", AlertFieldIds.END_TIME){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.END_TIME.create(orderDefinition.getRegion());
			}
		};
		
	public static final OrderColumnDefinition outsideRth = new OrderColumnDefinition("outside_rth", AlertFieldIds.OUTSIDE_RTH){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.OUTSIDE_RTH.createOptional(orderDefinition.getVisible());
			}
		};
		
	public static final OrderColumnDefinition optionAcct = new OrderColumnDefinition("option_acct", AlertFieldIds.OPTION_ACCT){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.OPTION_ACCT.create(orderDefinition.getSideCode());
			}
		};
		
	/**
	 * The LOCAL_ORDER_ID tag written here is the one OrderSubmitMessage reads back as
	 * localOrderIdKey when it parses a reply.
	 */
	public static final OrderColumnDefinition localOrderId = new OrderColumnDefinition("local order id", AlertFieldIds.LOCAL_ORDER_ID){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.LOCAL_ORDER_ID.create(orderDefinition.getComment());
			}
		};
		
	public static final OrderColumnDefinition parentOrderId = new OrderColumnDefinition("parent order id", AlertFieldIds.PARENT_ORDER_ID){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.PARENT_ORDER_ID.create(orderDefinition.getMemo());
			}
		};
		
	public static final OrderColumnDefinition toolId = new OrderColumnDefinition("tool id", AlertFieldIds.TOOL_ID){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.TOOL_ID.create(orderDefinition.getDisplayName());
			}
		};
		
	/**
	 * The timestamp goes to createNumber as it is, with no null guard, unlike manualOrderTime.
	 */
	public static final OrderColumnDefinition orderId = new OrderColumnDefinition("order id", AlertFieldIds.ORDER_ID){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.ORDER_ID.createNumber(orderDefinition.getTimestamp());
			}
		};
		
	public static final OrderColumnDefinition modifyChildren = new OrderColumnDefinition("modify_children", AlertFieldIds.MODIFY_CHILDREN){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.MODIFY_CHILDREN.createOptional(orderDefinition.getModifyChildren());
			}
		};
		
	public static final OrderColumnDefinition orderExtraAttributes = new OrderColumnDefinition("order extra attributes", AlertFieldIds.ORDER_EXTRA_ATTRIBUTES){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// bit 1: alerted, bit 2: midprice order with an unbounded limit price
				long total;
				// Bit 1 is set only when alerted is non-null and true; a null flag leaves it
				// clear.
				if(orderDefinition.getAlerted() != null && orderDefinition.getAlerted().booleanValue()){
					total = 1L;
				}else{
					total = 0L;
				}
				// Bit 2 needs the MIDPRICE type code and a trade price exactly equal to
				// Double.MAX_VALUE. Any finite or null trade price leaves it clear.
				if(StringUtils.sameText(orderDefinition.getOrderTypeCode(), OrderTypeToken.MIDPRICE.getCode()) && orderDefinition.getTradePrice() != null && orderDefinition.getTradePrice().doubleValue() == Double.MAX_VALUE){
					total |= 2L;
				}
				// A zero total reaches createNumber as null. For example, an alerted midprice
				// order at Double.MAX_VALUE gives 1 | 2 = 3, alerted alone gives 1, and neither
				// gives null.
				return AlertFieldIds.ORDER_EXTRA_ATTRIBUTES.createNumber(total > 0L ? new Long(total) : null);
			}
		};
		
	public static final OrderColumnDefinition limitPriceOffset = new OrderColumnDefinition("limit price offset", AlertFieldIds.LIMIT_PRICE_OFFSET){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.LIMIT_PRICE_OFFSET.createDecimal(orderDefinition.getTargetPrice());
			}
		};
		
	public static final OrderColumnDefinition allocationMethod = new OrderColumnDefinition("allocation method", AlertFieldIds.ALLOCATION_METHOD){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.ALLOCATION_METHOD.create(orderDefinition.getExtraCode());
			}
		};
		
	public static final OrderColumnDefinition allocationPctChange = new OrderColumnDefinition("allocation pct. change", AlertFieldIds.ALLOCATION_PCT_CHANGE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.ALLOCATION_PCT_CHANGE.createDecimal(orderDefinition.getAllocationPctChange());
			}
		};
	
	public static final OrderColumnDefinition orderOrigin = new OrderColumnDefinition("order_origin", AlertFieldIds.ORDER_ORIGIN){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.ORDER_ORIGIN.create(orderDefinition.getNotes());
			}
		};
		
	public static final OrderColumnDefinition muniComplianceStr = new OrderColumnDefinition("muni_compliance_str", AlertFieldIds.MUNI_COMPLIANCE_STR){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.MUNI_COMPLIANCE_STR.create(orderDefinition.getReference());
			}
		};
		
	public static final OrderColumnDefinition decisionMaker = new OrderColumnDefinition("decision_maker", AlertFieldIds.DECISION_MAKER){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.DECISION_MAKER.create(orderDefinition.getDetail());
			}
		};
		
	public static final OrderColumnDefinition usePriceManagementAlgo = new OrderColumnDefinition("use_price_management_algo", AlertFieldIds.USE_PRICE_MANAGEMENT_ALGO){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// Gated on the priceAlgoAttribute feature: while the feature is disabled the field
				// is left out, whatever getReserved holds.
				return AllowedFeatures.priceAlgoAttribute.isEnabled() ? AlertFieldIds.USE_PRICE_MANAGEMENT_ALGO.createOptional(orderDefinition.getReserved()) : null;
			}
		};
		
	public static final OrderColumnDefinition cashQuantityValue = new OrderColumnDefinition("cash_quantity_value", AlertFieldIds.CASH_QUANTITY_VALUE){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.CASH_QUANTITY_VALUE.createDecimal(orderDefinition.getTrailingAmount());
			}
		};
		
	public static final OrderColumnDefinition conversionOrder = new OrderColumnDefinition("conversion_order", AlertFieldIds.CONVERSION_ORDER){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.CONVERSION_ORDER.createOptional(orderDefinition.getHidden());
			}
		};
		
	public static final OrderColumnDefinition manualOrderTime = new OrderColumnDefinition("manual_order_time", AlertFieldIds.MANUAL_ORDER_TIME){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// A null sequence number returns null straight away so fillMessage skips the
				// field, rather than passing null to createNumber as orderId and costsStats do.
				return orderDefinition.getSequenceNumber() == null ? null : AlertFieldIds.MANUAL_ORDER_TIME.createNumber(orderDefinition.getSequenceNumber());
			}
		};
		
	public static final OrderColumnDefinition hasManualTimeUi = new OrderColumnDefinition("has_manual_time_ui", AlertFieldIds.HAS_MANUAL_TIME_UI){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.HAS_MANUAL_TIME_UI.createOptional(orderDefinition.getEnabled());
			}
		};
		
	public static final OrderColumnDefinition manualOrderCancelTime = new OrderColumnDefinition("manual_order_cancel_time", AlertFieldIds.MANUAL_ORDER_CANCEL_TIME){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// Same null guard as manualOrderTime, applied to the expiration time.
				return orderDefinition.getExpirationTime() == null ? null : AlertFieldIds.MANUAL_ORDER_CANCEL_TIME.createNumber(orderDefinition.getExpirationTime());
			}
		};
		
	public static final OrderColumnDefinition algoStrategy = new OrderColumnDefinition("algo_strategy", AlertFieldIds.ALGO_STRATEGY){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// An empty label, as StringUtils.isEmpty judges it, drops the field entirely.
				// algoStrategyParams below applies the same rule to the tooltip.
				return StringUtils.isEmpty(orderDefinition.getLabel()) ? null : AlertFieldIds.ALGO_STRATEGY.create(orderDefinition.getLabel());
			}
		};
		
	public static final OrderColumnDefinition algoStrategyParams = new OrderColumnDefinition("algo_strategy_params", AlertFieldIds.ALGO_STRATEGY_PARAMS){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return StringUtils.isEmpty(orderDefinition.getTooltip()) ? null : AlertFieldIds.ALGO_STRATEGY_PARAMS.create(orderDefinition.getTooltip());
			}
		};
		
	public static final OrderColumnDefinition costsStats = new OrderColumnDefinition("costs stats", AlertFieldIds.COSTS_STATS){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// getQuantity is passed to createNumber unguarded, like orderId.
				return AlertFieldIds.COSTS_STATS.createNumber(orderDefinition.getQuantity());
			}
		};
		
	public static final OrderColumnDefinition jsonPayload = new OrderColumnDefinition("json_payload", AlertFieldIds.JSON_PAYLOAD){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				// getMetadata must return non-null, or a NullPointerException leaves fillMessage
				// with only the earlier fields added. An empty JSON string reaches create as null.
				final String payload = orderDefinition.getMetadata().toJsonString();
				return AlertFieldIds.JSON_PAYLOAD.create(!StringUtils.isNotEmpty(payload) ? null : payload);
			}
		};
		
	public static final OrderColumnDefinition taxOptimizerId = new OrderColumnDefinition("tax_optimizer_id", AlertFieldIds.TAX_OPTIMIZER_ID){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.TAX_OPTIMIZER_ID.create(orderDefinition.getContactInfo());
			}
		};
		
	public static final OrderColumnDefinition positionProtect = new OrderColumnDefinition("position_protect", AlertFieldIds.POSITION_PROTECT){
			@Override
			public PortfolioChild resolveValue(final OrderItem orderDefinition){
				return AlertFieldIds.POSITION_PROTECT.createOptional(orderDefinition.getApproved());
			}
		};
		
	/**
	 * Appends to the shared plain ArrayList, so concurrent register and fillMessage calls need
	 * outside coordination. Registration order is the order in which fields are written.
	 */
	public static void register(final OrderColumnDefinition definition){
		fields.add(definition);
	}
	
	public static void fillMessage(final OrderItem order, final OrderSubmitMessage msg){
		// A selected order sends only SELECTED=true and none of the registered fields.
		if(order.isSelected()){
			msg.addField(AlertFieldIds.SELECTED.create(true));
		}else{
			// The size is read once, so a definition registered while the loop runs is not
			// resolved in this call. Each element is cast to OrderColumnDefinition, so anything
			// else placed in the public raw list throws ClassCastException here.
			final int sz = fields.size();
			for(int i = 0; i < sz; i += 1){
				final PortfolioChild field = ((OrderColumnDefinition) fields.get(i)).resolveValue(order);
				if(field != null){
					msg.addField(field);
				}
			}
		}
	}
	
}
