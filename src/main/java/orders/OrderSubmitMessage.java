/*
 * Order submission message, type "d" by default, either built for sending from OrderData2 or
 * OrderItem through the static factories, or rebuilt from an incoming AlertMessage. The parsing
 * constructor copies each order id, source, parent id, local id, warning id, text, code and JSON
 * payload value into fields, and keeps the order-id rows apart in filteredRows. The accessors read
 * these back: getWarnings pairs warning ids with texts, codes and JSON by position, and
 * getOrderRows turns each kept row into an OrderIds record.
 */
package orders;

import control.SymbolSet;
import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.fix.LineEntry;
import app.fix.Message2;
import app.http2.CqeManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import app.logging.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.BaseTagWriter;
import utils.CommonUtils2;
import utils.NumberUtils;

public class OrderSubmitMessage extends FixMessage{
	
	/**
	 * Tag ids boxed once as keys for Message2.getValues. getOrderRows compares them by intValue
	 * against each LineEntry tag.
	 */
	public static final Integer localOrderIdKey = new Integer(AlertFieldIds.LOCAL_ORDER_ID.getId());
	public static final Integer orderIdKey = new Integer(AlertFieldIds.ORDER_ID.getId());
	public static final Integer sourceKey = new Integer(AlertFieldIds.SOURCE.getId());
	public static final Integer parentOrderIdKey = new Integer(AlertFieldIds.PARENT_ORDER_ID.getId());
	public static final Integer textKey = new Integer(AlertFieldIds.TEXT.getId());
	public static final Integer warningIdKey = new Integer(AlertFieldIds.WARNING_ID.getId());
	public static final Integer codeKey = new Integer(AlertFieldIds.CODE.getId());
	
	/**
	 * Only the AlertMessage constructor fills it here; while it is null, getOrderRows returns an
	 * empty list.
	 */
	public List filteredRows = null;
	
	public OrderSubmitMessage(final String type){
		super(type);
	}
	
	public OrderSubmitMessage(){
		this("d");
	}
	
	/**
	 * Reads the data twice: once into m for per-tag value lists and once through collectRows for
	 * the order-id rows. The account code is added first, then each tag's values in the order
	 * below. Every repeated value becomes its own field so getWarnings can pair them by index.
	 */
	public OrderSubmitMessage(final AlertMessage msg){
		this();
		final Message2 m = AlertUtils.parseMessage(msg.getData());
		filteredRows = AlertUtils.collectRows(new AlertUtils.TagMatcher(){
				@Override
				public boolean matches(final int tag){
					return tag == OrderSubmitMessage.getOrderIdKey().intValue();
				}
			}
			,	msg.getData(), false);
		final List localVec = m.getValues(localOrderIdKey);
		final List vec = m.getValues(orderIdKey);
		final List sourceVec = m.getValues(sourceKey);
		final List parentIdVec = m.getValues(parentOrderIdKey);
		final List warningIdVec = m.getValues(warningIdKey);
		final List textVec = m.getValues(textKey);
		final List codeVec = m.getValues(codeKey);
		// Payload values come from CqeManager rather than a tag key but are stored as JSON_PAYLOAD
		// fields, which is where getWarnings looks for them.
		final List erpVec = CqeManager.getListField(m);
		addField(AlertFieldIds.ACCOUNT_CODE.wrap(msg.getAccountCode()));
		if(localVec != null){
			final int localSz = localVec.size();
			for(int i = 0; i < localSz; i += 1){
				final String localItem = (String) localVec.get(i);
				addField(AlertFieldIds.LOCAL_ORDER_ID.parse(localItem));
			}
		}
		if(vec != null){
			final int sz = vec.size();
			for(int i = 0; i < sz; i += 1){
				final String item = (String) vec.get(i);
				addField(AlertFieldIds.ORDER_ID.parse(item));
			}
		}
		if(sourceVec != null){
			final int sz = sourceVec.size();
			for(int i = 0; i < sz; i += 1){
				final String item = (String) sourceVec.get(i);
				addField(AlertFieldIds.SOURCE.parse(item));
			}
		}
		if(parentIdVec != null){
			final int sz = parentIdVec.size();
			for(int i = 0; i < sz; i += 1){
				final String item = (String) parentIdVec.get(i);
				addField(AlertFieldIds.PARENT_ORDER_ID.parse(item));
			}
		}
		if(warningIdVec != null){
			final int sz = warningIdVec.size();
			for(int i = 0; i < sz; i += 1){
				final String item = (String) warningIdVec.get(i);
				addField(AlertFieldIds.WARNING_ID.parse(item));
				// Constructing the message also registers each warning id with SymbolSet.
				SymbolSet.addSymbol(item);
			}
		}
		if(textVec != null){
			final int sz = textVec.size();
			for(int i = 0; i < sz; i += 1){
				final String item = (String) textVec.get(i);
				addField(AlertFieldIds.TEXT.parse(item));
			}
		}
		if(codeVec != null){
			final int sz = codeVec.size();
			for(int i = 0; i < sz; i += 1){
				final String item = (String) codeVec.get(i);
				addField(AlertFieldIds.CODE.parse(item));
			}
		}
		if(erpVec != null){
			final int sz = erpVec.size();
			for(int i = 0; i < sz; i += 1){
				final String item = (String) erpVec.get(i);
				addField(AlertFieldIds.JSON_PAYLOAD.parse(item));
			}
		}
	}
	
	/**
	 * Gives the message its timeout and a new id before the order writes its fields.
	 */
	public void initFields(){
		// Uses the overridable getTimeoutMs, while the static factories set 30000 directly, so an
		// override changes only this path.
		setTimestamp(getTimeoutMs());
		addNewId();
	}
	
	public long getTimeoutMs(){
		return 30000L;
	}
	
	public void setLayoutMode(final app.xml.tags.PortfolioChild layoutMode){
		replaceField(layoutMode);
	}
	
	public String translate(final String base){
		return base;
	}
	
	public String translateValue(final String base){
		return resolveValue(base);
	}
	
	public boolean isPreviewOnly(){
		return false;
	}
	
	public static Integer getOrderIdKey(){
		return orderIdKey;
	}
	
	/**
	 * Sets the 30000 ms timeout but does not call addNewId, leaving the rest to data.writeTo.
	 */
	public static FixMessage newSubmitMessage(final OrderData2 data){
		final OrderSubmitMessage msg = new OrderSubmitMessage();
		msg.setTimestamp(30000L);
		data.writeTo(msg);
		return msg;
	}
	
	public static FixMessage newSubmitMessageFromOrder(final OrderItem data){
		final OrderSubmitMessage msg = new OrderSubmitMessage();
		msg.setTimestamp(30000L);
		// The id is assigned before serializeTo runs, so it is already in the message when the
		// order writes its fields.
		msg.addNewId();
		data.serializeTo(msg);
		return msg;
	}
	
	public Long getParentOrderId(){
		final String id = AlertFieldIds.PARENT_ORDER_ID.readFrom(this);
		return NumberUtils.toLong(id);
	}
	
	@Override
	public String format(final String context){
		return buildDebugString(context);
	}
	
	@Override
	public boolean isOrderMessage(){
		return true;
	}
	
	/**
	 * Returns null, not an empty map, when no warning has both an id and a text. Lists are paired
	 * by position and the loop stops at the shorter of ids and texts, so 3 ids and 2 texts give at
	 * most 2 warnings. A repeated id replaces the earlier entry.
	 */
	public Map getWarnings(){
		Map warnings = null;
		final List warningIdVec = getFieldsByTag(AlertFieldIds.WARNING_ID);
		final List textVec = getFieldsByTag(AlertFieldIds.TEXT);
		final List codeVec = getFieldsByTag(AlertFieldIds.CODE);
		final List jsonVec = getFieldsByTag(AlertFieldIds.JSON_PAYLOAD);
		if(!warningIdVec.isEmpty() && !textVec.isEmpty()){
			final int warningIdSize = warningIdVec.size();
			final int textSize = textVec.size();
			for(int i = 0; i < warningIdSize && i < textSize; i += 1){
				final BaseTagWriter warningIdField = (BaseTagWriter) warningIdVec.get(i);
				final BaseTagWriter textField = (BaseTagWriter) textVec.get(i);
				final String id = warningIdField.getValue();
				final String txt = textField.getValue();
				if(id != null && txt != null){
					if(warnings == null){
						warnings = new HashMap();
					}
					// The code list is indexed at i; a warning past its end has no code.
					final String code = i < codeVec.size() ? ((BaseTagWriter) codeVec.get(i)).getValue() : null;
					final JSONObject json;
					// JSON is optional per warning: a missing index, null text or unparsable text
					// all give json null. A parse failure is logged and the warning is still
					// stored.
					if(i < jsonVec.size()){
						final String jsonText = ((BaseTagWriter) jsonVec.get(i)).getValue();
						JSONObject obj = null;
						if(jsonText != null){
							try{
								obj = new JSONObject(jsonText);
							}catch(JSONException ex){
								CommonUtils2.logError("OrderSubmitMessage.getWarnings JSON object was not created from string: " + jsonText);
							}
						}
						json = obj;
					}else{
						json = null;
					}
					warnings.put(id, new Warning(txt, code, json));
				}
			}
		}
		return warnings;
	}
	
	public String getAccountCode(){
		return AlertFieldIds.ACCOUNT_CODE.readFrom(this);
	}
	
	public Long getOrderId(){
		return AlertFieldIds.ORDER_ID.readFrom(this);
	}
	
	public String getSource(){
		return AlertFieldIds.SOURCE.readFrom(this);
	}
	
	/**
	 * Builds one OrderIds per kept row, in row order. Tags a row lacks stay null, and if a tag
	 * repeats in a row its last value wins. Never returns null.
	 */
	public List getOrderRows(){
		final List result = new ArrayList();
		if(filteredRows != null){
			final Iterator iter = filteredRows.iterator();
			while(iter.hasNext()){
				final List row = (List) iter.next();
				String source = null;
				Long orderId = null;
				Long parentOrderId = null;
				String localOrderId = null;
				final Iterator rowIter = row.iterator();
				while(rowIter.hasNext()){
					final LineEntry field = (LineEntry) rowIter.next();
					final int key = field.getTag();
					final String value = field.getValue();
					if(key == sourceKey.intValue()){
						source = value;
					}else if(key == orderIdKey.intValue()){
						orderId = NumberUtils.toLong(value);
					}else if(key == parentOrderIdKey.intValue()){
						parentOrderId = NumberUtils.toLong(value);
					}else if(key == localOrderIdKey.intValue()){
						localOrderId = value;
					}
				}
				result.add(new OrderIds(source, orderId, parentOrderId, localOrderId));
			}
		}
		return result;
	}
	
	/**
	 * One warning's text with its optional code and JSON, either of which may be null.
	 */
	public static class Warning{
		public final String text;
		public final String code;
		public final JSONObject json;
		
		public Warning(final String text, final String code, final JSONObject json){
			this.text = text;
			this.code = code;
			this.json = json;
		}
		
		public JSONObject getJson() {
			return json;
		}
		
		public String getCode(){
			return code;
		}
		
		public boolean hasCode(){
			return StringUtils.isNotEmpty(this.code);
		}
		
		public String getText(){
			return text;
		}
	}
	
	/**
	 * Ids of one order row; tag holds the SOURCE value, not a tag number.
	 */
	public static class OrderIds{
		public final String tag;
		public final Long orderId;
		public final Long parentOrderId;
		public final String localOrderId;
		
		public OrderIds(final String tag, final Long orderId, final Long parentOrderId, final String localOrderId){
			this.tag = tag;
			this.orderId = orderId;
			this.parentOrderId = parentOrderId;
			this.localOrderId = localOrderId;
		}
		
		public String getLocalOrderId(){
			return localOrderId;
		}
		
		public Long getOrderId(){
			return orderId;
		}
		
		public String getTag(){
			return tag;
		}
		
		public Long getParentOrderId(){
			return parentOrderId;
		}
	}
	
}
