package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * The pages of the order screen's pager, one per provider: its fragment, provider id and title.
 */
public class ProviderPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public ProviderPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    /**
     * @param fragment Page
     * @param id Provider id
     * @param title Tab title (may be null)
     */
    public void addPage(Fragment fragment, String id, String title) {
        fragments.add(fragment);
        ids.add(id);
        titles.add(title);
        notifyItemInserted(fragments.size() - 1);
    }

    public String getPageId(int position) {
        return ids.get(position);
    }

    public String getPageTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
