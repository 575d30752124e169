package columns;

import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

/**
 * The columns chooser web app: the page edits the columns of one table layout (its id and type,
 * for one security type when given), and talks to the server through the COLUMN command.
 */
public class ColumnsChooserSubscription extends WebDrivenSubscription {

    public String layoutId;
    public String layoutType;
    public String secType;

    public ColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setLayout(String layoutId, String layoutType) {
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.COLUMN;
    }

    /**
     * The handshake names the layout to edit: LAYOUT_ID, LAYOUT_TYPE and, when given, SEC_TYPE.
     */
    @Override
    public WebAppHandshake createHandshake() {
        return new WebAppHandshake(getVersion(), null) {
            @Override
            public void addPayload(JSONObject payload) throws JSONException {
                payload.put("LAYOUT_ID", layoutId);
                payload.put("LAYOUT_TYPE", layoutType);
                if (secType != null) {
                    payload.put("SEC_TYPE", secType);
                }
            }
        };
    }

    @Override
    public String getSubscriptionName() {
        return "ColumnsChooserSubscription";
    }
}
