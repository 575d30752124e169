/*
 * Each constant ties a server section code to a place on the screen, a fragment class per security
 * type, a layout and a kind (native, full width or web), and the header, margin and separator
 * methods derive their answers from place and kind alone. descriptors walks the current
 * CdSectionWrapperId.sections list, resolves each id with byCodeName, keeps the ones for the asked
 * place that the app type allows, and builds a ContractDetails3Section for each.
 * prepareFragmentBundle then packs one such section and the screen's contract data into the
 * arguments of its fragment.
 */
package atws.impact.contractdetails3.config;

import android.os.Bundle;

import app.contracts.SecurityType;

import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.app.R;
import atws.impact.contractdetails3.sections.ContractDetails3ChartDisclamerFragment;
import atws.impact.contractdetails3.sections.ContractDetails3ClarificationFragment;
import atws.impact.contractdetails3.sections.ContractDetails3MelroViaFragment;
import atws.impact.contractdetails3.sections.ContractDetails3OppositePositionFragment;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import atws.impact.contractdetails3.sections.ContractDetails3PositionFragment;
import atws.impact.contractdetails3.sections.ContractDetailsGreeksFragment;
import atws.impact.contractdetails3.sections.ContractDetailsIndxMktDataFragment;
import atws.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import atws.impact.contractdetails3.sections.ContractDetailsOptPerfDetailFragment;
import atws.impact.contractdetails3.sections.ContractDetailsOptionExerciseFragment;
import atws.impact.contractdetails3.sections.ContractDetailsUnderlyingFragment;
import atws.impact.contractdetails3.sections.MarketDataFragment;
import atws.impact.contractdetails3.sections.MarketOptDataFragment;
import atws.impact.contractdetails3.sections.web.ContractDetails3FTMonolithWebappFragment;
import atws.impact.contractdetails3.sections.web.ContractDetails3MonoWebappFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsCalendarFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsImpactWebappFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsNewsWebAppFragment;
import atws.impact.contractdetails3.sections.web.HotNewsWebAppFragment;
import atws.shared.persistent.CdSectionWrapperId;

import control.AppType;
import control.Record;

import resources.StringResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import utils.KeyValuePair;

/**
 * The sections of the impact contract details screen: the code the server lists them by, the
 * place on the screen they go to, the fragment that shows them for a security type and how their
 * view is laid out.
 */
public enum ContractDetails3SectionDescriptor {
    /**
     * MAIN_TOP: no header, no top margin and no bottom separator; as a native section it still
     * keeps the general side gap.
     */
    CHART_DISCLAIMER("chart_disclaimer", SectionPosition.MAIN_TOP, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3ChartDisclamerFragment.class;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.cd3_section_chart_disclaimer;
        }
    },
    /**
     * Three cases: an index gets its own fragment and layout, a type for which isOptionOrFop holds
     * gets the option ones, and every other type the plain market data ones. fragmentClass and
     * layoutResId branch alike, so each fragment is paired with its own layout.
     */
    MKT_DATA("mkt_data", SectionPosition.MAIN, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            if (securityType == SecurityType.INDEX) {
                return ContractDetailsIndxMktDataFragment.class;
            }
            return SecurityType.isOptionOrFop(securityType) ? MarketOptDataFragment.class : MarketDataFragment.class;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            if (securityType == SecurityType.INDEX) {
                return R.layout.contract_details_3_mkt_data_ind;
            }
            return SecurityType.isOptionOrFop(securityType) ? R.layout.contract_details_3_mkt_data_option : R.layout.contract_details_3_mkt_data;
        }
    },
    CLARIFICATION("crypto_clarification", SectionPosition.MAIN, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3ClarificationFragment.class;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.contract_details_4_clarification_section;
        }
    },
    /**
     * Null for non-derivatives, which per fragmentClass's contract means the section does not
     * apply; layoutResId still returns the layout for any type.
     */
    UNDERLYING("underlying", SectionPosition.MAIN, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return SecurityType.isDerivative(securityType) ? ContractDetailsUnderlyingFragment.class : null;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.cd3_section_underlying;
        }
    },
    /**
     * Applies only where isBag holds for the security type; null otherwise.
     */
    LEGS("legs", SectionPosition.MAIN, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return SecurityType.isBag(securityType) ? ContractDetailsLegsFragment.class : null;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.contract_details_3_legs;
        }
    },
    /**
     * Greeks, performance details and option exercise all share the isOptionOrFop test, so for one
     * security type they apply together or not at all.
     */
    GREEKS("greeks", SectionPosition.MAIN, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return SecurityType.isOptionOrFop(securityType) ? ContractDetailsGreeksFragment.class : null;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.cd3_section_greeks;
        }
    },
    PERFORMANCE_DETAILS("performance_details", SectionPosition.MAIN, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return SecurityType.isOptionOrFop(securityType) ? ContractDetailsOptPerfDetailFragment.class : null;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.contract_details_3_opt_perf_detail;
        }
    },
    OPTION_EXERCISE("option_exercise", SectionPosition.MAIN, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return SecurityType.isOptionOrFop(securityType) ? ContractDetailsOptionExerciseFragment.class : null;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.cd3_section_option_exercise;
        }
    },
    /**
     * FULL_WIDTH in the main list: no header and zero side margins, but it still gets the top gap
     * and the bottom separator.
     */
    RELATED_POSITIONS("related_positions", SectionPosition.MAIN, Kind.FULL_WIDTH) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3MelroViaFragment.class;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.contract_details_3_related_positions;
        }
    },
    /**
     * Bottom-sheet sections get no header, no top margin and no separator, since those depend on
     * MAIN; the native kind still gives them the general side gap.
     */
    POSITION("position", SectionPosition.BOTTOM_SHEET, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3PositionFragment.class;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.contract_details_3_position_wrapper;
        }
    },
    OPPOSITE_POSITION("opposite_position", SectionPosition.BOTTOM_SHEET, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3OppositePositionFragment.class;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.contract_details_3_opposite_position_fragment;
        }
    },
    ORDERS("orders", SectionPosition.BOTTOM_SHEET, Kind.NATIVE) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3OrdersFragment.class;
        }

        @Override
        public int layoutResId(SecurityType securityType) {
            return R.layout.cd3_section_orders;
        }
    },
    /**
     * Web sections keep the default layoutResId of Integer.MIN_VALUE, get a "show more" link title
     * and go edge to edge.
     */
    CALENDAR("calendar", SectionPosition.MAIN, Kind.WEB) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetailsCalendarFragment.class;
        }
    },
    /**
     * The code is built with prefixId, and byCodeName compares codes with equals, so this constant
     * matches only a server id in that prefixed form.
     */
    HOT_NEWS(CdSectionWrapperId.prefixId("lasthot"), SectionPosition.MAIN_TOP, Kind.WEB) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return HotNewsWebAppFragment.class;
        }
    },
    NEWS(CdSectionWrapperId.prefixId("news"), SectionPosition.MAIN, Kind.WEB) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetailsNewsWebAppFragment.class;
        }
    },
    MONO(CdSectionWrapperId.prefixId("mono"), SectionPosition.MAIN, Kind.WEB) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3MonoWebappFragment.class;
        }
    },
    GT_MONOLITH(CdSectionWrapperId.prefixId("gt_monolith"), SectionPosition.MAIN, Kind.WEB) {
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetails3FTMonolithWebappFragment.class;
        }

        // The only constant that overrides allowedFor: descriptors drops it in any app type other
        // than GLOBAL_TRADER, even when the section list names it.
        @Override
        boolean allowedFor(AppType appType, Record record) {
            return appType == AppType.GLOBAL_TRADER;
        }
    },
    /**
     * Any other web section that the server lists for the contract.
     */
    WEB_APP(CdSectionWrapperId.prefixId("web"), SectionPosition.MAIN, Kind.WEB) {
        // Besides its own prefixed code, byCodeName also returns this constant for other "r2_"
        // ids, and resolveByCodeName for every unknown code.
        @Override
        public Class fragmentClass(SecurityType securityType) {
            return ContractDetailsImpactWebappFragment.class;
        }
    };

    /**
     * Where a section fragment sits on the screen: the main list, the area above it, or the order
     * bottom sheet (which adds its fragments to its own container).
     */
    public enum SectionPosition {
        /**
         * Each place maps to the view id of the container its fragments are added to.
         */
        MAIN(R.id.cd3_sections_container),
        MAIN_TOP(R.id.cd3_sections_top_container),
        BOTTOM_SHEET(R.id.bottom_sheet_content_container);

        private final Integer containerId;

        SectionPosition(Integer containerId) {
            this.containerId = containerId;
        }

        public Integer specificContainerId() {
            return containerId;
        }
    }

    /**
     * Kind only steers the layout answers: side margins, the show-more title and whether a
     * main-list section has a header.
     */
    private enum Kind {
        NATIVE, FULL_WIDTH, WEB
    }

    /**
     * Keys under which prepareFragmentBundle stores the section and the contract details data.
     */
    public static final String SECTION_KEY = "atws.contractdetails3.section";
    public static final String CONTRACT_DATA_KEY = "atws.contractdetails.data";

    private final String codeName;
    private final SectionPosition position;
    private final Kind kind;

    ContractDetails3SectionDescriptor(String codeName, SectionPosition position, Kind kind) {
        this.codeName = codeName;
        this.position = position;
        this.kind = kind;
    }

    public String codeName() {
        return codeName;
    }

    /**
     * The fragment showing the section for the security type, or null when the section does not
     * apply to it.
     */
    public abstract Class fragmentClass(SecurityType securityType);

    /**
     * Web sections return Integer.MIN_VALUE: their fragment then uses its default web layout.
     */
    public int layoutResId(SecurityType securityType) {
        // Integer.MIN_VALUE is no layout id; it marks that the section has no layout of its own.
        return Integer.MIN_VALUE;
    }

    /**
     * A title of its own instead of the section caption; null to keep the caption.
     */
    public String customTitle() {
        return null;
    }

    /**
     * Only web sections get a link title; every other kind returns null.
     */
    public String showMoreLinkTitle() {
        return kind == Kind.WEB ? StringResources.getString(R.string.SHOW_MORE) : null;
    }

    /**
     * True for native and web sections in the main list, e.g. MKT_DATA and NEWS; false for
     * RELATED_POSITIONS (full width), HOT_NEWS (above the list) and POSITION (bottom sheet).
     */
    public boolean showHeader() {
        return position == SectionPosition.MAIN && kind != Kind.FULL_WIDTH;
    }

    /**
     * Start and end margins: full-width and web sections go edge to edge, the others keep the
     * general gap.
     */
    public KeyValuePair sideMargins() {
        // Only the native kind keeps a margin, the same general gap on both sides.
        if (kind == Kind.NATIVE) {
            int gap = StringResources.getDimension(R.dimen.general_gap);
            return new KeyValuePair(gap, gap);
        }
        return new KeyValuePair(0, 0);
    }

    /**
     * Every main-list section gets the top gap, full-width and web ones included; the top area and
     * the bottom sheet get none.
     */
    public int topMargin() {
        return position == SectionPosition.MAIN ? StringResources.getDimension(R.dimen.general_gap) : 0;
    }

    public boolean needBottomSeparator() {
        return position == SectionPosition.MAIN;
    }

    /**
     * Package-private default that allows every constant everywhere; the record argument is not
     * read here.
     */
    boolean allowedFor(AppType appType, Record record) {
        return true;
    }

    /**
     * Looks the code up among the sections; other web sections ("r2_" ids) resolve to WEB_APP and
     * anything else unknown to null.
     */
    public static ContractDetails3SectionDescriptor byCodeName(String codeName) {
        // An exact match on the code comes first; a null code matches no constant and falls
        // through.
        for (ContractDetails3SectionDescriptor descriptor : values()) {
            if (descriptor.codeName.equals(codeName)) {
                return descriptor;
            }
        }
        // The fallback needs a code that prefixId hands back unchanged and that starts with "r2_";
        // a null code, or any other unknown one, gives null.
        if (codeName != null && codeName.equals(CdSectionWrapperId.prefixId(codeName)) && codeName.startsWith("r2_")) {
            return WEB_APP;
        }
        return null;
    }

    /**
     * Like byCodeName, but never null: an unknown code is treated as a web section.
     */
    public static ContractDetails3SectionDescriptor resolveByCodeName(String codeName) {
        // Never null: for example both null and an unknown code give WEB_APP.
        ContractDetails3SectionDescriptor descriptor = byCodeName(codeName);
        return descriptor != null ? descriptor : WEB_APP;
    }

    /**
     * The sections of the current section list that go to the given place for this contract, in
     * list order.
     */
    public static Stream<ContractDetails3Section> descriptors(AppType appType, Record record, SecurityType securityType, SectionPosition position) {
        List<ContractDetails3Section> result = new ArrayList<>();
        // The loop runs over a copy of the shared static list, so changes made to the list while
        // it runs do not affect the iteration; its raw items are cast to CdSectionWrapperId.
        for (Object item : new ArrayList(CdSectionWrapperId.sections)) {
            CdSectionWrapperId wrapperId = (CdSectionWrapperId) item;
            ContractDetails3SectionDescriptor descriptor = byCodeName(wrapperId.getId());
            // Uses byCodeName, not resolveByCodeName, so unknown ids other than "r2_" ones are
            // dropped here rather than shown as web sections; other places and sections the app
            // type does not allow are skipped too.
            if (descriptor == null || descriptor.position != position || !descriptor.allowedFor(appType, record)) {
                continue;
            }
            // create may return null; such sections are left out and the rest keep the list order.
            ContractDetails3Section section = ContractDetails3Section.create(wrapperId, record, securityType, position);
            if (section != null) {
                result.add(section);
            }
        }
        // Every null was already skipped in the loop, so the filter drops nothing.
        return result.stream().filter(Objects::nonNull);
    }

    /**
     * The fragment tag of a section is its code name: the record lists the visible sections by it.
     */
    public static String fragmentTagName(SectionPosition position, ContractDetails3Section section) {
        // The position argument is not used: a section has the same tag in any container.
        return section.getCodeName();
    }

    /**
     * Arguments of a section fragment: the section and the contract of the screen (its details and
     * its conid and exchange, as the classic sections get them).
     */
    public static Bundle prepareFragmentBundle(ContractDetails3Section section, ContractDetailsViewModel data) {
        // When data or one of its parts is null, the matching key is simply left out of the
        // bundle.
        Bundle bundle = new Bundle();
        bundle.putSerializable(SECTION_KEY, section);
        if (data != null && data.getContractDetailsData() != null) {
            bundle.putParcelable(CONTRACT_DATA_KEY, data.getContractDetailsData());
        }
        if (data != null && data.getRecord() != null) {
            // The conid and exchange of the record go under the key the classic sections read.
            bundle.putString("atws.activity.conidExchange", data.getRecord().conidExch());
        }
        return bundle;
    }
}
