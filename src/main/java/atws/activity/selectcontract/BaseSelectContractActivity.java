/*
 * Base search screen for picking a contract. It reads search options from the launching intent,
 * wires the search field so that typing starts paced type-ahead searches, and keeps a screen state
 * that subclasses draw through applyScreenState. Typed text goes through afterTextChanged,
 * triggerTypeAhead, typeAheadSearch and startContractSearch to the subscription's startSearch, and
 * results come back through updateSearchState to the abstract show methods. A picked contract goes
 * through openContractWithTarget, routeContractSelection and dispatchContractResult, then usually
 * finishWithResult, which sets the activity result and may open a details screen. The text watcher
 * is attached in onResumeSetup and detached in onPause.
 */
package atws.activity.selectcontract;

import contractsearch.ContractSearchActivity;

import contractdetails.bottomsheet.OptionsUserCapabilitiesHelper;

import app.contracts.ContractDescription2;
import app.contracts.ContractDetailsMessage;
import app.contracts.SecurityType;
import contracts.SectionCategory;

import app.nav.AppFacade;

import app.contract.selection.ContractSelectedParcelable;
import selection.EventContractLookup;

import app.sso.SsoAuthenticator;

import app.logging.StringUtils;

import atws.activity.base.ActivityCollapser;

import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.search.RecentSearchDbHelper;
import atws.shared.activity.base.ActivityHandler;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import contract.ContractMessage;
import contract.ContractSection;
import control.Record;
import contract.ContractSelector;

import control.Control;

import ssoserver.SsoAction;

import utils.FeaturesHelper;
import utils.OrderUiUtils;
import utils.StringCallback;
import utils.TimerThread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Subclasses supply the search field, the drawing of each screen state and the display of
 * type-ahead results; this class keeps the state, the intent options and the routing of a picked
 * contract.
 */
public abstract class BaseSelectContractActivity extends ContractSearchActivity {

    /**
     * Starts UNSPECIFIED and is saved across recreation. startContractSearch writes it directly to
     * UNSPECIFIED, skipping applyScreenState, so that updateSearchState does not stay in its
     * recent-search branch.
     */
    private QueryContractSubscription.ScreenState screenState = QueryContractSubscription.ScreenState.UNSPECIFIED;

    /**
     * Wall-clock millis of the last type-ahead request actually sent. At 0 the first keystroke's
     * offset is far above 1000 ms, so the first search is never delayed.
     */
    private long lastTypeAheadTime = 0;
    /**
     * Created in onCreateContent, attached in onResumeSetup and detached in onPause, so the search
     * field has the watcher only while the screen is resumed.
     */
    protected TextWatcher queryTextWatcher;

    /**
     * When true, text edits skip the type-ahead and recent-search handling but still reach
     * onQueryTextChanged.
     */
    private boolean inputLocked;
    /**
     * Read from the intent and then overwritten by finishWithResult's exit argument. It decides
     * between RESULT_OK and RESULT_CANCELED and whether a details screen is opened after the
     * search.
     */
    private boolean returnToParent;
    /**
     * Sec types from the intent. When not null, buildSearchSecTypes uses them instead of those
     * stored in the settings.
     */
    private String companySearchSecTypes;
    /**
     * When set, finishWithResult collapses the stack to the navigation root and shows the search
     * dialog from the collapse handler, instead of finishing this activity.
     */
    private boolean collapseStackOnDone;
    /**
     * Pending delayed type-ahead search. Every new trigger cancels it first, so at most one
     * delayed search is waiting.
     */
    private TimerTask typeAheadTask;
    /**
     * When defined, this target takes precedence over the target passed along with a selection.
     */
    private RedirectTarget redirectTarget;//used to decide next view.
    private Character orderSide;
    /**
     * Sec types to drop from results. Reset on every readIntentExtras, so a new intent without
     * this key clears the filter.
     */
    private String[] secTypeFilter;
    /**
     * Section categories to drop. Used only when the primary filter is non-empty.
     */
    private String[] secTypeFilterSecondary;
    /**
     * Copied into the result intent when it is non-empty.
     */
    private String mirrorData;
    /**
     * Sent as the parent conid with every search and with every watchlist add.
     */
    private String fundFamilyConid;
    /**
     * When present, it is put into the search field and searched at once, both on create and on a
     * new intent.
     */
    private String initialQuery;
    private String title;
    /**
     * Attached unchanged to every intent passed to finishWithResult.
     */
    private Bundle extraBundle;

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // Extras are read first so that the filters and the initial query are known before any
        // search runs.
        Intent intent = getIntent();
        if (intent != null) {
            readIntentExtras(intent);
        }
        getSubscription4();
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.getNavigationView().setOnClickListener(v -> onNavigationClick(v));
        }
        getSearchField().setOnKeyListener(keyListener);
        getSearchField().setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // The watcher does not exist yet, so this setText starts no type-ahead; only the explicit
        // onQueryChanged searches.
        if (initialQuery != null) {
            getSearchField().setText(initialQuery);
            onQueryChanged();
        }
        // Empty text, or an account that may not type ahead, clears pending requests, returns to
        // recent searches, refocuses the field and cancels any paced search. Any other text goes
        // to the type-ahead pacer.
        queryTextWatcher = new AbstractTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (!BaseSelectContractActivity.this.inputLocked) {
                    if (StringUtils.isEmpty(editable.toString()) || !Control.getInstance().getAuthStore().allowTypeAhead()) {
                        BaseSelectContractActivity.this.getSubscription4().clearPendingRequests();
                        BaseSelectContractActivity.this.showRecentSearchState();
                        BaseSelectContractActivity.this.getSearchField().requestFocus();
                        BaseSelectContractActivity.this.cancelTypeAhead();
                    } else {
                        BaseSelectContractActivity.this.triggerTypeAhead();
                    }
                }
                BaseSelectContractActivity.this.onQueryTextChanged(editable);
            }
        };
    }

    /**
     * Held in a field so that the same listener instance is set on the search field.
     */
    private final View.OnKeyListener keyListener = (view, keyCode, event) -> onEnterKey(view, keyCode, event);

    /**
     * Only the ACTION_DOWN of Enter runs the query, so one key press (down plus up) gives one
     * search. The up event returns false and is not consumed.
     */
    private boolean onEnterKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                BaseUIUtil.hideKeyboard(this, getSearchField().getWindowToken());
                onQueryChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * The keyboard's search action behaves like Enter: it hides the keyboard and runs the full
     * query. Any other action is left to the default handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            BaseUIUtil.hideKeyboard(this, getSearchField().getWindowToken());
            onQueryChanged();
            return true;
        }
        return false;
    }

    /**
     * History is looked up under the subclass's search tag, so the answer depends on getSearchTag.
     */
    public boolean hasSearchHistory() {
        RecentSearchDbHelper helper = RecentSearchDbHelper.Companion.getInstance(TwsApp.getInstance().getApplicationContext(), getSearchTag());
        return helper.getRecentRecords().size() > 0;
    }

    public abstract String getSearchTag();

    public QueryContractSubscription.ScreenState getScreenState() {
        return this.screenState;
    }

    @Override
    public void onSaveStateHook(Bundle state) {
        super.onSaveStateHook(state);
        state.putSerializable("BUNDLE_LIST_VIEW_MODE", screenState);
    }

    @Override
    public void onRestoreStateHook(Bundle savedInstanceState) {
        super.onRestoreStateHook(savedInstanceState);

        // The value is null when nothing was saved under the key; the current state is then kept.
        // Restoring goes through setScreenState so the UI is drawn for it again.
        final QueryContractSubscription.ScreenState stateSearch = (QueryContractSubscription.ScreenState) savedInstanceState.getSerializable("BUNDLE_LIST_VIEW_MODE");
        if (stateSearch != null) {
            this.setScreenState(stateSearch);
        }
    }

    /**
     * Attaches the watcher that onPause removes, so each resume adds it once. Unless query or
     * type-ahead results are showing, the screen returns to recent searches, and the subclass is
     * told the current field text so its UI matches the field.
     */
    @Override
    public void onResumeSetup() {
        getSubscription4().withLaunched(false);
        getSearchField().addTextChangedListener(queryTextWatcher);
        setProgressVisible(false);
        super.onResumeSetup();
        if (screenState != QueryContractSubscription.ScreenState.QUERY_RESULT && screenState != QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH) {
            showRecentSearchState();
        }
        onQueryTextChanged(getSearchField().getText());
    }

    public abstract void onQueryChanged();

    public abstract void onQueryTextChanged(Editable s);

    public boolean hasRedirectTarget() {
        return !RedirectTarget.Companion.isUndefined(redirectTarget);
    }

    /**
     * A reused activity rereads the extras and forces the recent-search state. It then runs the
     * new initial query or empties the field.
     */
    @Override
    public void onNewIntentHook(Intent intent) {
        readIntentExtras(intent);
        this.setScreenState(QueryContractSubscription.ScreenState.RECENT_SEARCH);
        if (initialQuery != null) {
            getSearchField().setText(initialQuery);
            onQueryChanged();
        } else {
            getSearchField().setText("");
        }
    }

    /**
     * The three fields nulled first are reset even when the intent has no extras. The other fields
     * keep their old values in that case.
     */
    public void readIntentExtras(Intent intent) {
        Bundle args = intent.getExtras();
        companySearchSecTypes = null;
        secTypeFilter = null;
        secTypeFilterSecondary = null;
        if (args != null) {
            companySearchSecTypes = args.getString("atws.form.selectcontract.companySearchSecTypes");
            // an inline search started for a result (the calendar's) returns the picked contract to its screen too
            returnToParent = args.getBoolean("atws.form.selectcontract.returnToParent") || args.getBoolean("atws.form.selectcontract.inlineSearchMode") && getCallingActivity() != null;
            initialQuery = args.getString("atws.form.selectcontract.contractQuery");
            collapseStackOnDone = args.getBoolean("atws.intent.collapse.stack.on.done", false);
            String targetName = args.getString("atws.selectcontract.redirect_target");
            redirectTarget = RedirectTarget.Companion.fromString(targetName);
            orderSide = args.getChar("atws.act.contractdetails.orderSide");
            secTypeFilter = args.getStringArray("atws.form.selectcontract.secTypeFilter");
            secTypeFilterSecondary = args.getStringArray("atws.form.selectcontract.secTypeFilterSecondary");
            mirrorData = args.getString("atws.form.selectcontract.mirror_data");
            fundFamilyConid = args.getString("atws.form.selectcontract.fund_family_conidex");
            title = args.getString("atws.selectcontract.title");
            extraBundle = args.getBundle("atws.activity.intent.query_contract_extra_bundle");
        }
    }

    /**
     * The UI is applied before the field is stored, so during applyScreenState, getScreenState
     * still returns the previous state.
     */
    public void setScreenState(QueryContractSubscription.ScreenState state) {
        applyScreenState(state);
        this.screenState = state;
    }

    public abstract void applyScreenState(QueryContractSubscription.ScreenState state);

    public abstract void onSearchTypeChanged(ContractMessage.SearchType searchType);

    /**
     * The recent-search state wins over any incoming results, a TYPE_AHEAD search type shows
     * type-ahead results, and every other case shows query results. startContractSearch calls this
     * with all-null lists, so the show methods must accept nulls: after a type-ahead start, state
     * UNSPECIFIED leads to showTypeAheadResults(null, null, null, null).
     */
    public void updateSearchState(List queryResults, List recentSearchConids,
                                  String query, int mktDepRequestId,
                                  ContractMessage.SearchType searchType, List<ContractDetailsMessage> data, Map<String, List> spokenResults, final RedirectTarget redirectTarget ) {
        if (screenState == QueryContractSubscription.ScreenState.RECENT_SEARCH) {
            // The same state is set again so that applyScreenState runs again before the recent
            // searches are shown.
            this.setScreenState(screenState);
            showRecentSearches();
            return;
        }
        if (ContractMessage.SearchType.TYPE_AHEAD.equals(searchType)) {
            this.setScreenState(QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH);
            showTypeAheadResults(recentSearchConids, data, spokenResults, redirectTarget);
            return;
        }
        this.setScreenState(QueryContractSubscription.ScreenState.QUERY_RESULT);
        showQueryResults(queryResults, query, mktDepRequestId);
    }

    /**
     * Toolbar navigation acts as the back button, so the result code set in onBackPressed applies.
     */
    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * Unlike the toolbar navigation click, this listener hides the keyboard and runs the full
     * query.
     */
    public View.OnClickListener createNavigationClickListener() {
        return v -> {
            onSearchClick(v);
        };
    }

    private void onSearchClick(View v) {
        BaseUIUtil.hideKeyboard(this, getSearchField().getWindowToken());
        onQueryChanged();
    }

    /**
     * Only the ' ' character counts as blank, so tabs or newlines count as text. For example, "  "
     * gives false and " a" gives true.
     */
    private boolean hasNonSpaceText(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) != ' ') {
                return true;
            }
        }
        return false;
    }

    public abstract void showTypeAheadResults(List<Integer> selectedRecords, List<ContractDetailsMessage> data,
                                              Map<String, List> searchResult, final RedirectTarget redirectTarget);

    /**
     * Empty by default. A subclass that shows full query results overrides it.
     */
    public void showQueryResults(List<ContractDetailsMessage> data,
                                 String symbol, int mktDepRequestId) {

    }

    public void showRecentSearches() {

    }

    public void showRecentSearchState() {
        setScreenState(QueryContractSubscription.ScreenState.RECENT_SEARCH);
    }

    /**
     * The text is captured now and any waiting search is cancelled. If the last sent search is
     * over 1000 ms old, this one is sent at once; otherwise it waits for the rest of the second.
     * For example, a search sent 300 ms ago gives a 700 ms delay, and a keystroke 200 ms later
     * reschedules the search with a 500 ms delay.
     */
    protected void triggerTypeAhead() {
        final String text = getSearchField().getText().toString();
        cancelTypeAhead();

        long timeOffset = System.currentTimeMillis() - lastTypeAheadTime;
        if (timeOffset > 1000) {  // do search immediately the request is older than 1000ms
            typeAheadSearch(text);
        } else {
            typeAheadTask = new TimerTask() {
                // TimerTask.cancel does not stop a run already in progress or a UI post already
                // queued. The flag is checked on the timer thread and again on the UI thread, so a
                // cancelled search is never sent.
                public boolean cancelled = false;

                private void typeAhead(String text) {
                    if (cancelled) {
                        return;
                    }
                    typeAheadSearch(text);
                }

                @Override
                public boolean cancel() {
                    this.cancelled = true;
                    return super.cancel();
                }

                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    // The search is posted to the UI thread because it updates views and the
                    // progress indicator.
                    runOnUiThread(() -> { typeAhead(text); } )     ;
                }
            };
            // The delay is between 0 and 1000 ms here, because this branch runs only when the
            // offset is at most 1000.
            TimerThread.startOnce("TypeAhead pacer", 1000 - timeOffset, typeAheadTask);
        }
    }

    private void typeAheadSearch(String text) {
        final PersistentSettings settings = UserPersistentStorage.instance();
        // Blank text, or no stored settings, sends nothing and leaves lastTypeAheadTime unchanged,
        // so the next real text is not delayed by this attempt.
        if (!hasNonSpaceText(text) || settings == null) {
            return;
        }

        setProgressVisible(true);
        setScreenState(QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH);
        String secTypes = buildSearchSecTypes(settings);
        // Company search is used only when the account allows it and some sec types remain. An
        // empty sec-type string is sent as null with a symbol-only search.
        startContractSearch(text, (Control.getInstance().getAuthStore().allowCompanySearch() && StringUtils.isNotEmpty(secTypes)) ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY : ContractMessage.SearchBy.SYMBOL,
                            !StringUtils.isNotEmpty(secTypes) ? null : secTypes, ContractMessage.SearchType.TYPE_AHEAD);
        // The time is stamped after the request starts, so pacing counts from requests actually
        // sent.
        lastTypeAheadTime = System.currentTimeMillis();
    }

    public void searchWithConids(final String searchTab, int[] conids) {
        getSubscription4().setConids(searchTab, conids);
    }

    /**
     * Posts to the UI thread, so it can be called from a callback thread such as the event lookup
     * error path.
     */
    public void onEventContractFallback(int conid) {
        runOnUiThread(() -> openUnderlyingContractOnUi(conid));
    }

    /**
     * Writes the keys that finishWithResult reads back: conidExchange decides whether a details
     * screen opens, and secType is passed to the search dialog.
     */
    private void putContractExtras(Intent intent, ContractSelectedParcelable selectedRecord) {
        ContractDescription2 detail = selectedRecord.description();
        Record record = selectedRecord.getRecord();
        String secType = selectedRecord.secType();
        String symbol = BaseUIUtil.buildSymbol(selectedRecord.conidExchange(), SecurityType.byKey(secType), detail.getSymbol(), record.expiry(), record.strike(), record.right(), record.multiplier());
        intent.putExtra("atws.activity.conidExchange", selectedRecord.conidExchange());
        intent.putExtra("atws.activity.secType", secType);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.activity.shortSymbol", OrderUiUtils.selectValueForSecType(SecurityType.byKey(secType), record.expiry(), detail.getSymbol()));
        intent.putExtra("atws.activity.exchange", record.exchange());
        intent.putExtra("atws.activity.ext_pos_holder", record.extPosHolder());
    }

    /**
     * The state is reset first so that updateSearchState shows an empty result view for the search
     * type before the request goes out. The required derivative sec type is read from the current
     * intent on every call.
     */
    public void startContractSearch(String symbol, ContractMessage.SearchBy searchBy, String secType, ContractMessage.SearchType searchType) {
        screenState = QueryContractSubscription.ScreenState.UNSPECIFIED;
        updateSearchState(null, null, null, 0, searchType, null, null, null);
        runContractSearch(symbol, searchBy, secType, searchType, getIntent().getStringExtra("atws.selectcontract.required_derivative_sec_type"), fundFamilyConid, null);
    }

    /**
     * Every search, paced or not, goes through here to the subscription, so a subclass can
     * override this one method to change how requests are sent.
     */
    public void runContractSearch(String symbol, ContractMessage.SearchBy searchBy, String secType, ContractMessage.SearchType searchType, String requiredSecType, String parentConid, String extraFields) {
        getSubscription4().startSearch(symbol, searchBy, secType, searchType, requiredSecType, parentConid, extraFields);
    }

    public void runContractSearchWithExtra(String symbol, ContractMessage.SearchBy searchBy, String secType, ContractMessage.SearchType searchType, String extraFields) {
        runContractSearch(symbol, searchBy, secType, searchType, getIntent().getStringExtra("atws.selectcontract.required_derivative_sec_type"), fundFamilyConid, extraFields);
    }

    public abstract EditText getSearchField();

    /**
     * An explicit title wins, then the redirect target's title. Null is returned when neither is
     * set.
     */
    public String getActivityTitle() {
        return null == title ? (null != redirectTarget ? redirectTarget.title() : null) : title;
    }

    /**
     * Uses only the first element, so the array must not be empty.
     */
    public void openFirstContract(ContractSelectedParcelable[] selectedRecords, RedirectTarget redirectTo) {
        openContractWithTarget(selectedRecords[0], redirectTo);
    }

    private String buildSearchSecTypes(PersistentSettings settings) {
        // use the sec types passed with the intent if any, otherwise those from the settings
        String secTypes = companySearchSecTypes != null ? companySearchSecTypes : settings.companySearchSecTypes();
        List<String> secTypesList = SecurityType.split(secTypes);
        secTypesList.removeAll(SecurityType.excludedFromSearch());
        // When the joined result is empty, typeAheadSearch falls back to a symbol-only search with
        // null sec types.
        return SecurityType.join(secTypesList);
    }

    public final List filterBySecType(List list) {
        return filterBySecType(list, secTypeFilter, secTypeFilterSecondary);
    }

    // Drops sections whose sec type is in the primary filter or that match the secondary filter
    public final List filterBySecType(List list, String[] secTypes, String[] secondarySecTypes) {
        // Without a primary filter the list is returned as is, even when a secondary filter is
        // set.
        if (list == null || secTypes == null || secTypes.length == 0) {
            return list;
        }
        List result = new ArrayList<>();
        // A message is kept only if at least one section survives. setSections is called on a new
        // message built from the original, not on the one in the input list.
        for (ContractDetailsMessage message : (List<ContractDetailsMessage>) list) {
            List sections = new ArrayList<>();
            for (ContractSection section : (List<ContractSection>) message.sections()) {
                boolean filtered = false;
                for (String secType : secTypes) {
                    if (secType.equals(section.secType())) {
                        filtered = true;
                        break;
                    }
                }
                if (secondarySecTypes != null) {
                    for (String secondary : secondarySecTypes) {
                        // A section is dropped when its category equals a secondary entry, or when
                        // the entry is ANY and the category is not NONE. For example, a secondary
                        // filter of ANY keeps only sections in category NONE.
                        if (secondary.equals(section.category())
                                || secondary.equals(SectionCategory.ANY.toString()) && !SectionCategory.NONE.toString().equals(section.category())) {
                            filtered = true;
                            break;
                        }
                    }
                }
                if (!filtered) {
                    sections.add(section);
                }
            }
            if (!sections.isEmpty()) {
                ContractDetailsMessage filteredMessage = new ContractDetailsMessage(message);
                filteredMessage.setSections(sections);
                result.add(filteredMessage);
            }
        }
        return result;
    }

    /**
     * The target from the intent is used unless it is undefined; then the target passed with the
     * selection is used.
     */
    public void openContractWithTarget(ContractSelectedParcelable selectedRecord, RedirectTarget redirectTo) {
        RedirectTarget usedRedirectTarget = pickRedirectTarget(redirectTarget, redirectTo);
        routeContractSelection(selectedRecord, usedRedirectTarget);
    }

    private RedirectTarget pickRedirectTarget(RedirectTarget primary, RedirectTarget fallback) {
        return RedirectTarget.Companion.isUndefined(primary) ? fallback : primary;
    }

    /**
     * Event contracts, when that feature is on, leave the normal path. With in-app event trading,
     * a lookup dialog fetches a representative contract and dispatches it on the UI thread, and a
     * lookup error falls back to opening the underlying contract through SSO. Without in-app event
     * trading, the underlying contract opens through SSO directly. All other contracts are
     * dispatched as picked.
     */
    private void routeContractSelection(ContractSelectedParcelable selectedRecord, RedirectTarget redirectTo) {
        SecurityType securityType = SecurityType.byKey(selectedRecord.secType());
        if (SecurityType.isEventContract(securityType) && FeaturesHelper.instance().eventContracts()) {
            final int conid = selectedRecord.conidEx().conid();
            if (FeaturesHelper.instance().inAppEventTrading()) {
                getSubscription4().showAppDialog(BaseSelectContractActivity.this, conid, new StringCallback() {
                    @Override
                    public void onResult(Object result) {
                        EventContractLookup.Result lookupResult = (EventContractLookup.Result)result;
                        // The parcel keeps the original security type and passes the picked conid
                        // as a string.
                        final ContractSelectedParcelable parcel = ContractSelectedParcelable.create(lookupResult.contract(), securityType, String.valueOf(conid));
                        runOnUiThread(() ->{
                            BaseSelectContractActivity.this.dispatchContractResult(parcel, redirectTo);
                        } );
                    }

                    @Override
                    public void onError2(String errorMessage) {
                        getLogger().warning("Failed to get Event Contract Representative Contract. Falling back to external browser Forecast Trader. Error: " + errorMessage);
                        onEventContractFallback(conid);
                    }
                });
            } else {
                openUnderlyingContract(conid);
            }
        } else {
            dispatchContractResult(selectedRecord, redirectTo);
        }
    }

    /**
     * Builds the result intent, then branches by target. The tax optimizer gets a separate intent,
     * so orderSide and mirror data are not carried to it. The options target needs a symbol and
     * either the options permission or no upsell; otherwise an ad dialog is shown and the screen
     * stays open. BOOK_TRADER is handed to the subscription, subclass-supported targets go to
     * handleCustomRedirect, and everything else goes to finishWithResult.
     */
    private void dispatchContractResult(ContractSelectedParcelable selectedRecord, RedirectTarget redirectTo) {
        Intent intent = new Intent();
        intent.putExtra("atws.contractdetails.data", selectedRecord);
        selectedRecord.getQuoteItem().setOriginator("search");
        putContractExtras(intent, selectedRecord);
        if (SecurityType.isEventContract(SecurityType.byKey(selectedRecord.secType())) && FeaturesHelper.instance().eventProductDetails()) {
            intent.putExtra("EVENT_CONTRACT_PRODUCT_DETAILS", true);
        }
        if (orderSide != null) {
            intent.putExtra("atws.act.contractdetails.orderSide", orderSide);
        }
        if (StringUtils.isNotEmpty(mirrorData)) {
            intent.putExtra("atws.form.selectcontract.mirror_data", mirrorData);
        }
        if (redirectTo == RedirectTarget.TAX_OPTIMIZER) {
            finishWithResult(createTaxOptimizerIntent(selectedRecord), redirectTo, returnToParent);
        } else if (redirectTo == RedirectTarget.OPTIONS) {
            String ticker = selectedRecord.getRecord().symbol();
            // Without a symbol nothing happens and the search screen stays open.
            if (ticker == null) {
                return;
            }
            if (Control.getInstance().getAuthStore().hasOptionsPermission() || !Control.getInstance().getAuthStore().showOptionsUpsell()) {
                intent.putExtras(AppFacade.getOptionsNavigator().createOptionsQuoteIntent(this, selectedRecord, ticker));
                finishWithResult(intent, redirectTo, returnToParent);
            } else {
                OptionsUserCapabilitiesHelper.showAdDialog(getSupportFragmentManager());
            }
        } else if (redirectTo == RedirectTarget.BOOK_TRADER) {
            getSubscription4().selectContract(intent, selectedRecord);
        } else if (isRedirectSupported(redirectTo)) {
            handleCustomRedirect(intent, selectedRecord, redirectTo);
        } else {
            finishWithResult(intent, redirectTo, returnToParent);
        }
    }

    /**
     * Default hooks: with false here, any target not handled above goes to finishWithResult.
     */
    public boolean isRedirectSupported(RedirectTarget redirectTo) {
        return false;
    }

    public void handleCustomRedirect(Intent intent, ContractSelectedParcelable selectedRecord, RedirectTarget redirectTo) {

    }

    /**
     * Uses the contract conid and the listing exchange, unlike putContractExtras, which uses
     * record.exchange(). The last two arguments are passed as null.
     */
    private Intent createTaxOptimizerIntent(ContractSelectedParcelable selectedRecord) {
        int conid = selectedRecord.contractConidEx().conid();
        Record record = selectedRecord.getRecord();
        String exchange = record.listingExchange();
        String contractDesc = BaseUIUtil.buildSymbol(selectedRecord.conidExchange(), SecurityType.byKey(selectedRecord.secType()), record.symbol(), record.expiry(), record.strike(), record.right(), record.multiplier());
        return TaxOptimizerWebAppActivity.createIntent(this, conid, contractDesc, exchange, null, null);
    }

    /**
     * The fund family conid goes with the watchlist request, as it does with searches.
     */
    public void addToWatchlist(ContractDetailsMessage contractDetailsMessage, ContractSection selectedContract, ContractSelector.QuickAddToWatchlist expand) {
        getSubscription4().selectRecord(expand, contractDetailsMessage, selectedContract, this, fundFamilyConid);
    }

    private void openUnderlyingContractOnUi(final int conid) {
            openUnderlyingContract(conid);
    }

    /**
     * Opens the event trader through SSO with the conid as underlying_conid, then finishes, so the
     * search screen is not left on the stack.
     */
    private void openUnderlyingContract(final int conid) {
        SsoAction action = SsoAction.createEventTrader();
        action.addParams(Collections.singletonMap("underlying_conid", Integer.toString(conid)));
        SsoAuthenticator.openSsoByType(this, action);
        finish();
    }

    /**
     * Success routes to BOOK_TRADER. Failure routes to DEFAULT and posts a toast to the UI thread.
     * Both keep the stored returnToParent.
     */
    public void finishWithAlraFenOption(Intent intent, boolean success) {
        RedirectTarget redirectTo;
        if (success) {
            redirectTo = RedirectTarget.BOOK_TRADER;
        } else {
            redirectTo =  RedirectTarget.DEFAULT;
            runOnUiThread(() -> { showAlraFenNotSupported(); });
        }
        finishWithResult(intent, redirectTo, returnToParent);
    }

    private void showAlraFenNotSupported() {
        Toast.makeText(this, R.string.BOOK_TRADER_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {

        // Only cancelled results not marked SKIP_SEARCH_RESUME are handled. A pending finish in
        // the subscription is completed first. Otherwise, while results are showing, progress is
        // shown again. Every result still reaches super.
        if (requestCode != ActivityRequestCodes.SKIP_SEARCH_RESUME && resultCode == Activity.RESULT_CANCELED) {
            QueryContractSubscription sub = getSubscription4();
            if (sub.isFinishPending()) {
                sub.finishIfPending(this);
            } else if (screenState != QueryContractSubscription.ScreenState.RECENT_SEARCH && screenState != QueryContractSubscription.ScreenState.UNSPECIFIED) {
                sub.showProgress();
            }
        }
        super.onActivityResultGuarded2(requestCode, resultCode, data);
    }

    public void setInputLocked(boolean aBoolean) {
        inputLocked = aBoolean;
    }

    public boolean isReturnToParent() {
        return returnToParent;
    }

    /**
     * The exit argument overwrites returnToParent and picks RESULT_OK or RESULT_CANCELED. When not
     * returning to the parent, the method finds a conid and shows the search dialog with a
     * runnable that opens the next screen. If no conid is found, it only logs. This activity
     * finishes at the end unless the stack is being collapsed.
     */
    protected void finishWithResult(final Intent intent, final RedirectTarget redirectTo, final boolean exit) {
        returnToParent = exit;
        if (extraBundle != null) {
            intent.putExtra("atws.activity.intent.query_contract_extra_bundle", extraBundle);
        }
        setResult(returnToParent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);

        if (!returnToParent) {
            String conidEx = intent.getStringExtra("atws.activity.conidExchange");
            // Without a conidExchange extra, the conid comes from web app parameters: a numeric
            // conid of 1234 gives "1234", and a null conid falls back to the conidEx string.
            if (StringUtils.isEmpty(conidEx)) {
                final WebAppParams urlData = WebHtmlUtil.getWebAppUrlData(intent.getExtras());
                if (urlData != null) {
                    String tempConId = null;
                    if (urlData.getConid() != null) {
                    tempConId = Integer.toString(urlData.getConid());
                    }
                    if (StringUtils.isEmpty(tempConId)) {
                        tempConId = urlData.getConidExStr();
                    }
                    conidEx = tempConId;
                }
            }
            if (StringUtils.isNotEmpty(conidEx)) {
                final Runnable runnable = new Runnable() {

                    // Makes the runnable act only once: a second call does nothing.
                    private boolean m_started;
                    @Override
                    public void run() {
                        if (!m_started) {
                            m_started = true;
                            ContractSelectedParcelable result = (ContractSelectedParcelable) intent.getParcelableExtra("atws.contractdetails.data");
                            boolean isEventContract = result != null && result.getRecord().isEventContract() && FeaturesHelper.instance().inAppEventTrading();
                            boolean loadProductDetails = intent.getBooleanExtra("EVENT_CONTRACT_PRODUCT_DETAILS", false);
                            // Event product details open their own screen and finish this
                            // activity. They fall through to normal routing when the symbol or
                            // exchange is missing.
                            if (loadProductDetails && result != null) {
                                String symbol = result.getRecord().symbol();
                                String exchange = result.conidEx() != null ? result.conidEx().exchange() : null;
                                if (symbol != null && exchange != null) {
                                    BaseSelectContractActivity.this.startActivity(AppFacade.eventContractDetails().createIntent(BaseSelectContractActivity.this, symbol, exchange, null, null, null));
                                    BaseSelectContractActivity.this.finish();
                                    return;
                                }
                            }
                            Class clazz;
                            // A null target, or an event contract with a DEFAULT or
                            // CONTRACT_DETAILS target, opens the contract-details class chosen for
                            // event contracts. Any other target opens its own redirect class.
                            if (redirectTo != null) {
                                if (isEventContract && (redirectTo == RedirectTarget.DEFAULT || redirectTo == RedirectTarget.CONTRACT_DETAILS)) {
                                    clazz = AppFacade.contractDetails().activityClass(isEventContract);
                                } else {
                                    clazz = redirectTo.getRedirectClass();
                                }
                            } else {
                                clazz = AppFacade.contractDetails().activityClass(isEventContract);
                            }

                            intent.setClass(BaseSelectContractActivity.this, clazz);
                            // Only the target's listed keys that the launching intent actually has
                            // are copied, each read as a Serializable.
                            List<String> extras = redirectTo != null ? redirectTo.intentExtrasKeys() : null;
                            if (extras != null) {
                                final Intent originalIntent = getIntent();
                                if (originalIntent != null) {
                                    for (String extra : extras) {
                                        if (originalIntent.hasExtra(extra)) {
                                            intent.putExtra(extra, originalIntent.getSerializableExtra(extra));
                                        }
                                    }
                                }
                            }

                            startDetailsActivity(intent);
                        }
                    }
                };

                final String secType = intent.getStringExtra("atws.activity.secType");
                // The dialog is shown from the collapse handler's visibility callback, not
                // directly from this activity.
                if (collapseStackOnDone) {
                    final String finalConidEx = conidEx;
                    ActivityHandler handler = new ActivityHandler() {
                        @Override
                        public void onActivityVisibility(Activity act, boolean visible) {
                            getSubscription4().showSearchDialog(BaseSelectContractActivity.this, finalConidEx, secType, runnable);
                        }

                        @Override
                        public boolean isActivityAttached(final Activity act) {
                            return false;
                        }
                    };
                    ActivityCollapser.getInstance().collapseToNavRoot(this, handler);
                } else {
                    getSubscription4().showSearchDialog(this, conidEx, secType, runnable);
                }
            } else {
                getLogger().warning("BaseQueryContractActivity.finishExit can't open Contract details. ConidEx is null");
            }
        }
        // When collapsing, this activity is not finished here.
        if (!collapseStackOnDone) {
            finish();
        }
    }

    /**
     * Started for a result with the CONTRACT_DETAILS request code. Public so a subclass can change
     * how the details screen is started.
     */
    public void startDetailsActivity(Intent intent) {
        startActivityForResult(intent, ActivityRequestCodes.CONTRACT_DETAILS);
    }

    public abstract void resetSearchUi();

    @Override
    public void onBackPressed() {
        // Result code 10 is set before the default back handling, replacing any result set
        // earlier.
        setResult(10);
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Removes the watcher added in onResumeSetup, so field changes while paused start no
        // searches.
        getSearchField().removeTextChangedListener(queryTextWatcher);
        super.onPause();
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    @Override
    public boolean shouldInsertFragments() {
        return false;
    }

    private void cancelTypeAhead() {
        if (typeAheadTask != null) {
            typeAheadTask.cancel();
        }
    }

    /**
     * Keeps only letters and digits, each followed by \s*, and lowercases the result, so the
     * pattern ignores whitespace between characters and must be matched against lowercased text.
     * For example, "A b-1" becomes a\s*b\s*1\s*. Null input, or a compile failure (which is
     * logged), returns null; input with no letters or digits gives an empty pattern.
     */
    public final Pattern buildHighlightPattern(String input) {
        if (input != null) {
            StringBuilder htmlInput = new StringBuilder();
            for (int index = 0; index < input.length(); index++) {
                final char atChar = input.charAt(index);
                if (Character.isDigit(atChar) || Character.isAlphabetic(atChar)) {
                    htmlInput.append(atChar);
                    htmlInput.append("\\s*");
                }
            }
            try {
                return Pattern.compile(htmlInput.toString().toLowerCase()
                        .replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0")
                        .replaceAll("\\*\\*", "*"));
            } catch (Exception e) {
                getLogger().error(e);
            }
        }
        return null;
    }
}
