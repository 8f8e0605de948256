/*
 * MainActivity's two pages: the pilgrim list (page 0) and the radar (page 1).
 */
package com.dalvetix.hajj.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dalvetix.hajj.R;
import com.dalvetix.hajj.fragment.ListFragment;
import com.dalvetix.hajj.fragment.RadarFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * TITLES and ICONS are read by the same position, and TITLES.length sets the page count. A new
     * page needs an entry in both arrays and a case in getItem.
     */
    private static final String[] TITLES = {"List", "Radar"};
    private static final int[] ICONS = {R.drawable.ic_tab_list, R.drawable.ic_tab_radar};

    private Fragment currentFragment;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives a RadarFragment. FragmentPagerAdapter calls getItem only
        // when the fragment for that position isn't already held by the manager.
        return position == 0 ? new ListFragment() : new RadarFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @DrawableRes
    public int getPageIcon(int position) {
        return ICONS[position];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    /**
     * The page now shown.
     */
    public Fragment getCurrentFragment() {
        // Null until the pager has first called setPrimaryItem.
        return currentFragment;
    }
}
