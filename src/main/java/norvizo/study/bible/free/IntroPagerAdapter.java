/*
 * Gives the intro pager one PermissionFragment per list entry, passing the entry as the slide
 * index and the list size as the slide count. The state adapter drops off-screen fragments and
 * rebuilds them through getItem.
 */
package norvizo.study.bible.free;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class IntroPagerAdapter extends FragmentStatePagerAdapter {

    private List<Integer> sliderPositions;

    public IntroPagerAdapter(FragmentManager fragmentManager, int behavior, List<Integer> sliderPositions) {
        super(fragmentManager, behavior);

        this.sliderPositions = sliderPositions;
    }

    @Override
    public Fragment getItem(int i) {

        // Each entry must be a valid index into PermissionFragment's resource arrays, 0 to 5.
        return PermissionFragment.newInstance(sliderPositions.get(i), getCount());
    }

    @Override
    public int getCount() {
        return sliderPositions.size();
    }
}
