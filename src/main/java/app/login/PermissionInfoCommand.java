/*
 * Sends a "pi" request that refreshes the stored permission flag when the current login differs
 * from the login saved in persistent settings. The callback captures the login when it is created.
 * On success it stores that login with the flag read from the reply, defaulting to true; failures
 * are only logged.
 */
package app.login;

import app.login.BaseCallback;
import app.fix.FixMessage;
import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.Control;

import utils.CommonUtils2;

public class PermissionInfoCommand extends FixMessage {

  public PermissionInfoCommand() {
    super("pi");
    addNewId();
  }

  public static Control getClientInstance() {return getClient();}

  public static Control getClient() {return Control.getInstance();}


  /**
   * Sends nothing unless login is allowed, settings exist and the current login is non-empty and
   * differs from the stored one.
   */
  public static void refreshPermissionInfo() {
    if (!getClient().getAuthStore().isLoginAllowed()) return;
    PersistentSettings pSettings = UserPersistentStorage.getSettings();
    if (pSettings != null) {
      String oldLogin = getClient().getCurrentLogin();
      String storedLogin = pSettings.getStoredLogin();
      if (StringUtils.isNotEmpty(oldLogin) && !StringUtils.areEqual(oldLogin, storedLogin)) {
        PermissionInfoCommand cmd = new PermissionInfoCommand();
        PermissionInfoCallback callback = new PermissionInfoCallback();
        getClient().sendMessage(cmd, callback);
      }
    }
  }

  public static class PermissionInfoCallback extends BaseCallback {
    private final String m_requestLogin = getClientInstance().getCurrentLogin();

    @Override
    public void onFailure(String msg) {
      CommonUtils2.logDebug("PermissionInfoCommand fail: " + msg);
    }

    @Override
    public void onSuccess(AlertMessage message) {
      try {
        // A missing field counts as true; any exception while handling the reply is passed to
        // onFailure, which only logs it.
        Boolean flag = AlertFieldIds.BOOLEAN_FIELD.getBoolean(message.getFields());
        if (flag == null) flag = Boolean.TRUE;
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
          // The login stored is the one current when the request was made.
          settings.setStoredLogin(m_requestLogin);
          settings.setPermissionFlag(flag);
        }
      } catch (Exception e) {
        onFailure("cannot handle server response: " + message.toString());
      }
    }
  }
}
