package app.action;

/**
 * The model of the phone-number step of enabling a user.
 */
public class PhoneNumberModel extends BaseModel {
    public static final String TAG = BaseModel.registerId("PN");

    public PhoneNumberModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
