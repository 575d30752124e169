/*
 * Parses an order type code with optional slash-separated flags into an OrderTypeToken plus a list
 * of flag strings. Feature queries then check for fixed flag names. Equality and hashing use only
 * the order type, so flags are ignored when specs are compared or used as map keys.
 */
package orders;

import app.logging.StringSplitter;
import app.logging.StringUtils;
import utils.Filter2;
import utils.StringVector;

public class OrderTypeSpec{
	
	public final OrderTypeToken orderType;
	public final StringVector flags = new StringVector();
	
	// input has the form "<order type>[/<flag>,<flag>...]"
	public OrderTypeSpec(final String input){
		// For example, "x/o,rth" gives the code "x" and flags o and rth. With no slash the whole
		// input is the code and flags stay empty.
		final int keywordIdx = input.indexOf('/');
		orderType = OrderTypeToken.fromCode(keywordIdx == -1 ? input : input.substring(0, keywordIdx));
		final StringSplitter tko = keywordIdx == -1 ? null : new StringSplitter(input.substring(keywordIdx + 1), ",");
		if(tko != null){
			while(tko.hasMoreTokens()){
				flags.add(tko.nextToken());
			}
		}
	}
	
	/**
	 * Starts with no flags, so the spec carries only the type.
	 */
	public OrderTypeSpec(final OrderTypeToken orderType){
		this.orderType = orderType;
	}
	
	public static boolean isOpenOrder(final OrderTypeSpec spec){
		return spec != null && spec.hasOpenFlag();
	}
	
	public static OrderTypeSpec of(final OrderTypeToken orderType){
		return new OrderTypeSpec(orderType);
	}
	
	public static boolean isNoneType(final OrderTypeSpec orderType){
		return orderType == null || StringUtils.sameText(orderType.getOrderType().getCode(), OrderTypeToken.UNKNOWN.getCode());
	}
	
	public boolean hasConditions(){
		return hasConditionalSubmit() || hasConditionalCancel();
	}
	
	public boolean hasConditionalCancel(){
		return hasFlag("condc");
	}
	
	public boolean hasConditionalSubmit(){
		return hasFlag("conds");
	}
	
	public boolean hasQuantityTrigger(){
		// True for a null spec or the UNKNOWN type even without the cqt flag.
		return isNoneType(this) || hasFlag("cqt");
	}
	
	public boolean hasDiscretionary(){
		return hasFlag("d");
	}
	
	@Override
	public boolean equals(final Object obj){
		if(this == obj){
			return true;
		}
		if(obj == null || this.getClass() != obj.getClass()){
			return false;
		}
		final OrderTypeSpec other = (OrderTypeSpec) obj;
		// Flags are not compared: two specs with the same type but different flags are equal.
		return StringUtils.areEqual(orderType, other.getOrderType());
	}
	
	@Override
	public int hashCode(){
		return orderType == null ? 0 : orderType.hashCode();
	}
	
	public boolean hasFractionalQuantity(){
		return hasFlag("fqt");
	}
	
	public boolean hasOpenFlag(){
		return hasFlag("o");
	}
	
	public boolean isSwap(){
		return hasFlag("swap");
	}
	
	public boolean hasAlgoFlag(){
		return hasFlag("a");
	}
	
	public StringVector getFlags(){
		return flags;
	}
	
	public final boolean hasFlag(final String id){
		// Matches whole flag strings through StringUtils.areEqual, so "o" does not match a flag
		// such as "os".
		final Filter2 f = new Filter2(){
			@Override
			public boolean accept(final Object obj){
				return StringUtils.areEqual(obj, id);
			}
		};
		return flags.findIndex(f) >= 0;
	}
	
	public OrderTypeToken token(){
		return orderType;
	}

	/** The order type may be sent to trade outside regular trading hours: flag rth. */
	public boolean isOutsideRthAllowed(){
		return hasFlag("rth");
	}

	public OrderTypeToken getOrderType(){
		return orderType;
	}
	
	@Override
	public String toString(){
		return "OrderType[" + orderType.getCode() + "," + flags + "]";
	}
	
}
