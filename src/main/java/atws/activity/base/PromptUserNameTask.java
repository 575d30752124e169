/*
 * Runs on the UI thread after the eligibility answer and creates the user-name dialog for the
 * activity that started recovery.
 */
package atws.activity.base;

public class PromptUserNameTask implements Runnable {
    public final EligibilityCallback eligibilityCallback;

    public PromptUserNameTask(EligibilityCallback eligibilityCallback) {
        this.eligibilityCallback = eligibilityCallback;
    }

    @Override
    public void run() {
        new UserNameDialog(this, eligibilityCallback.checkEligibilityTask.activity, "UserName");
    }
}
