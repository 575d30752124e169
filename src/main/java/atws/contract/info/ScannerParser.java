/*
 * Turns scanner command callbacks into ScannerListener calls. Dialect messages yield the values of
 * their NAME lines as names, and a plain message id is passed on as a single name. Alerts are
 * converted field by field into a ScannerVersionMessage.
 */
package atws.contract.info;

import commands.BaseCommand;

import app.fix.AlertMessage;
import app.fix.LineEntry;
import app.fix.LineReader;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses scanner units of information.
 */
public class ScannerParser extends BaseCommand
{
    public final ScannerListener listener;

    public ScannerParser( ScannerListener listener )
    {
        this.listener = listener;
    }

    @Override
    public void onDialectMessage( String tws_dialect, AlertMessage resp )
    {

        List contents = new ArrayList();
        for( LineReader rdr = new LineReader( resp.getBody() ); rdr.hasNext(); )
        {
            LineEntry lr = rdr.next();
            // Lines with tag 35 are skipped. Of the rest, only lines whose tag resolves to the
            // NAME field type are kept, in body order.
            if( lr.getTag() == 35 )
                continue;
            AlertFieldIds.AlertFieldType alertFieldType = AlertFieldIds.findType( lr.getTag() );
            if( alertFieldType != null && alertFieldType.equals( AlertFieldIds.NAME ) )
                contents.add( lr.getValue() );
        }

        // An empty array is delivered when the body has no NAME line.
        listener.onNamesReceived( (String[])contents.toArray( new String[contents.size()] ) );
    }

    @Override
    public void onMessage( String sid )
    {
        listener.onNamesReceived( new String[] { sid } );
    }

    @Override
    public void onAlert( AlertMessage alert )
    {
        ScannerVersionMessage resp = new ScannerVersionMessage();

        for( LineReader rdr = new LineReader( alert.getBody() ); rdr.hasNext(); )
        {
            LineEntry lr = rdr.next();
            if( lr.getTag() == 35 )
                continue;

            AlertFieldIds.AlertFieldType alertFieldType = AlertFieldIds.findType( lr.getTag() );
            // Tags with no known field type are dropped, and every known one is added to the
            // response as a field.
            if( alertFieldType != null )
            {
                AlertFieldIds.AlertField atp = alertFieldType.createField( lr.getValue() );
                resp.addField( atp );
            }
        }

        listener.onVersionReceived( resp );
    }
}
