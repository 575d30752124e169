package app.login;

import commands.BaseCommand;

/**
 * Reply handler of a login-time request: the reply goes to onSuccess, an error or a timeout to
 * onFailure.
 */
public abstract class BaseCallback extends BaseCommand {

    public abstract void onFailure(String msg);

    @Override
    public void onError(String error) {
        onFailure(error);
    }

    @Override
    public void onTimeout() {
        onFailure("timeout");
    }
}
