/*
 * Describes every section of the contract details 4 screen and answers, per section, the questions
 * the tab and screen code ask: whether it is shown for a contract, which fragment to build, which
 * market data and portfolio fields to subscribe, what margins to use, how to launch its web app
 * and what arguments its fragment gets. ContractDetails4TabDescriptor.getSections calls
 * sectionAllowed, which checks tab membership and placement, then the server's web listing, then
 * the constant's own allowedFor override. The tab then merges sectionMktDataFlags and
 * sectionPartitionFlags across its allowed sections to build one subscription. Constants override
 * only the methods whose default does not fit them.
 */
package atws.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.contracts.SecurityType;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import atws.activity.combo.webapp.WebAppComboFragment;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.ContractDetails4SectionsHelper;
import atws.activity.contractdetails4.ContractDetails4TabFragment;
import atws.activity.contractdetails4.ContractDetailsFragment4;
import atws.activity.contractdetails4.mktpanel.ContractDetails4MktDataFragment;
import atws.activity.contractdetails4.section.ContractDetails4AskIbotSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4AsxFragment;
import atws.activity.contractdetails4.section.ContractDetails4BookFragment;
import atws.activity.contractdetails4.section.ContractDetails4CalendarFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsCompanyWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsEtfProfileWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsFundMetricsWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsFundProfileWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsHoldingsWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsMainWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FutureSpreadFragment;
import atws.activity.contractdetails4.section.ContractDetails4HotNewsFragment;
import atws.activity.contractdetails4.section.ContractDetails4LegsFragment;
import atws.activity.contractdetails4.section.ContractDetails4MarginSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4NewsFragment;
import atws.activity.contractdetails4.section.ContractDetails4OppositePositionSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4OptionsSectionContainerFragment;
import atws.activity.contractdetails4.section.ContractDetails4PerformanceSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4PositionSectionFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondCharacteristicsFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondDescriptionFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondGeneralInfoFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondNextOptFragment;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment;
import atws.activity.contractdetails4.section.forecast.ContractDetails4FTMonolithWebappFragment;
import atws.activity.contractdetails4.section.forecast.ContractDetails4FTRelatedWebappFragment;
import atws.activity.contractdetails4.section.forecast.ContractDetails4FTUnderlyingWebappFragment;
import atws.activity.contractdetails4.section.omnivest.ContractDetails4OmnivestWebappFragment;
import atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment;
import atws.activity.contractdetails4.section.related.ContractDetails4MelroViaFragment;
import atws.app.R;
import atws.shared.options.OptionsUtils;
import atws.shared.web.WebAppParams;

import control.Record;

import portfolio.PartitionFlags;

import resources.StringResources;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Stream;

import utils.FeaturesHelper;
import utils.KeyValuePair;

/**
 * The sections of the contract details 4 screen: the code the server and the saved settings know
 * them by, the fragment that shows them, where they are placed, and the market data and portfolio
 * fields they need.
 */
public enum ContractDetails4SectionDescriptor {
    /**
     * No tab lists either container, and neither getBottomSheetSections nor getTopPanelSections
     * returns them; showsToUser is false for both because their placement is CONTAINER.
     */
    MAIN_CONTAINER("main_container", ContractDetailsFragment4::new, Placement.CONTAINER, Kind.NATIVE),
    TAB_CONTAINER("tab_container", ContractDetails4TabFragment::new, Placement.CONTAINER, Kind.NATIVE),
    /**
     * The only TOP_PANEL section, so topBottomMargins gives it the bottom gap. It subscribes to
     * the view model's default columns instead of a tag list, which also skips the event label
     * rule for position sections.
     */
    MKT_DATA("mkt_data", ContractDetails4MktDataFragment::new, Placement.TOP_PANEL, Kind.NATIVE) {
        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsViewModel cdData) {
            return new FlagSet(ContractDetailsViewModel.defaultColumns);
        }
    },
    /**
     * Kind.POSITION gives this section the portfolio codes in sectionPartitionFlags and the event
     * label flag for event contracts. With no allowedFor override it passes for any non-null
     * record asked without a tab.
     */
    POSITION("position", ContractDetails4PositionSectionFragment::new, Placement.BOTTOM_SHEET, Kind.POSITION,
            MarketDataField.tag451, MarketDataField.tag470, MarketDataField.tag471),
    /**
     * Same fields and kind as POSITION, but allowedFor limits it to event contracts, so a record
     * that is not an event contract gets only POSITION.
     */
    OPPOSITE_POSITION("opposite_position", ContractDetails4OppositePositionSectionFragment::new, Placement.BOTTOM_SHEET, Kind.POSITION,
            MarketDataField.tag451, MarketDataField.tag470, MarketDataField.tag471) {
        @Override
        boolean allowedFor(Record record) {
            return record.isEventContract();
        }
    },
    /**
     * Native bottom sheet section with no tags and not of POSITION kind, so both of its flag
     * methods return empty sets.
     */
    ORDERS("orders", ContractDetails4OrdersSectionFragment::new, Placement.BOTTOM_SHEET, Kind.NATIVE),
    /**
     * Delegates to the static isChartSectionAllowed so other code can ask the same contract rule
     * without a tab.
     */
    CHART("chart", ContractDetails4ChartSectionFragment::new, Placement.TAB, Kind.FULL_WIDTH) {
        @Override
        boolean allowedFor(Record record) {
            return isChartSectionAllowed(record);
        }
    },
    /**
     * Hidden for combos and event contracts; a combo shows LEGS in its place, since LEGS allows
     * only combos.
     */
    BOOK("book", ContractDetails4BookFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return !record.isCombo() && !record.isEventContract();
        }
    },
    LEGS("legs", ContractDetails4LegsFragment::new, Placement.TAB, Kind.NATIVE,
            MarketDataField.tag15, MarketDataField.tag16, MarketDataField.tag51) {
        @Override
        boolean allowedFor(Record record) {
            return record.isCombo();
        }
    },
    /**
     * Shown only when the record's security type counts as a future.
     */
    FUTURE_SPREAD("future_spread", ContractDetails4FutureSpreadFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return SecurityType.isFuture(record.secTypeObj());
        }
    },
    /**
     * FULL_WIDTH, so sideMargins is zero on both sides; prepareFragmentBundle also adds combo
     * start parameters for this section only.
     */
    OPTIONS("options", ContractDetails4OptionsSectionContainerFragment::new, Placement.TAB, Kind.FULL_WIDTH) {
        @Override
        boolean allowedFor(Record record) {
            return OptionsUtils.hasOptions(record);
        }
    },
    /**
     * The listing exchange is compared case-insensitively against the literal, so a null exchange
     * yields false rather than an error.
     */
    ASX("asx", ContractDetails4AsxFragment::new, Placement.TAB, Kind.NATIVE, MarketDataField.tag477) {
        @Override
        boolean allowedFor(Record record) {
            return "ASX".equalsIgnoreCase(record.getListingExchange());
        }
    },
    /**
     * Exact match on the CRYPTO security type.
     */
    CLARIFICATION("clarification", ContractDetails4ClarificationSectionFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return record.secTypeObj() == SecurityType.CRYPTO;
        }
    },
    /**
     * Shown only for records that report themselves tradable.
     */
    MARGIN("margin", ContractDetails4MarginSectionFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return record.isTradable();
        }
    },
    /**
     * The four bond sections share isBond, so a bill shows them as well as a bond.
     */
    BOND_GENERAL_INFO("bond_general_info", ContractDetails4BondGeneralInfoFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return isBond(record);
        }
    },
    BOND_CHARACTERISTICS("bond_characteristics", ContractDetails4BondCharacteristicsFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return isBond(record);
        }
    },
    BOND_DESCRIPTION("bond_description", ContractDetails4BondDescriptionFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return isBond(record);
        }
    },
    BOND_NEXT_OPT("bond_next_opt", ContractDetails4BondNextOptFragment::new, Placement.TAB, Kind.NATIVE) {
        @Override
        boolean allowedFor(Record record) {
            return isBond(record);
        }
    },
    /**
     * No contract rule: in the quote tab it passes for every non-null record.
     */
    ASK_IBOT("ask_ibot", ContractDetails4AskIbotSectionFragment::new, Placement.TAB, Kind.NATIVE),
    /**
     * Needs both the server's widget list, checked first by sectionAllowed, and an event contract;
     * FT_RELATED and FT_UNDERLYING below follow the same pair of rules.
     */
    FT_MONOLITH("ft_monolith", ContractDetails4FTMonolithWebappFragment::new, Placement.TAB, Kind.WEB,
            MarketDataField.tag31, MarketDataField.tag84, MarketDataField.tag86) {
        @Override
        boolean allowedFor(Record record) {
            return record.isEventContract();
        }
    },
    FT_RELATED("ft_related", ContractDetails4FTRelatedWebappFragment::new, Placement.TAB, Kind.WEB,
            MarketDataField.tag31, MarketDataField.tag84, MarketDataField.tag86) {
        @Override
        boolean allowedFor(Record record) {
            return record.isEventContract();
        }
    },
    FT_UNDERLYING("ft_underlying", ContractDetails4FTUnderlyingWebappFragment::new, Placement.TAB, Kind.WEB,
            MarketDataField.tag31, MarketDataField.tag84, MarketDataField.tag86) {
        @Override
        boolean allowedFor(Record record) {
            return record.isEventContract();
        }
    },
    /**
     * No allowedFor override, so only the server's widget list for this code decides whether it
     * shows.
     */
    FUNDAMENTALS_MAIN("fundamentals_main", ContractDetails4FundamentalsMainWebappFragment::new, Placement.TAB, Kind.WEB,
            MarketDataField.tag31, MarketDataField.tag84, MarketDataField.tag86),
    /**
     * Grouped under FUNDAMENTALS_MAIN in the sections editor with its own display name; as a web
     * section it still needs its own server listing to be shown.
     */
    HOT_NEWS("hot_news", ContractDetails4HotNewsFragment::new, Placement.TAB, Kind.WEB, MarketDataField.newsId) {
        @Override
        public ContractDetails4SectionDescriptor showInEditorTogetherWith() {
            return FUNDAMENTALS_MAIN;
        }

        @Override
        public String displayNameOfItemInEditor() {
            return StringResources.getString(R.string.HOT_NEWS);
        }
    },
    /**
     * Same editor grouping as HOT_NEWS; it asks for no market data fields.
     */
    CALENDAR("calendar", ContractDetails4CalendarFragment::new, Placement.TAB, Kind.WEB) {
        @Override
        public ContractDetails4SectionDescriptor showInEditorTogetherWith() {
            return FUNDAMENTALS_MAIN;
        }

        @Override
        public String displayNameOfItemInEditor() {
            return StringResources.getString(R.string.CALENDAR);
        }
    },
    /**
     * Subscribes only to the news id field; shown whenever the server lists it.
     */
    NEWS("news", ContractDetails4NewsFragment::new, Placement.TAB, Kind.WEB, MarketDataField.newsId),
    FUNDAMENTALS_COMPANY("fundamentals_company", ContractDetails4FundamentalsCompanyWebappFragment::new, Placement.TAB, Kind.WEB),
    /**
     * This and the three fund sections after it are edited together with FUNDAMENTALS_COMPANY,
     * each under its own title.
     */
    FUNDAMENTALS_ETF_PROFILE("fundamentals_etf_profile", ContractDetails4FundamentalsEtfProfileWebappFragment::new, Placement.TAB, Kind.WEB) {
        @Override
        public ContractDetails4SectionDescriptor showInEditorTogetherWith() {
            return FUNDAMENTALS_COMPANY;
        }

        @Override
        public String displayNameOfItemInEditor() {
            return StringResources.getString(R.string.ETF_PROFILE);
        }
    },
    FUNDAMENTALS_FUND_PROFILE("fundamentals_fund_profile", ContractDetails4FundamentalsFundProfileWebappFragment::new, Placement.TAB, Kind.WEB) {
        @Override
        public ContractDetails4SectionDescriptor showInEditorTogetherWith() {
            return FUNDAMENTALS_COMPANY;
        }

        @Override
        public String displayNameOfItemInEditor() {
            return StringResources.getString(R.string.FUND_PROFILE);
        }
    },
    FUNDAMENTALS_FUND_METRICS("fundamentals_fund_metrics", ContractDetails4FundamentalsFundMetricsWebappFragment::new, Placement.TAB, Kind.WEB) {
        @Override
        public ContractDetails4SectionDescriptor showInEditorTogetherWith() {
            return FUNDAMENTALS_COMPANY;
        }

        @Override
        public String displayNameOfItemInEditor() {
            return StringResources.getString(R.string.FUND_METRICS);
        }
    },
    FUNDAMENTALS_HOLDINGS("fundamentals_holdings", ContractDetails4FundamentalsHoldingsWebappFragment::new, Placement.TAB, Kind.WEB) {
        @Override
        public ContractDetails4SectionDescriptor showInEditorTogetherWith() {
            return FUNDAMENTALS_COMPANY;
        }

        @Override
        public String displayNameOfItemInEditor() {
            return StringResources.getString(R.string.HOLDINGS);
        }
    },
    /**
     * No contract rule; the server listing alone decides.
     */
    PERFORMANCE("performance", ContractDetails4PerformanceSectionFragment::new, Placement.TAB, Kind.WEB,
            MarketDataField.tag31, MarketDataField.tag84, MarketDataField.tag86),
    /**
     * Also limited to stocks and funds on top of the server listing.
     */
    OMNIVEST("omnivest", ContractDetails4OmnivestWebappFragment::new, Placement.TAB, Kind.WEB,
            MarketDataField.tag31, MarketDataField.tag84, MarketDataField.tag86) {
        @Override
        boolean allowedFor(Record record) {
            return SecurityType.isStockOrFund(record.secTypeObj());
        }
    },
    /**
     * Requests the related positions symbol list as its only market data field.
     */
    RELATED("related", ContractDetails4MelroViaFragment::new, Placement.TAB, Kind.WEB,
            MarketDataField.RELATED_POSITIONS_SYMBOL_LIST);

    /**
     * Where a section is shown: as one of the panels of a tab, in the top panel or the bottom sheet
     * of the screen, or a container that holds other sections.
     */
    enum Placement {
        /**
         * sectionAllowed rejects a TAB section when no tab is given, and every tab lists only TAB
         * sections, so the other placements pass only when asked without a tab.
         */
        CONTAINER, TOP_PANEL, BOTTOM_SHEET, TAB
    }

    /**
     * What a section shows: native rows, the contract's position (needs portfolio fields), a view
     * that takes the whole width, or a web app that the server lists for the contract.
     */
    enum Kind {
        /**
         * Kind drives isWebSection, the partition flags (POSITION only) and sideMargins (WEB and
         * FULL_WIDTH go edge to edge).
         */
        NATIVE, POSITION, FULL_WIDTH, WEB
    }

    /**
     * Where a section fragment sits on the screen; passed to the fragment in its arguments.
     */
    public enum SectionPosition {
        /**
         * The code names are what prepareFragmentBundle stores under POSITION_KEY and what
         * byCodeName reads back.
         */
        MAIN("main"), BOTTOM_SHEET("bottom_sheet");

        private final String codeName;

        SectionPosition(String codeName) {
            this.codeName = codeName;
        }

        public String codeName() {
            return codeName;
        }

        /**
         * An unknown or missing code is the main area.
         */
        public static SectionPosition byCodeName(String codeName) {
            // The stored code is the argument of equals, so a null code matches nothing and falls
            // through to MAIN.
            for (SectionPosition position : values()) {
                if (position.codeName.equals(codeName)) {
                    return position;
                }
            }
            return MAIN;
        }
    }

    /**
     * Bundle keys that prepareFragmentBundle writes into every section fragment's arguments.
     */
    public static final String SECTION_NAME_KEY = "contract_detail4_section_name";
    public static final String POSITION_KEY = "CD4_FRAGMENT_UI_POSITION";
    public static final String COUNTER_KEY = "atws.intent.counter";
    public static final String CAROUSEL_INDEX_KEY = "atws.activity.contractdetails4.carousel_idx";

    /**
     * Portfolio fields of the position sections; the same set the classic contract details screen
     * asks for.
     */
    private static final String[] POSITION_PARTITION_CODES = {"c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};

    /**
     * One code serves as the lookup key in byCodeName, the lens name of the web app, the key into
     * the server's widget lists and the suffix of fragmentTag.
     */
    private final String iServerCodeName;
    private final Supplier<Fragment> fragmentFactory;
    private final Placement placement;
    private final Kind kind;
    /**
     * Varargs: constants that list no fields get an empty array, so FlagSet starts empty for them.
     */
    private final Integer[] mktDataTags;

    ContractDetails4SectionDescriptor(String iServerCodeName, Supplier<Fragment> fragmentFactory, Placement placement, Kind kind, Integer... mktDataTags) {
        this.iServerCodeName = iServerCodeName;
        this.fragmentFactory = fragmentFactory;
        this.placement = placement;
        this.kind = kind;
        this.mktDataTags = mktDataTags;
    }

    public String iServerCodeName() {
        return iServerCodeName;
    }

    /**
     * For example CHART gets the tag "cd4_section_chart".
     */
    public String fragmentTag() {
        return "cd4_section_" + iServerCodeName;
    }

    /**
     * The constructor reference builds a new fragment on each call; nothing is cached.
     */
    public Fragment createFragment() {
        return fragmentFactory.get();
    }

    /**
     * Containers only hold other sections; they are not added as sections themselves.
     */
    public boolean showsToUser() {
        return placement != Placement.CONTAINER;
    }

    public boolean isWebSection() {
        return kind == Kind.WEB;
    }

    /**
     * The section that this one is edited together with in the sections editor, or null.
     */
    public ContractDetails4SectionDescriptor showInEditorTogetherWith() {
        // Overridden by HOT_NEWS, CALENDAR and the four fund and ETF sections of the company tab.
        return null;
    }

    /**
     * The name shown for this section in the sections editor; null to show its code.
     */
    public String displayNameOfItemInEditor() {
        return null;
    }

    /**
     * The contract type and feature rules of the section alone.
     */
    boolean allowedFor(Record record) {
        // Package-private so only constants of this enum narrow it; callers go through
        // sectionAllowed.
        return true;
    }

    /**
     * Whether the section is shown for the record. With a tab, the section must belong to that tab;
     * without one (top panel, bottom sheet) its placement must be outside the tabs. Web sections are
     * shown only when the server lists them for the contract.
     */
    public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tab) {
        // A null record hides every section, even those with no contract rule.
        if (record == null) {
            return false;
        }
        // For example CHART with the news tab fails here because that tab does not list it.
        if (tab != null) {
            if (!tab.containsSection(this)) {
                return false;
            }
        } else if (placement == Placement.TAB) {
            return false;
        }
        // The server listing is checked before the contract rule, so the event contract sections
        // need both.
        if (isWebSection() && !isWebSectionAllowed(record, this)) {
            return false;
        }
        return allowedFor(record);
    }

    /**
     * For POSITION on an event contract the set holds tag451, tag470 and tag471 plus
     * EVENT_CTRL_DISPLAY_LABEL; a null view model skips the label.
     */
    public FlagSet sectionMktDataFlags(ContractDetailsViewModel cdData) {
        FlagSet flags = new FlagSet(mktDataTags);
        if (kind == Kind.POSITION && cdData != null && cdData.getRecord().isEventContract()) {
            flags.addFlag(MarketDataField.EVENT_CTRL_DISPLAY_LABEL);
        }
        return flags;
    }

    /**
     * Non-position sections return an empty set so the tab can add every section's flags together
     * without checks.
     */
    public PartitionFlags sectionPartitionFlags(ContractDetailsViewModel cdData) {
        if (kind != Kind.POSITION) {
            return new PartitionFlags();
        }
        PartitionFlags flags = new PartitionFlags(POSITION_PARTITION_CODES);
        // The daily P&L code depends on a global setting, so the set can change between calls when
        // that setting changes.
        if (ContractDetailsViewModel.getSettings().isDailyPnlEnabled()) {
            flags.add("dpl");
        }
        return flags;
    }

    /**
     * Start and end margins of the section view: full-width views and web apps go edge to edge,
     * the others keep the section padding.
     */
    public KeyValuePair<Integer, Integer> sideMargins() {
        // The web and full-width kinds return zero on both sides.
        if (kind == Kind.WEB || kind == Kind.FULL_WIDTH) {
            return new KeyValuePair<>(0, 0);
        }
        // The same dimension is used for start and end, so native rows are inset evenly.
        int padding = StringResources.getDimensionPixelSize(R.dimen.contract_details_4_divider_padding);
        return new KeyValuePair<>(padding, padding);
    }

    /**
     * Top and bottom margins; only the top panel gets a gap below it, the others keep theirs.
     */
    public KeyValuePair<Integer, Integer> topBottomMargins() {
        if (placement == Placement.TOP_PANEL) {
            return new KeyValuePair<>(0, StringResources.getDimensionPixelSize(R.dimen.contract_details_4_divider_padding));
        }
        // Null rather than zero lets the caller tell sections with no margin of their own from an
        // explicit zero.
        return new KeyValuePair<>(null, null);
    }

    /**
     * Launch data of the web app that shows a web section: the contract, the lens named by the
     * section code and the section's widgets that the user keeps visible.
     */
    public WebAppParams restWebAppDataHolder(Record record) {
        // For FUNDAMENTALS_MAIN the lens name is "fundamentals_main" and the widget list is the
        // CSV that ContractDetails4SectionsHelper builds for the record and that code.
        WebAppParams params = new WebAppParams();
        params.conidExStr = record.conidExch();
        params.lensCodeName = iServerCodeName;
        params.widgetsList = ContractDetails4SectionsHelper.getVisibleSectionsCsv(record, iServerCodeName);
        params.skipSsoAuthentication = true;
        return params;
    }

    /**
     * Unlike SectionPosition.byCodeName there is no fallback: an unknown or null code returns
     * null, so callers must check.
     */
    public static ContractDetails4SectionDescriptor byCodeName(String codeName) {
        for (ContractDetails4SectionDescriptor descriptor : values()) {
            if (descriptor.iServerCodeName.equals(codeName)) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Declaration order is kept, giving POSITION, OPPOSITE_POSITION and ORDERS; each call builds a
     * new single-use stream.
     */
    public static Stream<ContractDetails4SectionDescriptor> getBottomSheetSections() {
        return Arrays.stream(values()).filter(d -> d.placement == Placement.BOTTOM_SHEET);
    }

    /**
     * Yields MKT_DATA alone, as no other constant has this placement.
     */
    public static Stream<ContractDetails4SectionDescriptor> getTopPanelSections() {
        return Arrays.stream(values()).filter(d -> d.placement == Placement.TOP_PANEL);
    }

    /**
     * The server lists the widgets of each web section it has for the contract.
     */
    public static boolean isWebSectionAllowed(Record record, ContractDetails4SectionDescriptor descriptor) {
        // An empty id list from the helper for the section's code means the server has no widgets
        // for it, and the web section stays hidden.
        return !ContractDetails4SectionsHelper.getSectionIds(record, descriptor.iServerCodeName()).isEmpty();
    }

    public static boolean isChartSectionAllowed(Record record) {
        // Needs the charts feature, a contract that is not an event contract and a known security
        // type; all three must hold.
        return FeaturesHelper.getInstance().isChartsAvailable() && !record.isEventContract() && !SecurityType.isNullOrUnknown(record.secTypeObj());
    }

    static boolean isBond(Record record) {
        // Bills count as bonds here, so every bond section accepts both types.
        return record.secTypeObj() == SecurityType.BOND || record.secTypeObj() == SecurityType.BILL;
    }

    /**
     * Arguments of a section fragment: which section, where it sits, the contract and the screen
     * counter and carousel page that the section belongs to.
     */
    public static Bundle prepareFragmentBundle(ContractDetails4SectionDescriptor descriptor, Record record, ContractDetailsViewModel model,
                                               SectionPosition position, int counter, int carouselIndex) {
        // Section code, position, counter and carousel index are always written, so a fragment can
        // rebuild its context from these keys.
        Bundle args = new Bundle();
        args.putString(SECTION_NAME_KEY, descriptor.iServerCodeName());
        args.putString(POSITION_KEY, position.codeName());
        args.putInt(COUNTER_KEY, counter);
        args.putInt(CAROUSEL_INDEX_KEY, carouselIndex);
        // Without a record neither the contract key nor the options combo parameters are written.
        if (record != null) {
            args.putString("atws.activity.conidExchange", record.conidExch());
            // Only the OPTIONS section gets combo start parameters, prepared in regular mode with
            // the flag true.
            if (descriptor == OPTIONS) {
                WebAppComboFragment.putStartParams(args, OptionsUtils.prepareComboParamsRegularMode(record, true));
            }
        }
        // The parcelable contract data is added only when the model holds some.
        if (model != null && model.getContractDetailsData() != null) {
            args.putParcelable("atws.contractdetails.data", model.getContractDetailsData());
        }
        return args;
    }
}
