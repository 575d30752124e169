/*
 * Hosts the help screen with no model behind it. createController2 returns an anonymous
 * LorvaViaFragmentSetup that creates a LorvaViaHelpFragment and uses HELP_TAG as its controller
 * tag. Its challenge handler is null and both listener hooks are empty, since no model callbacks
 * are needed. The tag is registered once through BaseModel.registerId when the class initialises.
 */
package atws.activity.lorvavia.challenge;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;

import app.lorvavia2.LorvaViaFragmentSetup;

import app.action.BaseModel;

public class LorvaViaHelpHostFragment extends LorvaViaHostFragment<LorvaViaFragmentController, BaseModel>  {

    /**
     * Registered once at class load; getHelpTag returns it as the controller tag.
     */
    public static final String HELP_TAG = BaseModel.registerId("HLP");
    public static String getHelpTag() { return HELP_TAG; }

    @Override
    public LorvaViaFragmentController createController2(final Bundle savedInstanceState, final int containerId) {
        // The anonymous setup only supplies the fragment and the tag; the model hooks do nothing
        // because help has no model.
        return new LorvaViaFragmentSetup(savedInstanceState, this, containerId) {

            @Override
            public LorvaViaHelpFragment createFragment() {
                return new LorvaViaHelpFragment();
            }

            @Override
            public String getControllerTag() {
                return getHelpTag();
            }

            @Override
            public BaseModel getChallengeHandler() {
                return null;
            }

            @Override
            public void registerListener() {
                //nop
            }

            @Override
            public void unregisterListener() {
                //nop
            }
        };
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaHelpHostFragment";
    }
}
