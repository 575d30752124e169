/*
 * Empty message of type "v" that ScannerParser fills with alert fields.
 */
package atws.contract.info;

import app.fix.FixMessage;

public class ScannerVersionMessage extends FixMessage
{
    public ScannerVersionMessage()
    {
        super( "v" );
    }
}
