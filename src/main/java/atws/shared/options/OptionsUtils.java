/*
 * Builds the start parameters for the option screens, launches those screens from a record or
 * contract, and decides whether a record gets an options entry. For options and futures options, a
 * record is turned into ChainParams or WebAppStartParams using the underlying's conidex; for other
 * records it uses its own. openOptionChain picks the native chain intent on Impact and the combo
 * web app intent elsewhere. Both parameter classes are Parcelable and share writePair and readPair
 * for the rollover position, so their write and read orders must stay matched. strip,
 * underlyingTypeOf and optionTypeOf derive the contract and types the factories store.
 */
package atws.shared.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import app.contracts.ComboContract;
import app.contracts.OptionType;
import app.contracts.SecurityType;
import app.logging.Logger;
import app.logging.StringUtils;
import app.nav.AppFacade;
import control.AppType;
import control.Control;
import control.EventContract;
import control.EventContract;
import control.Record;
import utils.FeaturesHelper;

/**
 * Entry points into the option screens: the option chain (ChainParams), the combo web app
 * (WebAppStartParams) and the option wizard, plus the checks that decide whether options are offered
 * for a contract.
 */
public abstract class OptionsUtils extends OptionsBase {

    /**
     * How the combo web app starts: the selection modes hand the chosen contract back to the caller,
     * ROLLOVER starts from a position, REGULAR just shows the chain.
     */
    public enum ComboWebAppStartupMode {
        REGULAR("regular", true),
        SINGLE_SELECTION("single_selection", true),
        MULTIPLE_SELECTION("multi_selection", true),
        ROLLOVER("rollover", false);

        public static final String EXTRA_KEY = "atws.intent.combo.webapp.startup_mode";

        /**
         * The code name is what putIntoIntent stores under EXTRA_KEY. It is distinct from name(),
         * which the parcel of WebAppStartParams uses.
         */
        private final String m_codeName;
        private final boolean m_inlineSearchVisible;

        ComboWebAppStartupMode(String codeName, boolean inlineSearchVisible) {
            m_codeName = codeName;
            m_inlineSearchVisible = inlineSearchVisible;
        }

        public String codeName() {
            return m_codeName;
        }

        /**
         * A rollover starts from a fixed underlying, so it does not offer the inline contract search.
         */
        public boolean inlineSearchVisible() {
            return m_inlineSearchVisible;
        }

        /**
         * Stores the code name, such as multi_selection, not the constant name. Mapping it back
         * needs a match on codeName, because valueOf expects names such as MULTIPLE_SELECTION.
         */
        public void putIntoIntent(Intent intent) {
            intent.putExtra(EXTRA_KEY, m_codeName);
        }
    }

    /**
     * Start parameters of the combo web app; kept in the fragment arguments and handed to the web
     * app in the handshake.
     */
    public static class WebAppStartParams implements Parcelable {
        private final ComboWebAppStartupMode m_startupMode;
        private final ComboContract m_underlyingContract;
        private final SecurityType m_underlyingSecType;
        private final String m_symbol;
        private final SecurityType m_secType;
        private final String m_subTypeLabel;
        /**
         * Set to the position by forPositions with ROLLOVER. The other factories pass through
         * whatever pair they are given, or null.
         */
        private final Pair<ComboContract, Double> m_rolloverParams;

        public WebAppStartParams(ComboWebAppStartupMode startupMode, ComboContract underlyingContract, SecurityType underlyingSecType,
                                 String symbol, SecurityType secType, String subTypeLabel, Pair<ComboContract, Double> rolloverParams) {
            m_startupMode = startupMode;
            m_underlyingContract = underlyingContract;
            m_underlyingSecType = underlyingSecType;
            m_symbol = symbol;
            m_secType = secType;
            m_subTypeLabel = subTypeLabel;
            m_rolloverParams = rolloverParams;
        }

        /**
         * secType is the type of the contract the user came from; the underlying type follows from
         * it (options on a future have a future underlying, everything else a stock).
         */
        public static WebAppStartParams create(ComboWebAppStartupMode mode, ComboContract underlying, String symbol, SecurityType secType,
                                               Pair<ComboContract, Double> rolloverParams, boolean stripSmart) {
            // Example: secType FUTURES_OPTION gives underlying type FUTURE and stored type
            // FUTURES_OPTION. STOCK gives STOCK and OPTION, and INDEX gives INDEX and OPTION. The
            // sub type label is always null here.
            return new WebAppStartParams(mode, strip(underlying, stripSmart), underlyingTypeOf(secType), symbol,
                optionTypeOf(secType), null, rolloverParams);
        }

        public static WebAppStartParams create(ComboWebAppStartupMode mode, ComboContract underlying, String symbol, SecurityType secType,
                                               @androidx.annotation.NonNull SecurityType underlyingSecType, boolean stripSmart) {
            // Takes both types exactly as given instead of deriving them, and stores no rollover
            // position.
            return new WebAppStartParams(mode, strip(underlying, stripSmart), underlyingSecType, symbol, secType, null, null);
        }

        /**
         * Rollover of the given position: the pair holds the position's contract and its signed size.
         */
        public static WebAppStartParams forPositions(ComboContract underlying, String symbol, SecurityType secType,
                                                     Pair<ComboContract, Double> position, boolean stripSmart) {
            // The underlying type and option type are derived from secType, as in the first create
            // overload.
            return create(ComboWebAppStartupMode.ROLLOVER, underlying, symbol, secType, position, stripSmart);
        }

        /**
         * For a contract known only by its symbol (a search result); the source names where the
         * symbol came from and is shown as the sub type label.
         */
        public static WebAppStartParams forSymbol(ComboWebAppStartupMode mode, String symbol, String source, SecurityType secType,
                                                  Pair<ComboContract, Double> rolloverParams, boolean stripSmart) {
            // The symbol itself becomes the underlying's spec. stripSmart goes straight to the
            // ComboContract constructor, the same flag that strip passes when it strips.
            ComboContract underlying = new ComboContract(StringUtils.nullToEmpty(symbol), stripSmart);
            return new WebAppStartParams(mode, underlying, underlyingTypeOf(secType), symbol, optionTypeOf(secType), source, rolloverParams);
        }

        public ComboWebAppStartupMode getStartupMode() {
            return m_startupMode;
        }

        public ComboContract getUnderlyingContract() {
            return m_underlyingContract;
        }

        public SecurityType getUnderlyingSecType() {
            return m_underlyingSecType;
        }

        public String getSymbol() {
            return m_symbol;
        }

        public SecurityType getSecType() {
            return m_secType;
        }

        public String getSubTypeLabel() {
            return m_subTypeLabel;
        }

        public Pair<ComboContract, Double> getRolloverParams() {
            return m_rolloverParams;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The mode is written with name() and read back with valueOf, so a null mode cannot be
            // written. The field order here must match the reads in createFromParcel.
            dest.writeString(m_startupMode.name());
            // Contracts travel as spec strings and are rebuilt from the spec on read, so the read
            // copy is a new contract object with the same spec.
            dest.writeString(m_underlyingContract != null ? m_underlyingContract.getSpec() : null);
            dest.writeString(m_underlyingSecType != null ? m_underlyingSecType.getCode() : null);
            dest.writeString(m_symbol);
            dest.writeString(m_secType != null ? m_secType.getCode() : null);
            dest.writeString(m_subTypeLabel);
            // writePair appends a spec string and a double, which are the last values in this
            // parcel.
            writePair(dest, m_rolloverParams);
        }

        public static final Creator<WebAppStartParams> CREATOR = new Creator<WebAppStartParams>() {
            @Override
            public WebAppStartParams createFromParcel(Parcel in) {
                // Reads happen in exactly the order writeToParcel wrote them. An unrecognised mode
                // name makes valueOf throw IllegalArgumentException.
                ComboWebAppStartupMode mode = ComboWebAppStartupMode.valueOf(in.readString());
                String underlying = in.readString();
                String underlyingType = in.readString();
                String symbol = in.readString();
                String secType = in.readString();
                String subTypeLabel = in.readString();
                // readPair is the last argument, and Java evaluates arguments left to right, so it
                // runs after the six strings, matching where writePair wrote the pair.
                return new WebAppStartParams(mode, underlying != null ? new ComboContract(underlying, false) : null,
                    underlyingType != null ? SecurityType.fromCode(underlyingType) : null, symbol,
                    secType != null ? SecurityType.fromCode(secType) : null, subTypeLabel, readPair(in));
            }

            @Override
            public WebAppStartParams[] newArray(int size) {
                return new WebAppStartParams[size];
            }
        };

        @Override
        public String toString() {
            return "WebAppStartParams[mode=" + m_startupMode + ", underlying=" + m_underlyingContract + ", symbol=" + m_symbol
                + ", secType=" + m_secType + ", rollover=" + m_rolloverParams + "]";
        }
    }

    /**
     * Start parameters of the native option chain: the underlying, the contract it was opened from
     * and, for a rollover, the position to roll.
     */
    public static class ChainParams implements Parcelable {
        /**
         * Holds the underlying's spec or conidex. Every factory sets it, while m_comboContract
         * stays null in forSymbol.
         */
        private final String m_underlying;
        private final ComboContract m_comboContract;
        private final String m_currency;
        private final String m_source;
        private final Pair<ComboContract, Double> m_pair;
        /**
         * No factory sets a side; only the constructor and the parcel reader can.
         */
        private final OptionType m_side;
        /**
         * Only forRollover passes a caller's value; the other factories set false.
         */
        private final boolean m_autoRoll;

        public ChainParams(String underlying, ComboContract comboContract, String currency, String source, Pair<ComboContract, Double> pair,
                           OptionType side, boolean autoRoll) {
            m_underlying = underlying;
            m_comboContract = comboContract;
            m_currency = currency;
            m_source = source;
            m_pair = pair;
            m_side = side;
            m_autoRoll = autoRoll;
        }

        public static ChainParams create(ComboContract contract, String currency, boolean stripSmart) {
            ComboContract start = strip(contract, stripSmart);
            // contract must be non-null, since start.getSpec() is called on it. Taking the
            // underlying string from the stripped contract keeps both fields in agreement.
            return new ChainParams(start.getSpec(), start, currency, null, null, null, false);
        }

        public static ChainParams forRollover(ComboContract contract, String currency, Pair<ComboContract, Double> position, boolean autoRoll) {
            // Unlike create, no stripping is applied. contract must be non-null.
            return new ChainParams(contract.getSpec(), contract, currency, null, position, null, autoRoll);
        }

        /**
         * The symbol is the underlying's conidex; source tells which screen asked for the chain.
         */
        public static ChainParams forSymbol(String symbol, String source, boolean stripSmart) {
            // Uses the static stripSmart on the raw string, because no contract object is built
            // here. The currency stays null.
            String underlying = stripSmart ? ComboContract.stripSmart(symbol) : symbol;
            return new ChainParams(underlying, null, null, source, null, null, false);
        }

        public String getUnderlying() {
            return m_underlying;
        }

        public ComboContract getComboContract() {
            return m_comboContract;
        }

        public String getCurrency() {
            return m_currency;
        }

        public String getSource() {
            return m_source;
        }

        public Pair<ComboContract, Double> getPair() {
            return m_pair;
        }

        public OptionType getSide() {
            return m_side;
        }

        public boolean isAutoRoll() {
            return m_autoRoll;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is underlying, contract spec, currency, source, pair, side name,
            // then autoRoll as 1 or 0. createFromParcel reads the same sequence.
            dest.writeString(m_underlying);
            dest.writeString(m_comboContract != null ? m_comboContract.getSpec() : null);
            dest.writeString(m_currency);
            dest.writeString(m_source);
            writePair(dest, m_pair);
            dest.writeString(m_side != null ? m_side.getName() : null);
            dest.writeInt(m_autoRoll ? 1 : 0);
        }

        public static final Creator<ChainParams> CREATOR = new Creator<ChainParams>() {
            @Override
            public ChainParams createFromParcel(Parcel in) {
                String underlying = in.readString();
                String contract = in.readString();
                String currency = in.readString();
                String source = in.readString();
                Pair<ComboContract, Double> pair = readPair(in);
                String side = in.readString();
                // Any non-zero int reads as true, matching the 1 written for true.
                boolean autoRoll = in.readInt() != 0;
                return new ChainParams(underlying, contract != null ? new ComboContract(contract, false) : null, currency, source, pair,
                    side != null ? OptionType.fromName(side) : null, autoRoll);
            }

            @Override
            public ChainParams[] newArray(int size) {
                return new ChainParams[size];
            }
        };

        @Override
        public String toString() {
            return "ChainParams[underlying=" + m_underlying + ", contract=" + m_comboContract + ", pair=" + m_pair + "]";
        }
    }

    /**
     * A null pair, or one with a null contract, writes a null spec and 0.0. readPair turns a null
     * spec back into a null pair, so a pair with a null contract does not survive the round trip.
     * A pair with a contract but a null size comes back with size 0.0.
     */
    public static void writePair(Parcel dest, Pair<ComboContract, Double> pair) {
        dest.writeString(pair != null && pair.first != null ? pair.first.getSpec() : null);
        dest.writeDouble(pair != null && pair.second != null ? pair.second : 0.0);
    }

    public static Pair<ComboContract, Double> readPair(Parcel in) {
        String spec = in.readString();
        double size = in.readDouble();
        return spec != null ? Pair.create(new ComboContract(spec, false), size) : null;
    }

    public static ComboContract strip(ComboContract contract, boolean stripSmart) {
        // A new contract is built only when stripping is asked for and the contract exists.
        // Otherwise the same instance, or null, is returned.
        return stripSmart && contract != null ? new ComboContract(contract.getSpec(), true) : contract;
    }

    public static SecurityType underlyingTypeOf(SecurityType secType) {
        // FUTURES_OPTION and every type isFuture accepts map to FUTURE, and INDEX stays INDEX.
        // Every other type falls to STOCK.
        if (secType == SecurityType.FUTURES_OPTION || SecurityType.isFuture(secType)) {
            return SecurityType.FUTURE;
        }
        if (secType == SecurityType.INDEX) {
            return SecurityType.INDEX;
        }
        return SecurityType.STOCK;
    }

    public static SecurityType optionTypeOf(SecurityType secType) {
        // Uses the same future test as underlyingTypeOf. Futures and futures options therefore
        // pair a FUTURE underlying with FUTURES_OPTION, and every other type, index included, gets
        // OPTION.
        return secType == SecurityType.FUTURES_OPTION || SecurityType.isFuture(secType) ? SecurityType.FUTURES_OPTION : SecurityType.OPTION;
    }

    /**
     * Options are offered when the user may trade them at all.
     */
    public static boolean isOptionsAllowed() {
        return SecurityType.isAllowed(SecurityType.OPTION, false);
    }

    public static boolean isNewWizardEnabled() {
        return FeaturesHelper.instance().isOptionChainsEnabled();
    }

    /**
     * With checkServerVersion the option chains feature must be switched on as well.
     */
    public static boolean isOptionTraderAvailable(boolean checkServerVersion) {
        // Example: with options allowed and checkServerVersion false, the result is true whatever
        // the feature flag says. With checkServerVersion true, it also needs
        // isOptionChainsEnabled, the same flag isNewWizardEnabled reads.
        return isOptionsAllowed() && (!checkServerVersion || FeaturesHelper.instance().isOptionChainsEnabled());
    }

    /**
     * Stocks, funds, indexes and futures have listed options; an option leads to the chain of its
     * underlying.
     */
    public static boolean recordSupportsOptions(Record record) {
        SecurityType type = record.getSecTypeObj();
        // Options and futures options also count, because the parameter builders open their
        // underlying instead.
        return SecurityType.isStockOrFund(type) || type == SecurityType.INDEX || SecurityType.isFuture(type)
            || SecurityType.isOptionOrFop(type);
    }

    public static boolean hasOptions(Record record) {
        // The record is checked for null first, then permission, then type, because
        // recordSupportsOptions calls the record without a null check.
        return record != null && isOptionsAllowed() && recordSupportsOptions(record);
    }

    public static boolean isOptionsRowVisible(Record record) {
        return hasOptions(record);
    }

    public static boolean supportsOptions(EventContract holder) {
        Record record = holder.getRecord();
        // Unlike hasOptions, this skips the isOptionsAllowed permission check. holder itself must
        // be non-null.
        return record != null && recordSupportsOptions(record);
    }

    /**
     * A combo has no chain of its own: only a single contract resolves to itself.
     */
    public static EventContract resolveOptionsHolder(EventContract holder) {
        // Any holder with legs gives null, so callers must handle a null result.
        return holder.getLegsList().isEmpty() ? holder : null;
    }

    public static ChainParams prepareParamsRegularMode(Record record, boolean stripSmart) {
        // An option or futures option with a known underlying conidex opens on the underlying. Any
        // other record, including an option without one, opens on its own conidex.
        String conidEx = SecurityType.isOptionOrFop(record.getSecTypeObj()) && record.getUnderlyingConIdEx() != null
            ? record.getUnderlyingConIdEx() : record.getConIdEx();
        return ChainParams.create(new ComboContract(conidEx, false), record.getCurrency(), stripSmart);
    }

    public static WebAppStartParams prepareComboParamsRegularMode(Record record, boolean stripSmart) {
        SecurityType secType = record.getSecTypeObj();
        String conidEx = SecurityType.isOptionOrFop(secType) && record.getUnderlyingConIdEx() != null
            ? record.getUnderlyingConIdEx() : record.getConIdEx();
        // The symbol follows the same rule as the conidex, so the name shown matches the contract
        // being opened.
        String symbol = SecurityType.isOptionOrFop(secType) && record.getUnderlying() != null ? record.getUnderlying() : record.getSymbol();
        // The cast picks the overload taking a rollover pair over the one taking an underlying
        // SecurityType, since a bare null would match both.
        return WebAppStartParams.create(ComboWebAppStartupMode.REGULAR, new ComboContract(conidEx, false), symbol, secType,
            (Pair<ComboContract, Double>) null, stripSmart);
    }

    /**
     * Impact shows the native chain, the other apps the combo web app.
     */
    public static void openOptionChain(Record record, Activity activity, Logger logger) {
        if (record == null || activity == null) {
            // logger is used without a check, so it must be non-null even when the other arguments
            // are null.
            logger.error(".openOptionChain: no " + (record == null ? "record" : "activity"));
            return;
        }
        // The two branches also differ in stripping: the native chain is built with stripSmart
        // false and the web app with true.
        Intent intent = AppType.impact()
            ? AppFacade.getOptionsNavigator().createOptionsDetailIntent(activity, prepareParamsRegularMode(record, false))
            : AppFacade.getOptionsNavigator().createOptionsAltIntent(activity, prepareComboParamsRegularMode(record, true));
        activity.startActivity(intent);
    }

    /**
     * Opens the option wizard for the record; legSecType narrows the legs it offers (null: all).
     */
    public static void openOptionWizard(Record record, String legSecType, Activity activity, Logger logger) {
        if (record == null || activity == null) {
            logger.error(".openOptionWizard: no " + (record == null ? "record" : "activity"));
            return;
        }
        // Uses the record's own conidex and symbol, not the underlying's as the chain builders do
        // for options.
        OptionsWizardParams params = new OptionsWizardParams(record.getConIdEx(), legSecType, record.getSymbol());
        activity.startActivity(AppFacade.getOptionsNavigator().createOptionsFilterIntent(activity, params));
    }

    /**
     * Protecting a position means buying options on it: the wizard opens with option legs only.
     */
    public static void openPositionProtect(Record record, Activity activity, Logger logger) {
        // The wizard receives the code of SecurityType.OPTION as the leg type.
        openOptionWizard(record, SecurityType.OPTION.getCode(), activity, logger);
    }

    public static void openProtectiveCollar(Record record, Activity activity, Logger logger) {
        // Delegates unchanged, so a collar opens the same option-only wizard as protecting a
        // position.
        openPositionProtect(record, activity, logger);
    }

    public static void openProtectiveCollar(EventContract contract, Activity activity, Logger logger) {
        // A contract that resolves to no record reaches openOptionWizard's null check, which logs
        // an error and opens nothing.
        openProtectiveCollar(recordOf(contract), activity, logger);
    }

    public static void openImpactOptions(Activity activity, EventContract contract, Logger logger) {
        Record record = recordOf(contract);
        if (record == null || activity == null) {
            logger.error(".openImpactOptions: no " + (record == null ? "record" : "activity"));
            return;
        }
        // Always opens the native chain with no stripping, whatever the app type, unlike
        // openOptionChain.
        activity.startActivity(AppFacade.getOptionsNavigator().createOptionsDetailIntent(activity, prepareParamsRegularMode(record, false)));
    }

    public static Record recordOf(EventContract contract) {
        ComboContract source = contract != null ? contract.getSourceType() : null;
        // The record is looked up by the spec of the contract's source type. A null contract or
        // null source gives null without a lookup.
        return source != null ? Control.getInstance().getRecordByConid(source.getSpec()) : null;
    }
}
