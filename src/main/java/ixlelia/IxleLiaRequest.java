/*
 * Request for a contract id that passes the fixed first argument "1" to its parent.
 */
package ixlelia;

import app.melneno.CexMelneNoRequest;

public class IxleLiaRequest extends CexMelneNoRequest {
	public IxleLiaRequest( String conid ) {
		super( "1", conid );
	}
}
