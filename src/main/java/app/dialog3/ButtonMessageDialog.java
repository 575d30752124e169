/*
 * Shows a message with option buttons built from 'id' or 'id|flags' strings, plus either a
 * remember box that saves the chosen option under the message id or a prospectus box that must be
 * confirmed. The constructor picks the box, populateButtons sorts, inflates and binds the buttons,
 * and each checkbox change re-applies updateVisibility to every button from the flags kept in its
 * tag. A click may save the selection, notifies the SelectionListener and parks its Runnable in
 * pendingAction, which handleDismiss runs once. Saved selections come from user storage or
 * DirectDebitAccount, and a differing server-supplied option wins.
 */
package app.dialog3;

import resources.StringResources;
import app.nav.AppFacade;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.strings.LocalizedStrings;

import atws.shared.msg.ProspectusMandatoryAcceptanceManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.LinkTextView;

import control.AppType;
import control.SymbolSet;

import utils.CommonUtils2;
import atws.shared.util.ListUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ButtonMessageDialog extends SimpleMessageDialog {

  public interface SelectionListener {
    //perform action on button click with the id of the selected option
    void onSelected(String selectedOptionId);
  }

  public interface SaveStateListener {
    //perform action when state saved
    void onSaveState(Bundle outState);
  }

  /**
   * Shared option list whose single entry is the localized OK caption flagged 's', so it stays
   * visible while a checkbox is checked and sorts after unflagged options.
   */
  public static final List selectionKeys = new ArrayList();

  static {
    selectionKeys.add(StringResources.get(StringIds.ok) + "|s");
  }

  /**
   * Layout passed to the superclass; the short constructor carries it in the builder's duration
   * slot.
   */
  public static final int defaultLayout = LayoutIds.buttonMessageDialog;

  /**
   * Remembers the chosen option under the message id (the dialog's confirm box).
   */
  public final CheckBox rememberCheckBox = checkBox;
  /**
   * Confirms the prospectus; it stays checked only once every required link was opened.
   */
  public final CheckBox prospectusCheckBox = secondCheckBox;
  /**
   * Resolved during field initialization, which runs after the superclass constructor and before
   * the constructor body; onProspectusClick fills it with the footer or subtitle text.
   */
  public final TextView prospectusWarningText = (TextView) getContentView().findViewById(ViewIds.prospectus_warning_text);
  /**
   * Runs when the dialog is dismissed after an option was chosen.
   */
  public Runnable pendingAction;

  /**
   * whether a click on an option button dismisses the dialog
   */
  private boolean m_dismissOnSelect = true;

  private final ViewGroup m_buttonContainer;
  private final String m_messageId;
  /**
   * Server-supplied option values: resolveSelection takes their first valid prefix to override a
   * locally saved choice, and a non-empty list makes a non-cancelable dialog show the prospectus
   * box.
   */
  private final List<String> m_serverIds;
  //timestamp stored together with the selection saved by the user via this button dialog
  private final Long m_defaultTimestamp;
  /**
   * Set by populateButtons and used both by button clicks and by the auto action, which reports
   * the stored selection instead of a clicked one.
   */
  private SelectionListener selectionListener;

  private SaveStateListener saveStateListener;

  /**
   * Convenience form: hideable becomes the builder's cancelable flag, which decides whether the
   * remember box shows, and showCheckbox becomes its dismissible flag, which sets the box's
   * initial checked state. It passes no options and a zero timeout, and the zero is what gets
   * stored with saved selections.
   */
  public ButtonMessageDialog(Activity activity, int priority, String msgId, boolean hideable, boolean showCheckbox) {
    this(activity, MessageBuilder.create()
        .setPriority(priority)
        .setMessageId(msgId)
        .setCancelable(hideable)
        .setDismissible(showCheckbox)
        .setDuration(defaultLayout)
        .setOptions(Collections.emptyList())
        .setTimeoutMillis(0L)
        .setShowOnce(false));
  }

  public ButtonMessageDialog(Activity activity, MessageBuilder builder) {
    super(activity, builder.priority, builder.duration);
    m_messageId = builder.messageId;
    m_serverIds = builder.options;
    m_defaultTimestamp = builder.timeoutMillis;
    // Cancelable dialogs offer remembering; otherwise option-bearing dialogs show the prospectus
    // box, whose text comes from builder.icon, whose clicks are checked against
    // builder.urlsToAccept, and whose link clicks go through the acceptance manager.
    if (builder.cancelable) {
      rememberCheckBox.setVisibility(View.VISIBLE);
      // m_checkedChangeListener is already assigned here because field initializers run before the
      // constructor body, even though it is declared further down.
      rememberCheckBox.setOnCheckedChangeListener(m_checkedChangeListener);
      prospectusCheckBox.setVisibility(View.GONE);
    } else if (ListUtils.hasEntries(m_serverIds)) {
      // if there are button actions and the dialog is not cancelable, we can see a checkbox button  - prospectus checkbox
      prospectusCheckBox.setText(builder.icon);
      prospectusCheckBox.setOnCheckedChangeListener(m_checkedChangeListener);
      prospectusCheckBox.setVisibility(View.VISIBLE);
      prospectusCheckBox.setOnClickListener(v -> onProspectusClick(builder, v));
      rememberCheckBox.setVisibility(View.GONE);
      getLinkTextView().setLinkInterceptor(link -> isProspectusAccepted(builder, link), true);
    } else {
      rememberCheckBox.setVisibility(View.GONE);
      prospectusCheckBox.setVisibility(View.GONE);
    }
    m_buttonContainer = (ViewGroup) findViewById(ViewIds.buttonContainer);
    // Runs after m_buttonContainer is assigned because a change of state fires
    // m_checkedChangeListener, which walks that container.
    rememberCheckBox.setChecked(builder.dismissible);
    setCancelable(false); //via tapping outside dialog frame
    // The positive action reports the remembered selection, which may be null, to whichever
    // listener populateButtons installed.
    setAutoAction(this::notifySelectionListener);
    if (builder.showOnce) {
      applyShowOnce();
    }
  }

  /**
   * Shared by both checkboxes: any check change re-applies each button's flags. Every child of the
   * container must carry a String flags tag as bindButton sets, since updateVisibility calls
   * contains on it.
   */
  public final CompoundButton.OnCheckedChangeListener m_checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      //update button visibility based on their flags
      for (int i = 0; i < m_buttonContainer.getChildCount(); i++) {
        View button = m_buttonContainer.getChildAt(i);
        updateVisibility(button, isChecked, (String) button.getTag(ViewIds.optionFlagsTag));
      }
    }
  };

  /**
   * Used as the link interceptor of the prospectus branch; the manager opens the link and records
   * it against the URLs that must be accepted, and its boolean is returned as is.
   */
  private static boolean isProspectusAccepted(MessageBuilder builder, String link) {
    return ProspectusMandatoryAcceptanceManager.INSTANCE.openAndTrackUrl(link, builder.urlsToAccept);
  }

  @Override
  public void onConfirm() {
  }

  @SuppressWarnings("RedundantIfStatement")
  @Override
  public boolean isReady() {
    if (!isRememberEnabled()) {
      return false;
    }
    Object sel = getSelection();
    if (sel == null) return false;
    if (!app.logging.StringUtils.isNotEmpty(sel.toString())) return false;
    return true;
  }

  private void notifySelectionListener() {
    if (selectionListener != null) {
      selectionListener.onSelected(getSelection());
    }
  }

  /**
   * Builds one button per option. optionsToSet is sorted in place, so the caller's list is
   * reordered; optionIds, when given, is matched to options by index before that sort and needs at
   * least as many entries. Duplicate option strings keep the id of the last occurrence. The
   * listener passed here replaces any earlier one.
   */
  public void populateButtons(List<String> optionsToSet, List<String> optionIds, Runnable r, SelectionListener selectionListener) {
    this.selectionListener = selectionListener;
    View.OnClickListener selectListener = new View.OnClickListener() {
      @Override
      public void onClick(View button) {
        // Subclasses can veto clicks by overriding isSelectionEnabled; when it returns false
        // nothing is saved, reported or dismissed.
        if (!isSelectionEnabled()) return;
        String selectedOption = (String) button.getTag(ViewIds.optionValueTag);
        // Only a checked remember box persists the choice, keyed by the message id and stored with
        // m_defaultTimestamp; a checked prospectus box saves nothing.
        if (rememberCheckBox.isChecked()) {
          saveSelection(selectedOption);
          //update persistent storage immediately
          AppFacade.getPersistentStore().save();
        }
        if (ButtonMessageDialog.this.selectionListener != null) {
          ButtonMessageDialog.this.selectionListener.onSelected(selectedOption);
        }
        // The Runnable is not run here: handleDismiss runs it after dismissal, so with
        // dismiss-on-select off it waits until the dialog is dismissed some other way.
        pendingAction = r;
        if (m_dismissOnSelect) {
          dismiss();
        }
      }
    };

    // Computed once from the current check states for the initial visibility of each new button;
    // later changes go through m_checkedChangeListener.
    boolean hasVisibleCheckbox = rememberCheckBox.isChecked() || prospectusCheckBox.isChecked();
    LayoutInflater inflater = getLayoutInflater();
    Map<String, String> idsById = new HashMap<>();
    for (int i = 0; i < optionsToSet.size(); i++) {
      idsById.put(optionsToSet.get(i), optionIds != null ? optionIds.get(i) : null);
    }

    // options flagged with 's' or 'a' are moved to the end
    Collections.sort(optionsToSet, selectionOrder);

    // Example: ['ok|s', 'cancel', 'more|a'] sorts to ['cancel', 'ok|s', 'more|a'];
    // Collections.sort is stable, so flagged and unflagged options each keep their given order.
    for (int i = 0; i < optionsToSet.size(); i++) {
      String k = optionsToSet.get(i);
      // Uses the sorted index, so the last-option rule in inflateButton refers to the last option
      // after sorting.
      Button messageButton = inflateButton(inflater, optionsToSet, i);
      messageButton.setOnClickListener(selectListener);
      // idsById is keyed by the full option string including flags, matching how it was filled.
      bindButton(k, idsById.get(k), messageButton, hasVisibleCheckbox);
      m_buttonContainer.addView(messageButton);
    }
  }

  public boolean isSelectionEnabled() {
    return true;
  }

  /**
   * Example: 'buy|a' with id 'B1' gets flags 'a', value tag 'B1' and the localized text for 'buy',
   * or 'buy' itself if none exists. Only the part after the first '|' counts as flags; a third
   * part is ignored. Without an id the value tag is the bare key, which is what clicks report and
   * save.
   */
  public static void bindButton(String keyForSelected, String valForSelected, Button messageButton, boolean hasVisibleCheckbox) {
    //each button definition is either 'id' OR 'id|flags'
    String[] compound = keyForSelected.split("\\|");
    String hideTag = "";
    if (compound.length > 1) {
      hideTag = compound[1];
    }
    if (compound.length > 1) {
      keyForSelected = compound[0];
    }
    updateVisibility(messageButton, hasVisibleCheckbox, hideTag);
    messageButton.setTag(ViewIds.optionFlagsTag, hideTag);

    messageButton.setTag(ViewIds.optionValueTag, valForSelected != null ? valForSelected : keyForSelected);
    final String msgText = LocalizedStrings.getString(keyForSelected);
    // since we are using ids in the messages, let's display at least something if the value is not defined in our resource files
    String text = app.logging.StringUtils.isNotEmpty(msgText) ? msgText : keyForSelected;
    messageButton.setText(text);
  }

  // buttons without 's' or 'a' flag are hidden while checked; 'a' buttons are enabled only while checked
  public static void updateVisibility(View button, boolean isChecked, String tag) {
    // Example: checked with flags '' hides the button, flags 's' keeps it visible, flags 'a' keeps
    // it visible and enabled. Unchecked, every button is visible and 'a' buttons are disabled.
    // Buttons without 'a' keep their enabled state.
    boolean isForeground = tag.contains("s");
    final boolean isAccountTrading = tag.contains("a");
    button.setVisibility(isChecked && !isForeground && !isAccountTrading ? View.GONE : View.VISIBLE);
    if (isAccountTrading) {
      button.setEnabled(isChecked);
    }
  }

  private static boolean isPrimary(List<String> optionsToSet, int i) {
    // When the app-type check is false, the option equal to the localized decline string is
    // primary, compared against the whole option string including flags; when true, the last
    // option by position is, whatever its text.
    return (!AppType.hsbc() && app.logging.StringUtils.areEqual(optionsToSet.get(i), LocalizedStrings.decline)) || (AppType.hsbc() && i == optionsToSet.size() - 1);
  }

  public final Button inflateButton(LayoutInflater inflater, List<String> optionsToSet, int i) {
    int layoutId;
    //decline option (last option for hsbc) uses the primary button layout
    layoutId = isPrimary(optionsToSet, i) ? LayoutIds.primaryOptionButton : LayoutIds.optionButton;
    // Inflated with the container as parent for layout params but not attached; populateButtons
    // adds it after binding.
    return (Button) inflater.inflate(layoutId, m_buttonContainer, false);
  }

  /**
   * Runs on click, after the checkbox has toggled and m_checkedChangeListener has fired. A check
   * stands only if every URL in urlsToAccept has loaded; otherwise the warning shows the footer
   * when some URL was opened but failed, else the subtitle, and the box is unchecked again, which
   * fires the listener once more. Unchecking clicks change nothing here.
   */
  private void onProspectusClick(MessageBuilder builder, View v) {
    if (prospectusCheckBox.isChecked()) {
      ProspectusMandatoryAcceptanceManager urlsManager = ProspectusMandatoryAcceptanceManager.INSTANCE;
      if (urlsManager.areAllUrlsLoaded(builder.urlsToAccept)) {
        prospectusCheckBox.setChecked(true);
        prospectusWarningText.setVisibility(View.GONE);
      } else {
        String textToSet = urlsManager.isAnyUrlOpenedAndFailed(builder.urlsToAccept) ? builder.footer : builder.subtitle;
        prospectusWarningText.setText(textToSet);
        prospectusWarningText.setVisibility(View.VISIBLE);
        prospectusCheckBox.setChecked(false);
      }
    }
  }

  public String getMessageId() {
    return m_messageId;
  }

  /**
   * The action run in place of showing the dialog when a remembered option exists.
   */
  public void setAutoAction(Runnable autoAction) {
    setPositiveAction(autoAction);
  }

  /**
   * The dialog is shown once: it is acknowledged under its message id when it first shows.
   */
  public void applyShowOnce() {
    setOnShowListener(dialog -> acknowledge(m_messageId));
  }

  /**
   * Remembering is offered when the remember box is shown.
   */
  public boolean isRememberEnabled() {
    return rememberCheckBox.getVisibility() == View.VISIBLE;
  }

  public View getDialogView() {
    return getContentView();
  }

  @Override
  public void handleDismiss() {
    super.handleDismiss();
    // Cleared before running so a later dismissal cannot run the same action again.
    Runnable action = pendingAction;
    pendingAction = null;
    runIfPresent(action);
  }

  public void setSaveStateListener(SaveStateListener saveStateListener) {
    this.saveStateListener = saveStateListener;
  }

  public void setDismissOnSelect(boolean dismissOnSelect) {
    m_dismissOnSelect = dismissOnSelect;
  }

  public ViewGroup getButtonContainer() {
    return m_buttonContainer;
  }

  public LinkTextView getLinkTextView() {
    // Assumes the linkText view is a LinkTextView; the constructor's prospectus branch relies on
    // it.
    return (LinkTextView) getDialogView().findViewById(ViewIds.linkText);
  }

  /////////////////////////////////////////////////////////////
  ///////////// Use persistent storage below //////////////////
  /////////////////////////////////////////////////////////////

  public String getSelection() {
    return resolveSelection(m_messageId);
  }

  /**
   * Reads user storage when the id is in SymbolSet and storage exists, and falls back to
   * DirectDebitAccount when that yields null. A non-empty local value is then checked against the
   * first valid prefix of the server options: local 'accept' with server 'reject' logs the
   * conflict and returns 'reject'. A server value alone never creates a selection; with nothing
   * saved the local result, possibly null or empty, is returned.
   */
  public String resolveSelection(final String msgId) {
    String selectedKey = null;
    if (SymbolSet.containsSymbol(msgId)) {
      PersistentSettings settings = UserPersistentStorage.instance();
      if (settings != null) {
        selectedKey = settings.getMessageSelection(msgId);
      }
    }
    if (selectedKey == null) {
      selectedKey = DirectDebitAccount.instance().getMessageSelection(msgId);
    }
    if (app.logging.StringUtils.isNotEmpty(selectedKey)) {
      String val = ListUtils.firstValidPrefix(m_serverIds);
      if (app.logging.StringUtils.isNotEmpty(val) && !app.logging.StringUtils.areEqual(selectedKey, val)) {
        CommonUtils2.logError(String.format("ButtonMessage.getSelection: locally saved msgID=%s [val=%s] conflicts with IServer's [val=%s], using IServer's", msgId, selectedKey, val));
        selectedKey = val;
      }
    }
    return selectedKey;
  }

  /**
   * Only the part after the first '|' is examined; 'opt' and 'opt|' both have no flags, since
   * split drops trailing empty parts.
   */
  private static boolean hasSelectionFlag(String option) {
    String[] compound = option.split("\\|");
    return compound.length > 1 && (compound[1].contains("s") || compound[1].contains("a"));
  }

  // options flagged with 's' or 'a' are sorted after the others
  public static final Comparator<String> selectionOrder = new Comparator<String>() {
    @Override
    public int compare(String o1, String o2) {
      // Ties return 0 so a stable sort keeps the caller's order within each group.
      boolean o1IsDecline = hasSelectionFlag(o1);
      boolean o2IsDecline = hasSelectionFlag(o2);
      if (o1IsDecline && !o2IsDecline) {
        return 1;
      } else if (o2IsDecline && !o1IsDecline) {
        return -1;
      } else {
        return 0;
      }
    }
  };

  /**
   * Stores under this dialog's message id with m_defaultTimestamp, which the short constructor
   * sets to zero.
   */
  public void saveSelection(String selectedKey) {
    saveSelectionValue(m_messageId, selectedKey, m_defaultTimestamp);
  }

  /**
   * Routes writes the way resolveSelection reads: user storage when the id is in SymbolSet and
   * storage exists, otherwise DirectDebitAccount, which receives no timeout.
   */
  public void saveSelectionValue(String msgId, String keyToSave, Long timeoutMillis) {
    PersistentSettings settings = UserPersistentStorage.instance();
    if (SymbolSet.containsSymbol(msgId) && settings != null) {
      settings.saveMessageSelection(msgId, keyToSave, timeoutMillis);
    } else {
      DirectDebitAccount.instance().saveMessageSelection(msgId, keyToSave);
    }
  }

  @Override
  public Bundle onSaveInstanceState() {
    // Lets the SaveStateListener add its own entries to the bundle the superclass produced before
    // it is returned.
    Bundle savedState = super.onSaveInstanceState();
    if (saveStateListener != null) {
      saveStateListener.onSaveState(savedState);
    }
    return savedState;
  }
}
