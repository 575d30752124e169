package atws.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.impact.icons.FlagSet;

import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.ContractDetails4GfisTabFragment;
import atws.activity.contractdetails4.ContractDetails4TabFixedHeightFragment;
import atws.activity.contractdetails4.ContractDetails4TabFragment;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;

import control.Record;

import portfolio.PartitionFlags;

import resources.StringResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The tabs of the contract details 4 screen. Each tab has a one-letter code (the saved tab order is
 * the string of the codes), a title and the sections it shows, in order.
 */
public enum ContractDetails4TabDescriptor {
    quote('q', R.string.quote_title, ContractDetails4TabFragment::new,
            ContractDetails4SectionDescriptor.CHART,
            ContractDetails4SectionDescriptor.FT_MONOLITH,
            ContractDetails4SectionDescriptor.LEGS,
            ContractDetails4SectionDescriptor.BOOK,
            ContractDetails4SectionDescriptor.FUTURE_SPREAD,
            ContractDetails4SectionDescriptor.CLARIFICATION,
            ContractDetails4SectionDescriptor.ASX,
            ContractDetails4SectionDescriptor.BOND_GENERAL_INFO,
            ContractDetails4SectionDescriptor.BOND_CHARACTERISTICS,
            ContractDetails4SectionDescriptor.BOND_DESCRIPTION,
            ContractDetails4SectionDescriptor.BOND_NEXT_OPT,
            ContractDetails4SectionDescriptor.MARGIN,
            ContractDetails4SectionDescriptor.ASK_IBOT,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN,
            ContractDetails4SectionDescriptor.HOT_NEWS,
            ContractDetails4SectionDescriptor.CALENDAR),
    options('o', R.string.OPTIONS, ContractDetails4TabFixedHeightFragment::new,
            ContractDetails4SectionDescriptor.OPTIONS),
    news('n', R.string.NEWS, ContractDetails4TabFragment::new,
            ContractDetails4SectionDescriptor.NEWS),
    company('c', R.string.COMPANY, ContractDetails4GfisTabFragment::new,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_ETF_PROFILE,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_FUND_PROFILE,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_FUND_METRICS,
            ContractDetails4SectionDescriptor.FUNDAMENTALS_HOLDINGS),
    performance('p', R.string.PERFORMANCE, ContractDetails4TabFragment::new,
            ContractDetails4SectionDescriptor.PERFORMANCE,
            ContractDetails4SectionDescriptor.OMNIVEST),
    related('r', R.string.RELATED, ContractDetails4TabFragment::new,
            ContractDetails4SectionDescriptor.RELATED,
            ContractDetails4SectionDescriptor.FT_RELATED,
            ContractDetails4SectionDescriptor.FT_UNDERLYING),
    /**
     * Stands in for a tab while the real list is not known; it has no sections and is never in the
     * list of tabs.
     */
    fake('f', R.string.quote_title, ContractDetails4TabFragment::new);

    private final char code;
    private final int titleResId;
    private final Supplier<ContractDetails4TabFragment> fragmentFactory;
    private final List<ContractDetails4SectionDescriptor> sections;

    ContractDetails4TabDescriptor(char code, int titleResId, Supplier<ContractDetails4TabFragment> fragmentFactory,
                                  ContractDetails4SectionDescriptor... sections) {
        this.code = code;
        this.titleResId = titleResId;
        this.fragmentFactory = fragmentFactory;
        this.sections = Collections.unmodifiableList(Arrays.asList(sections));
    }

    public char code() {
        return code;
    }

    public String title(ContractDetailsViewModel viewModel) {
        return StringResources.getString(titleResId);
    }

    /**
     * Id of the feature intro shown the first time the tab is seen.
     */
    public String newIntroDescriptor() {
        return "cd4_tab_" + name();
    }

    boolean containsSection(ContractDetails4SectionDescriptor section) {
        return sections.contains(section);
    }

    /**
     * The tab's sections, in order, that suit the contract of the view model.
     */
    public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsViewModel viewModel) {
        Record record = viewModel != null ? viewModel.getRecord() : null;
        if (record == null) {
            return new ArrayList<>(sections);
        }
        return sections.stream().filter(s -> s.sectionAllowed(record, this)).collect(Collectors.toList());
    }

    /**
     * The sections of the tab that are fed with the contract's record updates (the web sections get
     * theirs through their web app).
     */
    public Stream<ContractDetails4SectionDescriptor> contractDetailsSubscribers(ContractDetailsViewModel viewModel) {
        return getSections(viewModel).stream().filter(s -> !s.isWebSection());
    }

    public FlagSet mktDataFlags(ContractDetailsViewModel viewModel) {
        FlagSet flags = new FlagSet();
        getSections(viewModel).forEach(s -> flags.merge(s.sectionMktDataFlags(viewModel)));
        return flags;
    }

    public PartitionFlags partitionFlags(ContractDetailsViewModel viewModel) {
        PartitionFlags flags = new PartitionFlags();
        getSections(viewModel).forEach(s -> flags.add(s.sectionPartitionFlags(viewModel)));
        return flags;
    }

    public boolean canShowTab(ContractDetailsViewModel viewModel) {
        return this != fake && !getSections(viewModel).isEmpty();
    }

    /**
     * The tab's fragment; it finds its tab again through the "tab_key" argument.
     */
    public Fragment createFragment(Bundle args, ContractDetailsViewModel viewModel) {
        ContractDetails4TabFragment fragment = fragmentFactory.get();
        args.putString("tab_key", name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every tab in the user's saved order; tabs missing from the saved order follow in their
     * declared order.
     */
    public static List<ContractDetails4TabDescriptor> getTabs() {
        List<ContractDetails4TabDescriptor> result = new ArrayList<>();
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        String savedOrder = storage != null ? storage.getContractDetails4TabsOrder() : null;
        if (savedOrder != null) {
            for (char c : savedOrder.toCharArray()) {
                ContractDetails4TabDescriptor tab = byCode(c);
                if (tab != null && tab != fake && !result.contains(tab)) {
                    result.add(tab);
                }
            }
        }
        for (ContractDetails4TabDescriptor tab : values()) {
            if (tab != fake && !result.contains(tab)) {
                result.add(tab);
            }
        }
        return result;
    }

    /**
     * The tabs that have something to show for the contract of the view model.
     */
    public static List<ContractDetails4TabDescriptor> getTabs(ContractDetailsViewModel viewModel) {
        return getTabs().stream().filter(t -> t.canShowTab(viewModel)).collect(Collectors.toList());
    }

    public static ContractDetails4TabDescriptor byCode(char code) {
        for (ContractDetails4TabDescriptor tab : values()) {
            if (tab.code == code) {
                return tab;
            }
        }
        return null;
    }
}
