/*
 * Drives the choice of one contract from a ContractSection. initialize derives the selection
 * fields from the section and an account message, then either asks the subclass for more input,
 * completes an event contract at once, or loads contract details through the Control singleton.
 * Replies arrive on anonymous listeners that call the abstract hooks, so the subclass supplies
 * every reaction: completion, errors, search results, strikes and mass-contract lists. initialize
 * or copyTo must fill params and account before needsContractCode, resolveCode or buildKey run,
 * since those can dereference them.
 */
package contract;

import app.contracts.ContractDescription;
import app.contracts.ContractDetails;
import app.contracts.ContractDetailsMessage;
import app.contracts.ContractListener;
import app.contracts.ContractSearchResult;
import app.contracts.DetailsListener;
import app.contracts.ListFactory3;
import app.contracts.ListFactory6;
import app.contracts.PairListener;
import app.contracts.RequestBuilder;
import app.contracts.SearchListener;
import app.contracts.SecurityType;
import app.contracts.SecurityTypeInfo;
import app.logging.StringUtils;

import control.AppType;
import control.Control;
import control.Record;

import java.util.List;

import utils.CommonUtils2;
import utils.PipeVector;

public abstract class ContractSelector {
	/**
	 * NONE makes addToWatchlist keep the loaded details as pendingCommand and call onComplete; ADD
	 * and REMOVE hand the details to onAddToWatchlist instead.
	 */
	static public enum QuickAddToWatchlist {
		ADD,
		REMOVE,
		NONE
	}

	/**
	 * Called with 1 before each contract search and with 4 before each details load; what each
	 * step means is left to the subclass.
	 */
	abstract public void setStep(int step);

	public static final List<SecurityType> MANDATORY_STATES = ListFactory6.listOf( //
			SecurityType.FUTURE, //
			SecurityType.OPTION, //
			SecurityType.FUTURES_OPTION, //
			SecurityType.WARRANT, //
			SecurityType.BAG, //
			SecurityType.BOND);
	public static final List<SecurityType> OPTIONAL_STATES = ListFactory3.listOf(//
			SecurityType.OPTION, //
			SecurityType.FUTURES_OPTION, //
			SecurityType.WARRANT);

	/**
	 * Snapshot of the section's values read once in the constructor; every field except enabled is
	 * final.
	 */
	public static class ContractParams {
		public final TypeGroupSection.ParsedValues source;
		public final boolean wildcard;
		public final PipeVector symbols;
		public final String code;
		public final String filter;
		public final int limit;
		public final String suffix;
		public final boolean watchlist;
		public final String label;
		public boolean enabled;
		/** The bond issuers offered by the section (FilterValue). */
		public final List issuers;

		public ContractParams(ContractSection section) {
			source = section.getParsedValues();
			final PipeVector filter = section.getFilterList(); /* getting filter symbols */
			// Wildcard only when the filter holds exactly one entry equal to "*": ["*"] gives
			// true, while ["*", "X"] or an empty list gives false.
			wildcard = CommonUtils2.isCollectionEmpty(filter) == false && filter.size() == 1 && //
					StringUtils.areEqual(filter.get(0), "*"); //$NON-NLS-1$
			// With the wildcard, the symbol list becomes a new empty PipeVector, so needsSymbol
			// and initialize see no symbols to choose from.
			symbols = wildcard ? new PipeVector() : filter;
			// Fields take section values as written: code from the type key, filter from the type
			// code, limit from the type id, suffix from the type description, watchlist from
			// isDisabled and enabled from hasError.
			code = section.getTypeKey();
			this.filter = section.getTypeCode();
			limit = section.getTypeId();
			suffix = section.getTypeDescription();
			watchlist = section.isDisabled();
			label = section.getSelectedValue();
			enabled = section.hasError();
			issuers = section.getIssuerList();
		}

		/** The security type code of the section (its type key). */
		public String getSecTypeCode() {
			return code;
		}

		/** The exchanges to choose from: the section's values, with its default. */
		public TypeGroupSection.ParsedValues getExchanges() {
			return source;
		}

		/** The contract months to choose from: the filter symbols (empty for the "*" wildcard). */
		public PipeVector getMonths() {
			return symbols;
		}

		/** Any month is allowed: the filter is the "*" wildcard. */
		public boolean isAnyMonth() {
			return wildcard;
		}

		public List getIssuers() {
			return issuers;
		}

		/** A disabled section means no trading permission for its security type yet. */
		public boolean needsTradingPermission() {
			return watchlist;
		}

		/**
		 * Same value as getSecTypeCode and getCode; getSource, isWildcard, getSymbols and
		 * hasWatchlist likewise mirror the documented getters.
		 */
		public String getPermissionSecType() {
			return code;
		}

		public String getFilter() {
			return filter;
		}

		public int getLimit() {
			return limit;
		}

		public String getSuffix() {
			return suffix;
		}

		public TypeGroupSection.ParsedValues getSource() {
			return source;
		}

		public boolean isWildcard() {
			return wildcard;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public PipeVector getSymbols() {
			return symbols;
		}

		public boolean hasWatchlist() {
			return watchlist;
		}

		public String getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}
	}

	/* filter symbol */
	public String symbol;
	/**
	 * Chosen value from the section's list. initialize presets it when the list gives one clear
	 * choice, and null means it is still to be picked.
	 */
	public String contractCode;
	public ContractDescription contractFilter;
	public String filterText;
	public String qualifier;
	public SecurityType searchType;
	public SecurityTypeInfo currency;
	public String region;
	/**
	 * Message passed to initialize; it supplies the display name used to preselect contractCode
	 * and the default limit used by buildKey.
	 */
	public ContractDetailsMessage account;
	public ContractParams params;
	/**
	 * Result handed to onComplete: either the details loaded by addToWatchlist with NONE, or a
	 * placeholder built for event contracts.
	 */
	public ContractDetails pendingCommand;
	public int maxItems;
	/**
	 * Cached result of requiresSelection, refreshed only by refreshSelectionState; setters and
	 * clearSelection leave it stale until that runs.
	 */
	public boolean autoSubmit;

    static public boolean isAutoSubmit(ContractSelector contractSelector) {
        return contractSelector.autoSubmit;
    }

    static public void setPendingCommand(ContractSelector contractSelector, ContractDetails command) {
        contractSelector.pendingCommand = command;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(final String ticker) {
        symbol = ticker;
    }

    public boolean needsContractCode() {
        // True while no code is chosen and the section offers at least one value; throws
        // NullPointerException if params is still null.
        return contractCode == null && !params.getSource().getValues().isEmpty();
    }

    public boolean needsContractFilter() {
        // Needs a filter only when region has text, none is set yet, and the type is mandatory or
        // this is a record or partial search; without region text it is always false.
        return StringUtils.hasText(region) && contractFilter == null
                && (MANDATORY_STATES.contains(searchType) || isRecordSearch() || isPartialSearch());
    }

    public boolean needsSymbol() {
        return symbol == null && !params.getSymbols().isEmpty();
    }

	//---------------------------------------------------------------------------------------------
    public boolean needsQualifier() {
        // Only OPTION, FUTURES_OPTION and WARRANT types ask for a qualifier.
        return qualifier == null && OPTIONAL_STATES.contains(searchType);
    }

	//---------------------------------------------------------------------------------------------
    abstract public boolean needsExtraInput();

    public boolean requiresSelection() {
        // The checks short-circuit in order, so needsExtraInput runs only when the earlier three
        // are all false; with no region text, none of them runs.
        return StringUtils.hasText(region)
                && (needsContractCode() || needsSymbol() || needsQualifier() || needsExtraInput());
    }

    //---------------------------------------------------------------------------------------------
    public String searchContracts(String text, //
            ContractMessage.SearchBy searchBy, //
            String partialSearchTicker, //
            ContractMessage.SearchType searchType, //
            String partialSearchIndex, //
            String id) {
        // Same as searchContractsWithCallback with a null callback.
        return searchContractsWithCallback(text, searchBy, partialSearchTicker, searchType, partialSearchIndex, id,
                null);
    }

    public String searchContractsWithCallback(final String text, //
            ContractMessage.SearchBy searchBy, //
            String partialSearchTicker, //
            ContractMessage.SearchType searchType, //
            String partialSearchIndex, //
            String id, //
            String callback) {
        setStep(1);
        SearchListener listener = new SearchListener() {
            @Override
            public void onSummary(ContractSearchResult message) {
                if (CommonUtils2.isLogEnabled()) {
                    CommonUtils2.logDebug(utils.StringUtils.concat2("ContractCommand.OK message=", message));
                }
                onContractResult(text, message);
            }

            @Override
            public void onText(String message) {
                // Failures call logError unconditionally, while successes are logged only under
                // isLogEnabled.
                CommonUtils2
                        .logError(utils.StringUtils.concat4("ContractCommand.fail for text '", text, "', reason=",
                                message));
                onSearchFailed(text, message);
            }
        };
        // Returns whatever sendContractSearch returns; the listener fires later with the captured
        // text, so the subclass can match each reply to its query.
        return Control.getInstance()
                .sendContractSearch(text, searchBy, partialSearchTicker, listener, searchType, partialSearchIndex, id,
                        callback);
    }

    abstract public void onAddToWatchlist(ContractDetails details, QuickAddToWatchlist add);

    // contracts
    public void addToWatchlist(final QuickAddToWatchlist add) {
        // The details request goes out under the key from resolveCode, which prefers region, then
        // a key built from contractCode or the filter's listing exchange.
        setStep(4);
        // request details
        String key = resolveCode();
        Record record = Control.getInstance().getRecordByConid(key);
        DetailsListener requestListener = null;
        // Any value other than NONE routes the reply to onAddToWatchlist along with that value.
        if (add != QuickAddToWatchlist.NONE) {
            requestListener = new DetailsListener() {
                @Override
                public void onReply(ContractDetails data) {
                    onAddToWatchlist(data, add);
                }

                @Override
                public void onText(String message) {
                    onWatchlistError(message);
                }
            };
        } else {
            requestListener = new DetailsListener() {
                @Override
                public void onReply(ContractDetails data) {
                    // Stores the details before onComplete so the subclass can read them through
                    // getPendingCommand.
                    setPendingCommand(ContractSelector.this, data);
                    onComplete();
                }

                @Override
                public void onText(String message) {
                    onWatchlistError(message);
                }

            };
        }
        // FOREX loads through loadOptionDetails; every other type, including a null searchType,
        // uses loadDetails.
        if (SecurityType.FOREX.equals(getSearchType())) {
            record.loadOptionDetails(requestListener, null);
        } else {
            record.loadDetails(requestListener, null);
        }
    }

    // massContracts
    public void loadMassContracts(RequestBuilder request) {
        // Tags the request with an account key built from its own symbol and with the current
        // searchType before sending.
        request.setAccount(buildKey(request.getSymbol())).setType(searchType);
        Control.getInstance().requestMassContracts(request, new ContractListener() {

            @Override
            public void onContract(TypeGroupSection message) {
                if (CommonUtils2.isLogEnabled()) {
                    CommonUtils2.logDebug(utils.StringUtils.concat2("MassContracts OK: ", message));
                }
                int count = message.getItemCount();
                // Exactly one result with autoSubmit false is applied at once; zero results,
                // several, or autoSubmit true go to onMassContracts. Example: count 1 and
                // autoSubmit false lead to applyContractFilter, then addToWatchlist(NONE), then
                // onComplete once the details arrive.
                if (isAutoSubmit(ContractSelector.this) || (count != 1)) {
                    onMassContracts(request, message);
                } else {
                    ContractDescription instrument = message.getFirstItem();
                    applyContractFilter(instrument);
                }
            }

            @Override
            public void onText(String message) {
                if (CommonUtils2.isLogEnabled()) {
                    CommonUtils2.logDebug(utils.StringUtils.concat2("MassContracts FAIL: ", message));
                }
                onMassContractsFailed(message);
            }

        });
    }

    abstract public void onMassContracts(RequestBuilder request, TypeGroupSection message);

    abstract public void onMassContractsFailed(String message);

    // strikes
    public void updateStrikes(final String expiry, final String right) {
        // The strike key is built from expiry; expiry and right are captured so onStrikesUpdated
        // reports which request the calls and puts answer.
        String key = buildKey(expiry);
        Control.getInstance().requestStrikes(key, searchType, right, new PairListener() {
            @Override
            public void onPair(PipeVector calls, PipeVector puts) {
                onStrikesUpdated(expiry, right, calls, puts);
            }

            @Override
            public void onText(String message) {
                CommonUtils2.logError(utils.StringUtils.concat2("StrikesCommand.fail reason=", message));
                onStrikesFailed(message);
            }
        });
    }

    abstract public void onStrikesUpdated(String expiry, String right, PipeVector calls, PipeVector puts);

    abstract public void onStrikesFailed(String message);

	//---------------------------------------------------------------------------------------------
    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String filter) {
        contractCode = filter;
    }

    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(String text) {
        filterText = text;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String symbol) {
        qualifier = symbol;
    }

    public SecurityType getSearchType() {
        return searchType;
    }

    public ContractParams getParams() {
        return params;
    }

	//---------------------------------------------------------------------------------------------
    public void startSelection(ContractDetailsMessage data, ContractSection source, QuickAddToWatchlist add) {
        // Full start: unlike a refresh, initialize then sends or requests whatever the derived
        // state calls for.
        initialize(data, source, false, add);

    }

	//---------------------------------------------------------------------------------------------
    public void initialize(ContractDetailsMessage data, ContractSection source, boolean refreshOnly, QuickAddToWatchlist add) {
        // params and account must be set first, because the rest of initialize and later calls
        // read them.
        params = new ContractParams(source);
        account = data;
        List<String> sourceValues = params.getSource().getValues();
        // A single value is taken outright. With several, only AppType.impact() preselects,
        // choosing the account's display name if it is listed, else the first value.
        if (sourceValues.size() == 1) {
            contractCode = sourceValues.get(0);
        } else if (sourceValues.size() > 0) {
            if (AppType.impact()) {
                // getAccount() returns data here because account was assigned just above.
                contractCode = (sourceValues.contains(data.getDisplayName()) ? //
                        getAccount().getDisplayName() : sourceValues.get(0));
            } else {
                contractCode = null;
            }
        } else {
            contractCode = null;
        }
        // Takes the first symbol when impact mode has any symbols, or when there is exactly one;
        // for example, [A, B] outside impact mode leaves symbol null.
        symbol = (params.getSymbols().size() > 0 && AppType.impact()) || //
                params.getSymbols().size() == 1 ? //
                        (String) params.getSymbols().get(0) : null;
        // qualifier and filterText are reset, but contractFilter and pendingCommand keep their
        // values from any earlier run.
        qualifier = null;
        filterText = null;
        // These fields must be set before refreshSelectionState, which reads searchType, maxItems
        // and region through requiresSelection.
        searchType = SecurityType.fromCode(params.getCode());
        maxItems = params.getLimit();
        region = params.getSuffix();
        currency = SecurityTypeInfo.fromCode(params.getFilter());
        refreshSelectionState();
        if (refreshOnly == false) {
            // Asks the subclass for input if any selection or filter is still needed. Otherwise an
            // event contract completes at once, without a request, using a placeholder whose chart
            // source is the event-contract code. Any other type loads details.
            if (autoSubmit || needsContractFilter()) {
                onWatchlistRequired(add);
            } else if (SecurityType.isEventContract(searchType)) {
                pendingCommand = new ContractDetails();
                pendingCommand.setChartSource(SecurityType.EVENT_CONTRACT.getCode());
                onComplete();
            } else {
                addToWatchlist(add);
            }
        }
    }

    abstract public void onWatchlistRequired(QuickAddToWatchlist quickAddToWatchlist);

    /**
     * Call this again after setters change the selection, since autoSubmit is not updated on its
     * own.
     */
    public void refreshSelectionState() {
        autoSubmit = requiresSelection();
    }

    /**
     * Leaves params, region, contractFilter and autoSubmit as they are.
     */
    public void clearSelection() {
        symbol = null;
        contractCode = null;
        qualifier = null;
        searchType = null;
    }

    /**
     * Copies every instance field by reference, so both selectors share the same params, account,
     * filter and details objects.
     */
    public void copyTo(ContractSelector that) {
        that.params = params;
        that.account = account;
        that.contractCode = contractCode;
        that.symbol = symbol;
        that.contractFilter = contractFilter;
        that.filterText = filterText;
        that.qualifier = qualifier;
        that.pendingCommand = pendingCommand;
        that.autoSubmit = autoSubmit;
        that.maxItems = maxItems;
        that.searchType = searchType;
        that.currency = currency;
        that.region = region;
    }

    public SecurityTypeInfo getCurrency() {
        return currency;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String access) {
        this.region = access;
    }

    //---------------------------------------------------------------------------------------------
    public ContractDescription getContractFilter() {
        return contractFilter;
    }

    public void setContractFilter(ContractDescription contract) {
        this.contractFilter = contract;
    }

    //---------------------------------------------------------------------------------------------
    public ContractDetails getPendingCommand() {
        return pendingCommand;
    }

    public ContractDetailsMessage getAccount() {
        return account;
    }

    //---------------------------------------------------------------------------------------------
    public void applyContractFilter(ContractDescription instrument) {
        // A null instrument only clears the filter; a non-null one also triggers a details load
        // with NONE, which ends in onComplete.
        contractFilter = instrument;
        if (instrument != null) {
            addToWatchlist(QuickAddToWatchlist.NONE);
        }
    }

    public boolean isTerminal() {
        return StringUtils.areEqual(SecurityType.BOND, searchType);
    }

    abstract public void onWatchlistError(String message);

    abstract public void onComplete();

    //---------------------------------------------------------------------------------------------
    abstract public void onContractResult(String textFilter, ContractSearchResult contracts);

    abstract public void onSearchFailed(String criteria, String message);

    public String resolveCode() {
        // With both a code and a filter, the filter's listing exchange replaces the code in the
        // key.
        String symbol = contractCode;
        if (StringUtils.hasText(symbol) && getContractFilter() != null) {
            symbol = getContractFilter().getListingExchange();
        }
        // A region with content takes precedence and is returned as is, ignoring the code.
        return StringUtils.hasContent(region) ? //
                region : //
                buildKey(symbol);
    }

    //---------------------------------------------------------------------------------------------
    public final boolean isPartialSearch() {
        // Partial search needs FOREX, a set maxItems and region text; isRecordSearch is the same
        // test for INDEX.
        return SecurityType.FOREX.equals(searchType) && StringUtils.isSet(maxItems) && StringUtils.hasText(region);
    }

    public final boolean isRecordSearch() {
        return SecurityType.INDEX.equals(searchType) && StringUtils.isSet(maxItems) && StringUtils.hasText(region);
    }

	//---------------------------------------------------------------------------------------------
    public final String buildKey(String filter) {
        // The limit falls back in order: maxItems if set, else the filter's conId, else the
        // account's default limit, so account must be non-null when neither maxItems nor a filter
        // is present.
        int limit = StringUtils.isSet(maxItems) ? maxItems : ((contractFilter == null) ? account.getDefaultLimit() : contractFilter.getConId());
        String access = (contractFilter != null) ? contractFilter.getCompanyName() : null;
        StringBuilder buffer = new StringBuilder();
        // Each part appears only when present, in the order limit, ":CF:" plus company name, then
        // "@" plus filter; a set limit 12, company C and filter X give "12:CF:C@X".
        if (StringUtils.isSet(limit)) {
            buffer.append(limit);
        }
        if (StringUtils.hasContent(access)) {
            buffer.append(":CF:"); //$NON-NLS-1$
            buffer.append(access);
        }
        if (StringUtils.hasContent(filter)) {
            buffer.append('@');
            buffer.append(filter);
        }
        return buffer.toString();
    }
}
