/*
 * Lists a fixed set of four websites, built once in a static initializer from parallel name, icon
 * and URL arrays, and shared by every adapter instance and by getWebsites. Each row shows the site
 * icon and name plus a status indicator chosen from the item's checkState. markAllPending sets
 * every entry to the in-progress state and redraws. Because the list is static, a state change
 * made through one adapter or through getWebsites appears in every adapter on its next redraw.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovia.vpn.apps.ListItem;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

public class WebsiteAdapter extends BaseAdapter {

    public static final String TAG = WebsiteAdapter.class.getSimpleName();
    /**
     * The three arrays are read with the same index and the loop is bounded by
     * websiteNames.length, so the icon and URL arrays must be at least as long.
     */
    private static String[] websiteNames = {"Browser privacy", "Youtube", "Facebook", "Twitter"};
    private static String[] websiteUrls = {"", "http://www.youtube.com", "http://www.facebook.com", "http://www.twitter.com"};
    private static int[] websiteIcons = {R.drawable.icon_website_browser, R.drawable.icon_website_youtube, R.drawable.icon_website_facebook, R.drawable.icon_website_twitter};
    public static ArrayList<ListItem> websites;

    static {
        // Static initialization runs once per class load, so the list is built a single time and
        // is then shared.
        if (websites == null) {
            websites = new ArrayList<ListItem>();
            for (int i = 0; i < websiteNames.length; i++) {
                ListItem item = new ListItem();
                item.name = websiteNames[i];
                // iconRes holds the drawable id for the icon, and url holds the site URL; the
                // first entry has an empty URL.
                item.iconRes = websiteIcons[i];
                item.url = websiteUrls[i];
                websites.add(item);
            }
        }
    }

    public static List<ListItem> getWebsites() {
        // Returns the live static list, not a copy, so a caller's changes reach every adapter.
        return websites;
    }

    private Context context;
    private LayoutInflater inflater;

    public WebsiteAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return websites.size();
    }

    @Override
    public Object getItem(int position) {
        return websites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other adapters, the id here is the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = websites.get(position);
        if (item == null) {
            return null;
        }

        WebsiteViewHolder viewHolder;
        // The holder is created only for a newly inflated row; recycled rows reuse the one stored
        // in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_website_item_view, null);
            viewHolder = new WebsiteViewHolder();
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.website_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.website_name);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
            viewHolder.statusIconView = (ImageView) convertView.findViewById(R.id.iv_status_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WebsiteViewHolder) convertView.getTag();
        }
        viewHolder.iconView.setImageResource(item.iconRes);
        viewHolder.nameView.setText(item.name);
        // checkState: -1 hides both indicators, 1 shows progress, 2 success, 0 failure, 3
        // connected. Other values leave a recycled row's indicators as they were.
        if (item.checkState == -1) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.statusIconView.setVisibility(View.GONE);
        } else if (item.checkState == 1) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.statusIconView.setVisibility(View.GONE);
        } else if (item.checkState == 2) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.statusIconView.setImageResource(R.drawable.icon_ping_success);
            viewHolder.statusIconView.setVisibility(View.VISIBLE);
        } else if (item.checkState == 0) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.statusIconView.setImageResource(R.drawable.icon_ping_failed);
            viewHolder.statusIconView.setVisibility(View.VISIBLE);
        } else if(item.checkState == 3) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.statusIconView.setImageResource(R.drawable.icon_connected);
            viewHolder.statusIconView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void markAllPending() {
        // An empty list returns early without a redraw.
        if (websites == null || websites.size() <= 0) {
            return;
        }

        for (int i = 0; i < websites.size(); i++) {
            ListItem item = websites.get(i);
            // State 1 makes getView show the progress bar and hide the status icon.
            item.checkState = 1;
        }
        notifyDataSetChanged();
    }

    private static class WebsiteViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public ProgressBar progressBar;
        public ImageView statusIconView;
    }
}
