/*
 * Declares the condition columns of an alert, such as type, contract, operator and trigger value,
 * each bound to a field id. Every instance adds itself to a shared static registry when it is
 * constructed, so the static fields fill it in declaration order when the class loads.
 * filterFields then uses that registry to pick the condition records out of a message's records.
 */
package app.alert;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.xml.tags.AlertFieldIds;

import utils.ColumnBinding;
import utils.PipeVector;

public class AlertConditionField extends ColumnBinding
{
    /**
     * It is declared before the static fields so it exists when the first constructor adds to it,
     * and any instance created later is appended too.
     */
    public static final  PipeVector registry   = new PipeVector();

    public static AlertConditionField type                = new AlertConditionField( "type",                    AlertFieldIds.TYPE);
    public static AlertConditionField conid               = new AlertConditionField( "conid Ex",                AlertFieldIds.CONID_EX);
    public static AlertConditionField contractDescription = new AlertConditionField( "contract description",    AlertFieldIds.CONTRACT_DESCRIPTION);
    public static AlertConditionField operator            = new AlertConditionField( "operator",                AlertFieldIds.OPERATOR);
    public static AlertConditionField triggerMethod       = new AlertConditionField( "trigger method",          AlertFieldIds.TRIGGER_METHOD);
    public static AlertConditionField value               = new AlertConditionField( "value",                   AlertFieldIds.VALUE);
    public static AlertConditionField logicBind           = new AlertConditionField( "logic bind",              AlertFieldIds.LOGIC_BIND);
    public static AlertConditionField timeZone            = new AlertConditionField( "time zone",               AlertFieldIds.TIME_ZONE);

    public AlertConditionField(String name, AlertFieldIds.AlertFieldType tags)
    {
        super( name, tags);
        registry.add( this);
    }

    public static PipeVector filterFields(AlertMessage message)
    {
        return AlertUtils.filter(message.getRecords(), registry);
    }
}
