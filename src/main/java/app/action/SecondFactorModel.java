package app.action;

/**
 * The model of the second-factor step of enabling a user.
 */
public class SecondFactorModel extends BaseModel {
    public static final String TAG = BaseModel.registerId("SF");

    public SecondFactorModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
