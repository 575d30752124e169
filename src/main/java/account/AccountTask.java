package account;

import control.Control;

/**
 * Work that needs the account list: between start and stop it runs once the accounts are there
 * and again whenever they change.
 */
public abstract class AccountTask extends AccountListener implements Runnable {

    public AccountTask(String name) {
        super(name);
    }

    public void start() {
        subscribe();
        if (Control.getInstance().hasAllocatedAccounts()) {
            onReady();
        }
    }

    public void stop() {
        unsubscribe();
    }

    @Override
    public void onChanged() {
        onReady();
    }

    /** The accounts are there. */
    public void onReady() {
        run();
    }

    /** The work; nothing unless a subclass gives it. */
    @Override
    public void run() {
    }
}
