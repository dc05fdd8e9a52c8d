package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The two pages of a group's diary: the group's own diary, then the diary of its students. Each
 * page gets the group as its GROUPID argument.
 */
public class TabsPagerAdapter extends FragmentStateAdapter {
    private final int groupId;

    public TabsPagerAdapter(FragmentActivity activity, int groupId) {
        super(activity);
        this.groupId = groupId;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = position == 0 ? new DiaryFragment() : new DiaryStudentsFragment();
        Bundle args = new Bundle();
        args.putInt("GROUPID", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
