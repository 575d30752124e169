package atws.activity.contractdetails4;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseFragmentHost;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds the section fragments of a contract details page.
 */
public final class SectionFragment {
    private SectionFragment() {
    }

    /**
     * Every contract details fragment under the manager, parents before their children.
     */
    public static List<BaseFragmentHost> collectChildFragments(FragmentManager fragmentManager) {
        List<Fragment> tree = ContractDetails4Fragment.collectChildFragments(fragmentManager);
        return tree.stream()
                .filter(f -> f instanceof BaseFragmentHost)
                .map(f -> (BaseFragmentHost) f)
                .collect(Collectors.toList());
    }
}
