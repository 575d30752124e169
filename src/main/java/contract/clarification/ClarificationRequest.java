/*
 * Builds the outgoing clarification message. Conid and last timestamp are always included; origin,
 * action, order type, combo spec and time in force are added only when present. These follow the
 * same presence rules ClarificationCache uses for its keys, except that time in force is sent as
 * its code.
 */
package contract.clarification;

import app.contracts.ComboContract;
import app.fix.FixMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import control.TradeAction;

import crypto.ContractClarificationOrigin;

import orders.OrderTypeSpec;
import orders.TimeInForce;

/**
 * Contract clarification request
 */
public class ClarificationRequest extends FixMessage
{
  public ClarificationRequest()
  {
    super( "cc" );
  }

  public static ClarificationRequest createRequest( final String conid, final ContractClarificationOrigin origin, final long last, final TradeAction action, final OrderTypeSpec orderTypeSpec,
      final ComboContract contract, final TimeInForce tif )
  {
    final ClarificationRequest req = new ClarificationRequest();
    // Gives each request its own message id.
    req.addNewId();
    // last is the time invalidate stored for the base key, or 0 when none exists.
    req.addField( AlertFieldIds.CONID.createField( conid ) ).addField( AlertFieldIds.LAST_TIMESTAMP.createField( last ) );
    // Unlike buildBaseKey, a null origin is tolerated here and the field is simply omitted.
    if( !StringUtils.isNull( origin ) )
    {
      req.addField( AlertFieldIds.ORIGIN.createField( origin.origin() ) );
    }
    if( TradeAction.isValid( action ) )
    {
      req.addField( AlertFieldIds.ACTION.createCodeField( action.getCode() ) );
    }
    if( !OrderTypeSpec.isNoneType( orderTypeSpec ) )
    {
      req.addField( AlertFieldIds.ORDER_TYPE.createField( orderTypeSpec.getOrderType().getCode() ) );
    }
    if( !ComboContract.isNone( contract ) )
    {
      req.addField( AlertFieldIds.COMBO_SPEC.createField( contract.getSpec() ) );
    }
    if( tif != null )
    {
      // The message uses tif.getCode(), while the cache key appends the tif's string form.
      req.addField( AlertFieldIds.TIME_IN_FORCE.createField( tif.getCode() ) );
    }
    return req;
  }
}
