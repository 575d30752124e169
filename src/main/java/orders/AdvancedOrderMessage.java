/*
 * Builds an "ad" message with a new id and the contract's spec. When the sockets list is not empty
 * it adds them joined with ";". It then adds the eods and atriskcan flags.
 */
package orders;

import app.contracts.ComboContract;
import app.fix.FixMessage;
import java.util.List;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

public class AdvancedOrderMessage extends FixMessage{
	
	public AdvancedOrderMessage(final ComboContract contract, final List sockets, final boolean eods, final boolean atriskcan){
		super("ad");
		addNewId();
		addField(AlertFieldIds.CONIDEX.create(contract.getSpec()));
		if(!CommonUtils2.isCollectionEmpty(sockets)){
			addField(AlertFieldIds.SOCKETS.create(CommonUtils2.join(sockets, ";")));
		}
		addField(AlertFieldIds.EODS.create(eods));
		addField(AlertFieldIds.AT_RISK_CAN.create(atriskcan));
	}
	
}
