/*
 * Declares a smaller set of alert columns: the first eight of AlertField's columns plus a mobile
 * description, each tied to a field id. Instances register in their own static registry, separate
 * from the AlertField and AlertConditionField registries, so filterFields matches message records
 * against this set only.
 */
package app.alert;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.xml.tags.AlertFieldIds;

import utils.ColumnBinding;
import utils.PipeVector;

public class MobileAlertField extends ColumnBinding
{
    /**
     * It is declared before the static fields so it exists when each constructor call adds to it,
     * and the fields end up in declaration order.
     */
    public static final  PipeVector registry   = new PipeVector();

    public static MobileAlertField account            = new MobileAlertField( "account",      AlertFieldIds.ACCOUNT);
    public static MobileAlertField orderId            = new MobileAlertField( "order id",     AlertFieldIds.ORDER_ID);
    public static MobileAlertField alertName          = new MobileAlertField( "alert name",   AlertFieldIds.ALERT_NAME);
    public static MobileAlertField activated          = new MobileAlertField( "activated",    AlertFieldIds.ACTIVATED);
    public static MobileAlertField fgColor            = new MobileAlertField( "fg color",     AlertFieldIds.FG_COLOR);
    public static MobileAlertField bgColor            = new MobileAlertField( "bg color",     AlertFieldIds.BG_COLOR);
    public static MobileAlertField time               = new MobileAlertField( "time",         AlertFieldIds.TIME);
    public static MobileAlertField triggered          = new MobileAlertField( "triggered",    AlertFieldIds.TRIGGERED);
    public static MobileAlertField mobileDescription  = new MobileAlertField( "mobile description",   AlertFieldIds.MOBILE_DESCRIPTION);

    public MobileAlertField(String name, AlertFieldIds.AlertFieldType AlertFieldTypeType)
    {
        super( name, AlertFieldTypeType);
        registry.add( this);
    }

    public static PipeVector filterFields(AlertMessage message)
    {
        return AlertUtils.filter(message.getRecords(), registry);
    }
}
