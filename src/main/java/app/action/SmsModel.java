package app.action;

/**
 * The model of the SMS activation-code step.
 */
public class SmsModel extends BaseModel {
    public static final String TAG = BaseModel.registerId("SMS");

    public SmsModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
