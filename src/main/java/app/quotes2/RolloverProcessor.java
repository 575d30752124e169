/*
 * Applies contract roll replies to the watchlist pages of the current subscription's page tracker,
 * or of a new tracker named "WATCHLIST" loaded from the store, and then stores that tracker.
 * Subtype "R" inserts the new contract after the old one and removes the old, "A" sets the expiry
 * type on the old rows and record and then inserts the new, and "D" removes the old. onResult runs
 * this on the quotes activity's view when it shows the header, optionally delayed, and otherwise
 * through the platform without an activity. onComplete shows queued prompts on the top activity,
 * dropping those whose message id is already flagged.
 */
package app.quotes2;

import android.app.Activity;
import android.view.View;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.table.RowFilter;
import app.contracts.ComboContract;
import app.contracts.ContractRollReply;
import app.contracts.PromptRequest;
import control.Control;
import control.Record;
import app.dialog3.MessageDialog;
import java.util.List;
import app.nav.ActivityDialogs;
import app.nav.AppFacade;
import app.impact.icons.RequestQueue;
import app.impact.icons.ResultHandler;
import app.quote.QuotePersistentItem;
import app.logging.StringUtils;
import utils.CommonUtils2;

public class RolloverProcessor implements ResultHandler {

  /**
   * Flips the static flag and returns its new value; when set, the activity path waits 10000 ms
   * instead of 0.
   */
  public static boolean toggleFlag() {
    toggled = !toggled;
    return toggled;
  }

  public static boolean toggled = false;

  @Override
  public void onResult(final ContractRollReply reply) {
    CommonUtils2.logDebug("Got Roll message: " + reply);

    final Activity activity = ActivityDialogs.getCurrentActivity();
    CommonUtils2.logDebug(" topMostActivity: " + activity);
    // Runs on the quotes activity's view when it shows the header. Otherwise it runs through
    // BaseTwsPlatform.post with no activity.
    if (activity instanceof QuotesPresenter && ((QuotesPresenter) activity).shouldShowHeader()) {
      int delay = toggled ? 10000 : 0;
      View view = activity.getWindow().getDecorView();
      Runnable command = () -> processInActivity(reply, activity);
      // postDelayed takes milliseconds and runs the command on the view's UI thread.
      view.postDelayed(command, delay);
    } else {
      BaseTwsPlatform.post(() -> {
        processWithoutActivity(reply);
      });
    }
  }

  public static void processInActivity(final ContractRollReply reply, Activity activity) {
    processRollover(reply, ((QuotesPresenter) activity));
  }

  public static void processWithoutActivity(final ContractRollReply reply) {
    processRollover(reply, null);
  }

  @Override
  public void onComplete() {
    Activity topMostActivity = ActivityDialogs.getCurrentActivity();
    CommonUtils2.logDebug("RolloverProcessor.showPrompt() activity=" + topMostActivity);
    if (topMostActivity != null) {
      // Nothing is shown when there is no current activity; otherwise the prompt runs on that
      // activity's UI thread.
      topMostActivity.runOnUiThread(() -> showPromptFromActivity(topMostActivity));
    }
  }

  public static void showPromptFromActivity(Activity activity) {
    showIfMore(activity);
  }

  public static void processRollover(final ContractRollReply reply, QuotesPresenter activity) {
    String subType = reply.getSubType();
    CommonUtils2.logWithFlag(" RolloverProcessor.processInt() subType=" + subType + ", activity=" + activity, true);
    QuotePageModel feature = AppFacade.getSubscriptionHost().getState();
    CommonUtils2.logDebug("  subscription=" + feature);
    QuotesPageTracker pageTracker;
    if (feature != null) {
      pageTracker = feature.getHostFragment();
    } else {
      // The new tracker loads its pages from the store and, if there are none, adds and stores a
      // default page.
      pageTracker = new QuotesPageTracker("WATCHLIST");
    }
    boolean changed = false;
    if (StringUtils.stringsEqual(subType, "R")) {
      // implements: 1) find OLD conid rx.row to which UPCOMING should be inserted
      // 2) insert UPCOMING after current rx.row
      // 3) delete OLD
      changed |= applyAddRollover(reply, pageTracker, feature);
      changed |= removeQuote2(reply.getOldConidex(), pageTracker, feature);
    } else if (StringUtils.stringsEqual(subType, "A")) {
      // 1) set the expiry type on the OLD conidex rows
      // 2) insert NEW conidex row
      applyQuoteUpdate(reply, activity, pageTracker);
      // Changes made by applyQuoteUpdate do not count toward changed; store() at the end still
      // writes when the list is dirty or a page reports busy.
      changed |= applyAddRollover(reply, pageTracker, feature);
    } else if (StringUtils.stringsEqual(subType, "D")) {
      changed |= removeQuote2(reply.getOldConidex(), pageTracker, feature);
    }
    boolean runRefresh = changed;
    if (changed) {
      if (runRefresh && activity != null) {
        // Only with an activity is the shown page model refreshed.
        refreshCurrentQuote(activity, pageTracker);
      }
      if (feature != null) {
        // Subscriptions are refreshed only with an activity and a loaded feature; otherwise only
        // the loading flag is set.
        feature.setLoading(true);
        if (activity != null && feature.isLoaded()) {
          Control.getInstance().refreshSubscriptions();
        }
      }
    }
    // Runs for every subtype, including unknown ones that changed nothing.
    pageTracker.store();
  }

  public static void refreshCurrentQuote(QuotesPresenter activity, QuotesPageTracker pageTracker) {
    QuotePage currPage = pageTracker.getCurrentPage();
    QuotePageHost currentModel = activity.getPageModel();
    if (currentModel != null) {
      // The model is refreshed only when it shows the tracker's current page.
      if (StringUtils.objectsEqual(currentModel.getQuotePage(), currPage)) {
        currentModel.refresh();
      }
    }
  }

  public static boolean applyAddRollover(ContractRollReply reply, QuotesPageTracker pageTracker, QuotePageModel feature) {
    return addQuotesToPages2(reply, pageTracker, feature);
  }

  public static QuotePersistentItem createQuote(ContractRollReply reply) {
    // The new row gets the reply's company name and description; its expiry type comes from
    // getExpiryTypeNext and is set only when present.
    String conidex = reply.getConidex();
    ComboContract contract = new ComboContract(conidex);
    QuotePersistentItem qp = new QuotePersistentItem(contract);
    qp.setCompanyName(reply.getCompanyName());
    qp.setDescription1(reply.getDescription());
    Integer expiryType = reply.getExpiryTypeNext();
    if (expiryType != null) {
      qp.setExpiryType(expiryType);
    }
    return qp;
  }

  /**
   * Sets the expiry type on the OLD conidex rows of all watchlist pages and on the OLD conidex record.
   */
  public static QuotesPageTracker applyQuoteUpdate(ContractRollReply reply, QuotesPresenter activity, QuotesPageTracker pageTracker) {
    String conidexOld = reply.getOldConidex();
    Integer expiryType = reply.getExpiryType();
    // Only the first row matching the old contract on each watchlist page is updated, and that
    // page is marked pending.
    for (final Object element : pageTracker.getPages()) {
      QuotePage qp2 = (QuotePage) element;
      if (qp2.isWatchlist()) {
        QuotePersistentItem existedQuote = findQuote(qp2, conidexOld);
        if (existedQuote != null) {
          existedQuote.setExpiryType(expiryType);
          qp2.markPending();
        }
      }
    }

    if (expiryType != null) {
      Control c = Control.getInstance();
      QuotePageModel activeModel = activity != null ? activity.getDataModel() : null;
      Record record = null;
      if (activeModel != null) {
        // The record of a row in the activity's model is preferred; without one the record is
        // looked up in Control by the old contract.
        QuotesTableRow rx = findRecordForConid(activeModel, conidexOld);
        if (rx != null) {
          record = (Record) rx.getContract();
        }
      }
      if (record == null) {
        record = c.getRecordByConid(conidexOld);
      }

      record.setExpiryType(expiryType);
    }
    return pageTracker;
  }

  public static boolean addQuotesToPages2(ContractRollReply reply, QuotesPageTracker pageTracker, QuotePageModel feature) {
    boolean changed = false;
    CommonUtils2.logDebug("  addQuotesToPages() currPage=" + pageTracker.getCurrentPage());
    List pages = pageTracker.getPages();
    for (Object page1 : pages) {
      QuotePage page = (QuotePage) page1;
      if (page.isWatchlist()) {
        // The call comes before the || so every watchlist page is processed, not only up to the
        // first change.
        boolean be = addRollQuoteToPage2(reply, page);
        changed = changed || be;
      }
    }
    return changed;
  }

  /**
   * Insert NEW conidex row after current OLD conidex row
   */
  public static boolean addRollQuoteToPage2(ContractRollReply reply, QuotePage page) {
    String conidexOld = reply.getOldConidex();
    String conidex = reply.getConidex();
    boolean processed = false;
    CommonUtils2.logDebug("  addRollQuoteToPage(" + conidex);
    int ixOld = indexOfConid(page, conidexOld);
    int ixNew = indexOfConid(page, conidex);
    // Inserting only when the old contract is present and the new one absent keeps a repeated
    // reply from adding a duplicate.
    if (ixOld != -1 && ixNew == -1) {
      QuotePersistentItem f = createQuote(reply);
      int posAfter = ixOld;
      CommonUtils2.logDebug("   insertQuote to page " + page);
      // Example: the old contract at index 3 puts the new row at 4.
      page.insertRow(f, posAfter + 1);
      processed = true;
    }
    return processed;
  }

  public static QuotePersistentItem findQuote(QuotePage page2, String conidex) {
    for (final Object element : page2.getRows()) {
      QuotePersistentItem csi = (QuotePersistentItem) element;
      // Compares the reply's string with the contract spec and returns the first match.
      if (conidex.equals(csi.getConIdEx().getSpec())) {
        return csi;
      }
    }
    return null;
  }

  public static QuotesTableRow findRecordForConid(QuotePageModel qpm, String conidex) {
    List<QuotesTableRow> rows = qpm.getItems();
    for (QuotesTableRow qtr : rows) {
      QuotePersistentItem qp = qtr.getPosition();
      // Placeholder rows have no item and are skipped.
      if (qp != null && conidex.equals(qp.getConIdEx().getSpec())) {
        return qtr;
      }
    }
    return null;
  }

  public static void showIfMore(Activity activity) {
    PromptRequest prompt = RequestQueue.getInstance().peek();
    CommonUtils2.logDebug("RolloverProcessor.showIfMore() prompt=" + prompt);
    if (prompt != null) {
      String messageId = prompt.getMessageId();
      if (StringUtils.isNotEmpty(messageId) && MessageDialog.isFlagged(messageId)) {
        // A flagged prompt is taken off the queue and the next one is checked in turn.
        CommonUtils2.logDebug(" already suppressed (messageId=" + messageId + ") -> don't show");
        RequestQueue.getInstance().dequeue();
        showIfMore(activity);
      } else {
        // A shown prompt is left in the queue.
        activity.showDialog(60);
      }
    }
  }

  /**
   * @return -1 if no match found
   */
  public static int indexOfConid(QuotePage page, final String conidex) {
    int ix = page.indexOf(new RowFilter() {
      @Override
      public boolean accept(Object o) {
        QuotePersistentItem p = (QuotePersistentItem) o;
        return matchesConid(conidex, p);
      }
    });
    return ix;
  }

  public static boolean matchesConid(final String conidex, QuotePersistentItem p) {
    return conidex.equals(p.getConIdEx().getSpec());
  }

  public static boolean removeQuote2(String conIdExOld, QuotesPageTracker pageTracker, QuotePageModel feature) {
    if (StringUtils.isEmpty(conIdExOld)) {
      CommonUtils2.logError("Attempt to remove null ConIdEx");
      return false;
    }
    boolean res = false;
    CommonUtils2.logDebug("  removeQuote(" + conIdExOld + ")");
    res = removeQuoteFromPages2(conIdExOld, pageTracker, feature);
    // The warning names only the current page, though every watchlist page was searched.
    if (!res) {
      CommonUtils2.logWarning("not found conidex (" + conIdExOld + ") to remove on current page: " + pageTracker.getCurrentPage());
    }
    return res;
  }

  public static boolean removeQuoteFromPages2(String conidexOld, QuotesPageTracker pageTracker, QuotePageModel feature) {
    if (StringUtils.isEmpty(conidexOld)) {
      CommonUtils2.logError("Remove conIdEx is Null");
      return false;
    }
    boolean changed = false;
    CommonUtils2.logDebug("   removeQuoteFromPages(conidexOld=" + conidexOld + ") currPage=" + pageTracker.getCurrentPage());
    List pages = pageTracker.getPages();
    for (Object page1 : pages) {
      QuotePage page = (QuotePage) page1;
      if (page.isWatchlist()) {
        // Only the first matching row of each watchlist page is removed; the result is true if any
        // page lost a row.
        QuotePersistentItem csi = findQuote(page, conidexOld);
        if (csi != null) {
          changed |= page.removeRow(csi);
        }
      }
    }
    return changed;
  }

}
