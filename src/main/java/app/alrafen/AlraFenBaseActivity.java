/*
 * Base screen for these order flows: on resume the subscription may refresh before the parent
 * setup runs, and the actionStarted flag lets one action through until resetAction clears it.
 */
package app.alrafen;

import atws.activity.base.BaseActivity;

public abstract class AlraFenBaseActivity extends BaseActivity {
    public boolean actionStarted;

    @Override
    public void onResumeSetup() {
        ((AlraFenBaseSubscription) getSubscription4()).refreshIfStateChanged();
        super.onResumeSetup();
    }

    @Override
    public int getHeaderLayoutRes() {
        return atws.app.R.layout.window_title_base_book_trader;
    }

    // Starts the action only if no other action is pending.
    public void setTitleResId(int resourceId) {
        if (!this.actionStarted) {
            this.actionStarted = true;
            onActionStarted(resourceId);
        }
    }

    public void resetAction() {
        this.actionStarted = false;
    }

    public abstract void onActionStarted(int action);
}
