package atws.contract.info;

import app.fix.FixBaseMessage;

public class ScannerVersionMessage extends FixBaseMessage
{
    public ScannerVersionMessage()
    {
        // Message type "v".
        super( "v" );
    }
}
