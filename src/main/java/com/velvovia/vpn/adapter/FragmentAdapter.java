/*
 * Pages a fixed list of BaseFragment instances in a ViewPager, with position i showing
 * fragments.get(i). The destroyItem and instantiateItem overrides only delegate, so the base
 * FragmentPagerAdapter's handling of each fragment applies unchanged.
 */
package com.velvovia.vpn.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.velvovia.vpn.fragment.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentPagerAdapter {
    /**
     * Held by reference; the page count follows the list's size, and the list must not be empty at
     * positions the pager asks for.
     */
    private ArrayList<BaseFragment> fragments;

    public FragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object fragmentObject) {
        super.destroyItem(container, position, fragmentObject);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
