/*
 * Turns a positions reply into two LinkInfo lists for the callback. Field vectors are fetched by
 * tag and read side by side at each symbol's index. A symbol with an exchange goes to the first
 * list, otherwise one with a currency goes to the fallback list, and one with neither is dropped.
 * Errors go straight to the callback.
 */
package app.positions;

import commands.BaseCommand;

import app.fix.AlertMessage;
import app.fix.AlertUtils;

import app.logging.StringUtils;

import app.xml.tags.AlertFieldIds;

import links.LinkInfo;

import utils.StringVector;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PositionsDataHandler extends BaseCommand {
	
	public final PositionsCallback callback;

	public PositionsDataHandler(PositionsCallback param) {
		callback = param;
	}

	@Override
	public void onError(String error) {
		callback.onError(error);
	}
	
	@Override
	public void onMessage(AlertMessage msg) {
		Hashtable ht = AlertUtils.toFieldTable(msg.getFieldMap());
		// Any vector may be missing or shorter than the symbols; such gaps read as null. Example:
		// with symbols [X,Y] and exchanges [E], X takes E and Y falls back to its currency.
		StringVector vCodes = (StringVector) ht.get(new Integer(AlertFieldIds.CODE.getTag()));
		StringVector vSymbols = (StringVector) ht.get(new Integer(AlertFieldIds.SYMBOL.getTag()));
		StringVector vExchanges = (StringVector) ht.get(new Integer(AlertFieldIds.EXCHANGE.getTag()));
		StringVector vCurrencies = (StringVector) ht.get(new Integer(AlertFieldIds.CURRENCY.getTag()));
		StringVector vTypes = (StringVector) ht.get(new Integer(AlertFieldIds.TYPE.getTag()));
		List<LinkInfo> list = new ArrayList<LinkInfo>();
		List<LinkInfo> currencyList = new ArrayList<LinkInfo>();
		if (vSymbols != null) {
			for (int i = 0; i < vSymbols.size(); i++) {
				String s = (String) vSymbols.get(i);
				if (i < vSymbols.size()) {
					String exchange = (vExchanges == null || vExchanges.size() <= i ? null : (String) vExchanges.get(i));
					String code = (vCodes == null || vCodes.size() <= i ? null : (String) vCodes.get(i));
					String type = (vTypes == null || vTypes.size() <= i ? null : vTypes.getString(i));
					if (StringUtils.isNotEmpty(exchange)) {
						list.add(LinkInfo.create(StringUtils.cleanValue(code), s, exchange, type));
					} else {
						String currency = (vCurrencies == null || vCurrencies.size() <= i ? null : (String) vCurrencies.get(i));
						if(StringUtils.isNotEmpty(currency)){
							currencyList.add(LinkInfo.createFallback(StringUtils.cleanValue(code), s, currency, type));
						}
					}
				}
			}
		}
		// Called even when there are no symbols, with two empty lists.
		callback.onPositions(list, currencyList);
	}
}
