/*
 * Shows the second-authentication help screen through a host fragment whose controller has no
 * model. The flow tag is registered once, when the class is loaded, and the controller returns it
 * as its flow tag.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.lorvavia2.LorvaViaBaseActivity;
import app.lorvavia2.LorvaViaFragmentSetup;
import app.action.BaseModel;

public class LorvaViaSecondAuthHelpActivity extends LorvaViaBaseActivity {
    /**
     * Computed once per class load from the id "SAHLP", and returned unchanged by getHelpTag.
     */
    private static final String helpTag = BaseModel.registerId("SAHLP");

    public static String getHelpTag() {
        return helpTag;
    }

    @Override
    public LorvaViaSecondAuthHelpHostFragment createHostFragment() {
        return new LorvaViaSecondAuthHelpHostFragment();
    }

    @Override
    public boolean isAllowedToShow() {
        return true;
    }

    @Override
    public String loggerName() {
        return "LorvaViaSecondAuthHelpActivity";
    }

    /**
     * Host whose controller has no model and registers nothing. It only shows
     * LorvaViaSecondAuthHelpFragment.
     */
    public static class LorvaViaSecondAuthHelpHostFragment extends LorvaViaHostFragment<LorvaViaFragmentSetup, BaseModel> {
        @Override
        public LorvaViaFragmentSetup createController(Bundle savedInstanceState, int permissionsRequestFlag) {
            // The registration hooks are empty and the presenter is null, so the controller only
            // supplies the flow tag and creates the help fragment.
            return new LorvaViaFragmentSetup(savedInstanceState, this, permissionsRequestFlag) {

                @Override
                public void registerController() {
                }

                @Override
                public BaseModel getPresenter() {
                    return null;
                }

                @Override
                public String getFlowTag() {
                    return LorvaViaSecondAuthHelpActivity.getHelpTag();
                }

                @Override
                public void unregisterController() {
                }

                @Override
                public LorvaViaSecondAuthHelpFragment createFragment() {
                    return new LorvaViaSecondAuthHelpFragment();
                }
            };
        }

        @Override
        public String loggerName() {
            return "LorvaViaSecondAuthHelpHostFragment";
        }
    }
}
