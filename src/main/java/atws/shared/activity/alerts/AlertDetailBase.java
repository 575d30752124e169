/*
 * Drives the alert details screen on top of a presenter, which holds the form, and the host's
 * alert view, which holds the selected alert and makes the server calls. initFromBundle must run
 * first: it resolves the alert id, creates and wires the buttons, and fills the presenter from the
 * intent or from saved state. From then on a null alertId means a new alert. Saves pass through
 * ensureAccountThen, which may fetch the existing alert names first, and then saveAndRun, which
 * validates the built alert and hands it to the alert view. updateAlertData and
 * onAlertStateChanged bring the buttons and form back in line whenever the selected alert changes.
 */
package atws.shared.activity.alerts;

import app.logging.StringUtils;

import app.resources.StringIds;

import l10n.L10N;

import account.Account;
import account.AllocationDataHolder;

import alerts.AlertStatus;
import alerts.ConditionType;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.alert.AlertInfo;
import app.nav.AppFacade;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.util.BaseUIUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import telemetry.AlertsTelemetryManager;

import utils.AppLog;
import utils.StringCallback;

/**
 * Controller of the alert details screen: wires the save, reactivate and
 * delete actions and validates the alert before it is saved.
 */
public abstract class AlertDetailBase {
  /**
   * Set in initFromBundle from the name and message of the intent's AlertData; used later as
   * telemetry and reactivation arguments.
   */
  public String symbol;
  public String exchange;
  /**
   * Null while a new alert is being created; an id of 0 from the intent or saved state is turned
   * into null.
   */
  public Long alertId;
  public final AlertActivityView host;
  public View deleteView;
  public Button reactivateButton;
  public Button saveButton;

  /**
   * Built in the constructor through the subclass hook, so createPresenter runs before any
   * subclass field initializer and must not rely on subclass fields.
   */
  public final AlertEntryBase presenter;

  @SuppressWarnings("WeakerAccess")
  public AlertDetailBase(AlertActivityView view) {
    this.host = view;
    presenter = createPresenter(view);
  }

  public abstract AlertEntryBase createPresenter(AlertActivityView view);

  public void onBeforeLoad() {
  }

  /**
   * Order matters: the presenter takes the alert first, then the buttons and save title are
   * refreshed, then the presenter redraws, and only a non-null alert has its status applied, which
   * may refill the form.
   */
  public void updateAlertData(AlertInfo data) {
    presenter.updateFromOrder(data);
    refreshDetails(data);
    presenter.refresh();
    if (data != null) {
      applyAlertStatus(data);
    }
  }

  /**
   * An alert that is non-editable, or that has an unsupported condition type, is refilled into the
   * form from its own data; a cancelled alert also loses the delete view.
   */
  public final void applyAlertStatus(AlertInfo data) {
    if (!isSupportedAndEditable(data)) {
      presenter.fillFromOrder(data);
    }

    if (isCancelled(data)) {
      BaseUIUtil.setVisible(deleteView, false);
    }

    AlertsTelemetryManager.INSTANCE.setAlertStatus(data);
  }

  /**
   * For a new alert all three views are hidden; an existing editable alert shows save and delete;
   * an existing non-editable one shows reactivate and delete, and reactivate is enabled only when
   * every condition type is supported.
   */
  public void updateButtons() {
    boolean isExisting = alertId != null;
    AlertInfo data = getAlertState().getSelectedAlert();
    boolean isNonEditable = isNonEditable(data);

    if (isNonEditable && reactivateButton != null) {
      reactivateButton.setEnabled(isAlertSupported(data));
    }

    BaseUIUtil.setVisible(saveButton, isExisting && !isNonEditable);
    BaseUIUtil.setVisible(reactivateButton, isExisting && isNonEditable);
    BaseUIUtil.setVisible(deleteView, isExisting);
  }

  public final void refreshDetails(AlertInfo data) {
    updateButtons();

    if (saveButton != null) {
      saveButton.setText(getTitle(data));
    }
  }

  /**
   * A null alert counts as not cancelled.
   */
  public static boolean isCancelled(AlertInfo data) {
    return data != null && AlertStatus.getById(data.getStatus()) == AlertStatus.CANCELLED;
  }

  public abstract String getTitle(AlertInfo states);

  public final void finishAlert() {
    getAlertState().clearSelection();
  }

  public final void finishAndRefresh() {
    finishAlert();
    getAlertState().notifyDataChanged();
  }

  public final void saveAlertChanges() {
    presenter.clearErrors();
    host.onSaveClicked();
  }

  /**
   * Matches the click by identity against the views created in initFromBundle. A save click does
   * nothing while the alert view reports submit as enabled; otherwise the host saves first and
   * then toggleActive runs.
   */
  public final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v == saveButton) {
        if (!getAlertState().isSubmitEnabled()) {
          saveAlertChanges();
          toggleActive();
        }
      } else if (v == reactivateButton) {
        reactivateAlertAction();
      } else if (v == deleteView) {
        confirmDelete();
      }
    }
  };

  /**
   * A new alert has nothing to delete, so nothing happens. The fixed tag stops a second dialog
   * from opening and lets initFromBundle find the dialog again; request code 229 is passed back to
   * the listener, which does not check it.
   */
  public void confirmDelete() {
    if (isCreatingAlert()) {
      return;
    }

    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
      new AlertDialogFragment.AlertDialogArgs()
        .setRequestCode(229)
        .setTitle(L10N.getString(StringIds.delete_alert_title))
        .setMessage(L10N.getString(StringIds.delete_alert_message))
        .setPositiveButtonText(L10N.getString(StringIds.delete))
        .setNegativeButtonText(L10N.getString(StringIds.cancel))
        .setUseAltTheme(true)
    );
    // Not cancelable, so the user has to press delete or cancel.
    fragment.setCancelable(false);
    fragment.setListener(deleteDialogListener);

    Activity ctx = host.getActivity();
    if (ctx instanceof FragmentActivity) {
      FragmentActivity fragmentActivity = (FragmentActivity) ctx;
      FragmentManager manager = fragmentActivity.getSupportFragmentManager();
      Fragment existing = manager.findFragmentByTag("DELETE_ALERT_DIALOG");
      if (existing == null) {
        fragment.show(manager, "DELETE_ALERT_DIALOG");
      }
    }
  }

  /**
   * Only the positive button acts. The alert is built from the form before the delete, so its name
   * and data are still available for the message and telemetry in the completion callback.
   */
  public final AlertDialogFragment.AlertDialogListener deleteDialogListener = new AlertDialogFragment.AlertDialogListener() {
    @Override
    public void onDialogButtonClicked(int requestCode, DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        final AlertInfo data = presenter.buildOrder();
        getAlertState().deleteAlert(getAlertId(), false, () -> onAlertDeleted(data));
      }
    }

    @Override
    public void onDialogCancelled(int requestCode, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismissed(int requestCode, DialogInterface dialog) {
    }

    private void onAlertDeleted(final AlertInfo data) {
      getAlertState().showMessage(data.getName());
      AlertsTelemetryManager.INSTANCE.sendAlertEvent(
          "submit",
          AlertsTelemetryManager.ActionType.Delete.getApiKey(),
          data,
          getSymbol()
      );
    }
  };

  public abstract View createDeleteView();

  public abstract Button createReactivateButton();

  public void reloadState() {
    presenter.release();
  }

  /**
   * Round-trips the form: builds an alert from the presenter and fills the presenter back from it.
   */
  public void resubmitCurrentAlert() {
    AlertDetailBase.this.presenter.fillFromOrder(AlertDetailBase.this.presenter.buildOrder());
  }

  /**
   * The menu is always refreshed; telemetry is sent only when the form has edits or the alert is
   * new.
   */
  public void submitAlert() {
    host.refreshMenu();

    if (canSubmitAlert()) {
      AlertCommonView view = getAlertState();
      AlertsTelemetryManager.INSTANCE.sendAlertEvent(
          "submit", getExchange(), view != null ? view.getSelectedAlert() : null, getSymbol(), true
      );
    }
  }

  public final Bundle getIntentExtras() {
    return host.getExtras();
  }

  /**
   * The intent key wins, and saved state is used only when the intent gives 0. For example, intent
   * 0 and saved 42 gives 42, while 0 in both gives null, meaning a new alert.
   */
  public void initFromBundle(Bundle saveState) {
    Bundle intent = getIntentExtras();
    alertId = intent.getLong("atws.act.order.orderId", 0L);
    if (saveState != null && alertId == 0) {
      alertId = saveState.getLong("ALERT_ID");
    }
    if (alertId == 0) {
      alertId = null;
    }

    // The subclass factories may return null, so a listener is set only on a view that exists.
    saveButton = createSaveButton();
    reactivateButton = createReactivateButton();
    deleteView = createDeleteView();

    if (saveButton != null) {
      saveButton.setOnClickListener(clickListener);
    }
    if (reactivateButton != null) {
      reactivateButton.setOnClickListener(clickListener);
    }
    if (deleteView != null) {
      deleteView.setOnClickListener(clickListener);
    }

    // The presenter's change listener is off until enable, so loading the form reports no edits.
    presenter.orderListener.disable();
    // An existing alert is marked submitted. Only a fresh screen for a new alert, with no saved
    // state, passes the stored settings email to the presenter.
    if (alertId != null) {
      presenter.markSubmitted();
    }
    else if (saveState == null) {
      PersistentSettings settings = UserPersistentStorage.getSettings();
      String email = settings != null ? settings.getEmail() : null;
      if (StringUtils.isNotEmpty(email)) {
        presenter.setMessages("", email, false);
      }
    }

    // Saved state, or an intent without AlertData, restores the form from the alert view.
    // Otherwise the intent's account is applied, unless it is unknown or an allocation group, and
    // the alert is loaded.
    AlertData alert = getAlertData(intent);
    if (saveState != null || alert == null) {
      presenter.restoreState(getAlertState());
    } else {
      String accountId = intent.getString("atws.act.order.account");
      Account account = AllocationDataHolder.findAccount(accountId);
      if (account != null && ! Account.isAllocationGroup(account)) {
        presenter.setAccount(account);
      }
      presenter.loadAlert(alert);
    }

    // The form starts hidden until onAlertStateChanged decides otherwise.
    presenter.setVisible(false);
    presenter.orderListener.enable();

    this.symbol = alert != null ? alert.getName() : null;
    this.exchange = alert != null ? alert.getMessage() : null;

    // A delete dialog already present under the tag is given this instance's listener, so its
    // buttons reach this controller.
    Activity ctx = host.getActivity();
    if (ctx instanceof FragmentActivity) {
      Fragment existing = ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("DELETE_ALERT_DIALOG");
      if (existing instanceof AlertDialogFragment) {
        ((AlertDialogFragment) existing).setListener(deleteDialogListener);
      }
    }
  }

  public final AlertData getAlertData(Bundle intent) {
    return intent.getParcelable("atws.activity.alerts.AlertData");
  }

  /**
   * True when the form has edits or the alert is new.
   */
  public boolean canSubmitAlert() {
    return presenter.hasChanges() || isCreatingAlert();
  }

  public final boolean isCreatingAlert() {
    return alertId == null;
  }

  public abstract Button createSaveButton();

  public final AlertDetailsView getAlertState() {
    return host.getAlertView();
  }

  public String getSymbol() {
    return symbol;
  }

  public String getExchange() {
    return exchange;
  }

  public Long getAlertId() {
    return alertId;
  }

  /**
   * Pending edits or a new alert bring up the discard dialog. Otherwise submitAlert runs, and
   * since canSubmitAlert is false it only refreshes the menu; telemetry is then sent if needed.
   */
  public void onBackPressed() {
    if (canSubmitAlert()) {
      host.showDiscardDialog();
    } else {
      submitAlert();
      AlertCommonView view = getAlertState();
      if (view != null) {
        AlertsTelemetryManager.INSTANCE.sendAlertEventIfNeeded(view.getSelectedAlert(), getSymbol(), getExchange());
      }
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      return true;
    }
    return false;
  }

  /**
   * The form is shown for a new alert, or for an existing one once an alert is selected.
   */
  public void onAlertStateChanged() {
    AlertCommonView view = getAlertState();
    updateAlertData(view.getSelectedAlert());
    presenter.setVisible(alertId == null || view.getSelectedAlert() != null);
    updateButtons();
  }

  /**
   * Copies the built alert and its change flags into the alert view, then stores the id under the
   * key that initFromBundle reads back.
   */
  public void saveState(Bundle outState) {
    presenter.release();
    getAlertState().loadFromSource(presenter);
    if (alertId != null) {
      outState.putLong("ALERT_ID", alertId);
    }
  }

  /**
   * Clears the form before refilling it from the selected alert.
   */
  public void reloadAlert() {
    presenter.resetAll();
    updateAlertData(getAlertState().getSelectedAlert());
  }

  /**
   * There are three cases. A selected non-editable alert is replaced in the alert view by a copy
   * holding the new conditions. A selected editable alert has its form updated on the UI thread.
   * With no selected alert, only the condition list is replaced.
   */
  public void onConditionsChanged(final boolean checked, final List<AlertParcelable> updatedConditions) {
    AlertDetailsView alertDetails = getAlertState();
    AlertInfo data = alertDetails.getSelectedAlert();
    if (data != null) {
      if (isNonEditable(data)) {
        alertDetails.setSelectedAlert(data.getId(), data.copyWith(updatedConditions.stream().map(AlertParcelable::getAlertData).collect(Collectors.toList())));
      } else {
        BaseTwsPlatform.runOnUiThread(() -> updateConditions(checked, updatedConditions));
      }
    } else {
      BaseTwsPlatform.runOnUiThread(() -> updateConditionsList(updatedConditions));
    }
  }

  /**
   * A true flag also marks the contract field as modified before its items are replaced.
   */
  public final void updateConditions(boolean showAlert, List<AlertParcelable> conditions) {
    if (showAlert) {
      presenter.getContractField().setModified(true);
    }
    presenter.getContractField().setItems(conditions);
    host.showLoading();
  }

  public final void updateConditionsList(List<AlertParcelable> conditions) {
    presenter.getContractField().setItems(conditions);
    host.showLoading();
  }

  /**
   * Works only for existing alerts. The form's conditions are wrapped into an AlertData named by
   * the symbol, with the reactivate action key as its message, and requested with the presenter's
   * account through the host launcher.
   */
  public final void reactivateAlertAction() {
    if (alertId == null) {
      return;
    }
    AlertDetailsView alertDetails = getAlertState();
    if (alertDetails.getSelectedAlert() != null) {
      final ActivityResultLauncher launcher = host.getLauncher();
      final ArrayList orders = AlertItemAdapter.wrapItems(presenter.getContractField().getItems());
      final AlertData data = new AlertData.Builder()
          .setMessage(AlertsTelemetryManager.ActionType.Reactivate.getApiKey())
          .setName(symbol)
          .setOrders(orders)
          .build();
      final String accountId = presenter.getAccount().getId();
      AppFacade.getMainIntents().requestAlertAction(host.getActivity(), launcher, data, accountId, false, true);
    } else {
      alertDetails.setDescription("Unable to reactivate alert, data missing");
    }
  }

  /**
   * A new alert only clears the selection. Otherwise the target is the inverse of the current
   * active flag, so an active alert is sent false. With edits the alert is saved with that flag;
   * without edits the alert view confirms the change. Success clears the selection, and an error
   * also notifies a data change.
   */
  public final void toggleActive() {
    if (alertId == null) {
      finishAlert();
      return;
    }

    final AlertDetailsView alertDetails = getAlertState();
    final AlertInfo data = alertDetails.getSelectedAlert();
    final Boolean alertActive = data != null ? data.isActive() : null;
    if (alertActive != null) {
      if (presenter.hasChanges()) {
        ensureAccountThen(!alertActive, this::finishAlert, this::finishAndRefresh);
      } else {
        alertDetails.confirmAlertAction(alertId, !alertActive, false, this::finishAlert, this::finishAndRefresh);
      }
    } else {
      alertDetails.setDescription("Unable to activate/deactivate alert, data missing");
      finishAlert();
    }
  }

  /**
   * Returns at once while submit is reported as enabled. A new alert is saved with activate flag
   * TRUE and an existing one with null; the name and account for the confirmation are taken from
   * the form beforehand.
   */
  public void submitChanges() {
    if (getAlertState().isSubmitEnabled()) {
      return;
    }
    saveAlertChanges();
    final boolean newAlert = isCreatingAlert();
    AlertInfo data = presenter.buildOrder();
    final String title = data.getName();
    final String accountId = data.getAccountId();
    Boolean activateFlag = newAlert ? Boolean.TRUE : null;
    ensureAccountThen(activateFlag, () -> saveAlertDetails(newAlert, title, accountId), this::finishAndRefresh);
  }

  /**
   * The email-note flag of the intent's AlertData, false when it is absent, is passed on to the
   * confirmation.
   */
  public final void saveAlertDetails(boolean newAlert, String title, String accountId) {
    AlertData alert = getAlertData(getIntentExtras());
    boolean types = alert != null && alert.isEmailNote();
    AlertDetailsView alertDetails = getAlertState();
    alertDetails.showConfirmation(newAlert, types, title, accountId);
  }

  /**
   * The result value is ignored; an error clears the selection instead of running the callback.
   */
  public final void fetchAndRun(final Runnable callback) {
    host.setViewModel(new StringCallback() {
      @Override
      public void onError(String errorMessage) {
        finishAlert();
      }

      @Override
      public void onResult(Object results) {
        if (callback != null) {
          callback.run();
        }
      }
    });
  }

  /**
   * Editing an existing alert, or having the alert list already loaded, goes straight to
   * saveAndRun. Otherwise the save waits for the fetch, and a fetch error clears the selection
   * without calling onError.
   */
  public final void ensureAccountThen(
      final Boolean activateFlag,
      final Runnable onSuccess,
      final Runnable onError
  ) {
    if (!isCreatingAlert() || getAlertState().getAlerts() != null) {
      saveAndRun(activateFlag, onSuccess, onError);
    } else {
      // the existing alert names are needed for the duplicate check
      fetchAndRun(() -> runAfterConfirm(activateFlag, onSuccess, onError));
    }
  }

  public final void runAfterConfirm(final Boolean activateFlag,
      final Runnable onSuccess,
      final Runnable onError) {
    saveAndRun(activateFlag, onSuccess, onError);
  }

  /**
   * The id comes from alertId, so it is null for a new alert. A validation error is shown and
   * onError runs. On success, the getSymbolFilter value becomes the stored email only if no email
   * is stored yet.
   */
  public final void saveAndRun(
      final Boolean activateFlag,
      final Runnable onSuccess,
      final Runnable onError
  ) {
    AlertInfo data = presenter.buildOrder();
    data.setId(alertId);
    String error = validateAlert(data);
    if (StringUtils.isNotEmpty(error)) {
      showError(error);
      if (onError != null) {
        onError.run();
      }
    } else {
      PersistentSettings settings = UserPersistentStorage.getSettings();
      if (StringUtils.isEmpty(settings != null ? settings.getEmail() : null)) {
        String email = data.getSymbolFilter();
        if (StringUtils.isNotEmpty(email) && settings != null) {
          settings.setEmail(email);
          AppLog.log("Settings email updated", true);
        }
      }
      getAlertState().saveAlert(isCreatingAlert(), data, false, activateFlag, onSuccess, onError);
    }
  }

  public void showError(String message) {
    getAlertState().setDescription(message);
  }

  /**
   * Checks conditions first, then name and email, then duplicates. For example, the name "  " with
   * a valid email gives the blank-name error. The name "A" with an empty email gives
   * email-required. "A" with a valid email, already listed while creating, gives the duplicate
   * error. A bad name and a bad email together give one combined message.
   */
  public final String validateAlert(AlertInfo data) {
    final AbstractCollection<?> orders = data.getConditions();
    final String name = data.getName();
    String error = null;

    if (orders == null || orders.isEmpty()) {
      error = L10N.getString(StringIds.alert_conditions_required);
    } else {
      String nameError = getNameError(name);
      String emailError = getDescriptionError(data.getSymbolFilter());

      if (!StringUtils.isEmpty(nameError) && !StringUtils.isEmpty(emailError)) {
        error = L10N.getString(StringIds.alert_name_and_email_required);
      } else if (StringUtils.isEmpty(nameError)) {
        error = StringUtils.isEmpty(emailError) ? getDuplicateError(name) : emailError;
      } else {
        error = nameError;
      }
    }

    return error;
  }

  /**
   * The duplicate check runs only when the name itself is valid.
   */
  public String getValidationError(String name) {
    String nameError = getNameError(name);
    return nameError == null ? getDuplicateError(name) : nameError;
  }

  /**
   * The email is trimmed before validation, so surrounding spaces pass; null or empty input gives
   * the required error.
   */
  public String getDescriptionError(String description) {
    String error = null;
    if (StringUtils.isEmpty(description)) {
      error = L10N.getString(StringIds.alert_email_required);
    } else if (!EmailValidator.isValid(description.trim())) {
      error = L10N.getString(StringIds.alert_email_invalid);
    }
    return error;
  }

  /**
   * Null or empty gives the required error, whitespace only gives the blank error, and anything
   * else gives null.
   */
  public final String getNameError(String name) {
    String error = null;
    if (StringUtils.isEmpty(name)) {
      error = L10N.getString(StringIds.alert_name_required);
    } else if (StringUtils.isEmpty(name.trim())) {
      error = L10N.getString(StringIds.alert_name_blank);
    }
    return error;
  }

  /**
   * Only a new alert can be a duplicate, and only on an exact match; with no loaded list the check
   * passes.
   */
  public final String getDuplicateError(String name) {
    List<String> all = getAlertState().getAlerts();
    if (isCreatingAlert() && all != null && all.contains(name)) {
      return L10N.getString(StringIds.alert_name_duplicate);
    }
    return null;
  }

  /**
   * A null alert counts as supported. A single condition whose type is null or matches no
   * supported key makes the whole alert unsupported.
   */
  public static boolean isAlertSupported(AlertInfo data) {
    if (data == null) {
      return true;
    }
    final ConditionType[] supported = ConditionType.getAllSupportedTypes();
    for (int i = 0; i < data.getConditions().size(); i++) {
      Integer conditionType = ((AlertInfo.Condition) data.getConditions().get(i)).getType();
      if (conditionType == null || Arrays.stream(supported).noneMatch(s -> matchesConditionType(conditionType, s))) {
        return false;
      }
    }
    return true;
  }

  public static boolean matchesConditionType(Integer conditionType, ConditionType s) {
    return s.key() == conditionType;
  }

  public static boolean isSupportedAndEditable(AlertInfo data) {
    return !isNonEditable(data) && isAlertSupported(data);
  }

  public static boolean canEdit(AlertInfo data) {
    return !isNonEditable(data);
  }

  /**
   * Cancelled, or expired or triggered without an explicit TRUE active flag. For example,
   * triggered with isActive null is non-editable, triggered with TRUE is editable, and null data
   * is editable.
   */
  public static boolean isNonEditable(AlertInfo data) {
    return data != null && (((data.isExpired() || AlertStatus.getById(data.getStatus()) == AlertStatus.TRIGGERED) && !Boolean.TRUE.equals(data.isActive())) || AlertStatus.getById(data.getStatus()) == AlertStatus.CANCELLED);
  }
}
