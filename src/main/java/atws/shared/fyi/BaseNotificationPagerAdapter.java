package atws.shared.fyi;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import atws.app.R;

import java.util.ArrayList;
import java.util.List;

import resources.StringResources;

/**
 * The pages of the notification center, one for each notification mode that a subclass adds to
 * pageItems; the fragments come from the provider.
 */
public class BaseNotificationPagerAdapter extends FragmentStateAdapter {

    public final INotificationFragmentProvider notificationProvider;
    public final List<BaseNotificationPageItem> pageItems = new ArrayList<>();
    public final String fyiTitle = StringResources.getString(R.string.FYI);
    public final String bulletinsTitle = StringResources.getString(R.string.BULLETINS);

    public BaseNotificationPagerAdapter(INotificationFragmentProvider provider, Fragment fragment) {
        super(fragment);
        notificationProvider = provider;
    }

    /**
     * One page: its mode, tab title and fragment (by default the FYI list).
     */
    public abstract class BaseNotificationPageItem {
        public final NotificationMode mode;

        public BaseNotificationPageItem(NotificationMode mode) {
            this.mode = mode;
        }

        public abstract String getTabTitle();

        public Fragment createFragment() {
            return notificationProvider.createFragment().getFragment();
        }
    }

    @Override
    public Fragment createFragment(int position) {
        return pageItems.get(position).createFragment();
    }

    @Override
    public int getItemCount() {
        return pageItems.size();
    }

    /**
     * The position of the page of that mode, -1 when there is none.
     */
    public int getPageIndex(NotificationMode mode) {
        for (int i = 0; i < pageItems.size(); i++) {
            if (pageItems.get(i).mode == mode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The mode of the page at that position, null when there is no such page.
     */
    public NotificationMode getModeAt(int position) {
        return position >= 0 && position < pageItems.size() ? pageItems.get(position).mode : null;
    }

    public String getPageTitle(int position) {
        return pageItems.get(position).getTabTitle();
    }
}
