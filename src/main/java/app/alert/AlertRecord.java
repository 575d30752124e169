/*
 * Builds a record from an alert message. If the main alert fields match any record, the first
 * match is copied into this message and the condition records are added to fields2; otherwise
 * fields2 stays empty.
 */
package app.alert;

import app.fix.AlertMessage;
import app.fix.FixMessage;

import utils.PipeVector;

public class AlertRecord extends FixMessage
{
    public final PipeVector fields2 = new PipeVector();

    public AlertRecord( AlertMessage src)
    {
        super( "?");
        PipeVector v = AlertField.filterFields( src);
        if (v != null && v.size() > 0) {
            AlertField.copyFields( (FixMessage) v.get(0), this);

            v = AlertConditionField.filterFields( src);

            fields2.addAll2( v);
        }
    }

    public PipeVector getFields2()
    {
        return fields2;
    }
}
