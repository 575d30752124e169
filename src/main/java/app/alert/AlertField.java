/*
 * Declares the main alert columns, each pairing a display name with a field id, and collects them
 * in a static registry as each instance is constructed. The registry drives two operations:
 * copyFields copies every registered field from one message into another, and filterFields selects
 * the records of an alert message that match the registered fields. AlertRecord uses both,
 * filtering first and then copying the first match into itself.
 */
package app.alert;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import utils.ColumnBinding;
import utils.PipeVector;

public class AlertField extends ColumnBinding
{
    /**
     * It is declared before the static fields so it already exists when each of them registers
     * itself. After class initialization it holds those fields in declaration order, plus any
     * instance created afterwards.
     */
    public static final  PipeVector registry   = new PipeVector();

    public static AlertField account            = new AlertField( "account",      AlertFieldIds.ACCOUNT);
    public static AlertField orderId            = new AlertField( "order id",     AlertFieldIds.ORDER_ID);
    public static AlertField alertName          = new AlertField( "alert name",   AlertFieldIds.ALERT_NAME);
    public static AlertField activated          = new AlertField( "activated",    AlertFieldIds.ACTIVATED);
    public static AlertField fgColor            = new AlertField( "fg color",     AlertFieldIds.FG_COLOR);
    public static AlertField bgColor            = new AlertField( "bg color",     AlertFieldIds.BG_COLOR);
    public static AlertField time               = new AlertField( "time",         AlertFieldIds.TIME);
    public static AlertField triggered          = new AlertField( "triggered",    AlertFieldIds.TRIGGERED);
    public static AlertField tif                = new AlertField( "tif",          AlertFieldIds.TIF);
    public static AlertField expireTime         = new AlertField( "expire time",  AlertFieldIds.EXPIRE_TIME);
    public static AlertField repeatable         = new AlertField( "repeatable",   AlertFieldIds.REPEATABLE);
    public static AlertField outsideRth         = new AlertField( "otside rth",   AlertFieldIds.OUTSIDE_RTH);
    public static AlertField sendMessage        = new AlertField( "send message", AlertFieldIds.SEND_MESSAGE);
    /**
     * It shares the display name of sendMessage but binds a different field id, so both ids are
     * registered and copied.
     */
    public static AlertField sendMessageAlt     = new AlertField( "send message", AlertFieldIds.SEND_MESSAGE_ALT);
    public static AlertField message            = new AlertField( "message",      AlertFieldIds.MESSAGE);
    public static AlertField showPopup          = new AlertField( "show popup",   AlertFieldIds.SHOW_POPUP);
    public static AlertField playAudio          = new AlertField( "play audio",   AlertFieldIds.PLAY_AUDIO);
    public static AlertField alertStatus        = new AlertField( "alert status", AlertFieldIds.ALERT_STATUS);
    public static AlertField orderStatus        = new AlertField( "order status", AlertFieldIds.ORDER_STATUS);
    public static AlertField notEditable        = new AlertField( "not editable", AlertFieldIds.NOT_EDITABLE);
    public static AlertField conditionSize      = new AlertField( "condition size",AlertFieldIds.CONDITION_SIZE);
    public static AlertField mtaDefaults        = new AlertField( "mta defaults",  AlertFieldIds.MTA_DEFAULTS);
    public static AlertField mtaBaseCurrencyValue= new AlertField( "mta base currency value",  AlertFieldIds.MTA_BASE_CURRENCY_VALUE);
    public static AlertField tollId             = new AlertField( "toll id", AlertFieldIds.TOLL_ID);
    public static AlertField mtaTimezones       = new AlertField( "mta timezones",  AlertFieldIds.MTA_TIMEZONES);
    public static AlertField notifyType         = new AlertField( "notify type",  AlertFieldIds.NOTIFY_TYPE);
    public static AlertField notifyDestination  = new AlertField( "notify destination",  AlertFieldIds.NOTIFY_DESTINATION);
    public static AlertField id                 = new AlertField( "id",           AlertFieldIds.ID);
    public static AlertField name               = new AlertField( "name",         AlertFieldIds.NAME);
    public static AlertField symbolFilter       = new AlertField( "symbol filter", AlertFieldIds.SYMBOL_FILTER);
    public static AlertField toolId             = new AlertField( "tool id",      AlertFieldIds.TOOL_ID);
    public static AlertField toolName           = new AlertField( "tool name",    AlertFieldIds.TOOL_NAME);
    public static AlertField priority           = new AlertField( "priority",     AlertFieldIds.PRIORITY);

    public AlertField(String name, AlertFieldIds.AlertFieldType AlertFieldTypeType)
    {
        super( name, AlertFieldTypeType);
        registry.add( this);
    }

    public static void copyFields(FixMessage src, FixMessage dest)
    {
        // Walks the registry by index. For each field it takes the source value under the tag that
        // AlertFieldIds.forIndex returns for the field's index, then binds that value onto the
        // destination.
        for (int i=0; i< registry.size(); i++) {
            // The cast requires every registry entry to be an AlertField, although the entry is
            // then used only through its ColumnBinding methods.
            ColumnBinding field = ((AlertField)registry.get( i));
            field.bindTo( dest, src.getFieldByTag( AlertFieldIds.forIndex(field.getIndex())));
        }
    }

    /**
     * Delegates to AlertUtils.filter with this class's registry; AlertRecord treats a null or
     * empty result as no alert data.
     */
    public static PipeVector filterFields(AlertMessage message)
    {
        return AlertUtils.filter(message.getRecords(), registry);
    }
}
