/*
 * Shows fixed privilege images as ViewPager pages. One page view per drawable is inflated in the
 * constructor from the application instance, and the pager adds and removes those same objects as
 * it moves. Each view therefore serves as its own page key, which isViewFromObject checks by
 * identity.
 */
package com.velvovia.vpn.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.velvovia.vpn.app.VpnApplication;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

public class VipPagerAdapter extends PagerAdapter {

    private List<View> pageViews;
    /**
     * The array's order is the page order, and its length sets the page count; three entries give
     * pages 0 to 2.
     */
    private int[] imageResIds = {R.drawable.pic_vip_privilege_01,
            R.drawable.pic_vip_privilege_02,
            R.drawable.pic_vip_privilege_03};

    public VipPagerAdapter() {
        pageViews = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(VpnApplication.getInstance());
        for (int i = 0; i < imageResIds.length; i++) {
            View pageView = inflater.inflate(R.layout.layout_vip_privilege_view, null);
            ImageView privilegeView = (ImageView) pageView.findViewById(R.id.iv_privilege);
            privilegeView.setImageResource(imageResIds[i]);
            pageViews.add(pageView);
        }
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pageViews.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pageViews.get(position), 0);
        // Returning the view itself makes it the key object that isViewFromObject compares by
        // identity.
        return pageViews.get(position);

    }

}
