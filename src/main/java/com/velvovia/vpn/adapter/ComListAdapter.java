/*
 * Backs a single ListView whose rows are AppSection objects, choosing a layout by each section's
 * type and, for the app and website rows, nesting a grid or list adapter inside the row. The add
 * and remove methods change the section list and call notifyDataSetChanged, which refreshes this
 * list and then the nested adapters this instance still holds. getView relies on convertView
 * recycling: anything set up only at inflation, such as the search click listener or the website
 * adapter, stays with the reused view.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovia.vpn.apps.AppSection;
import com.velvovia.vpn.listener.ServerSelectListener;
import com.velvovia.vpn.view.InnerGridView;
import com.velvovia.vpn.view.InnerListView;
import com.velvovia.vpn.view.SearchTextView;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

public class ComListAdapter extends BaseAdapter {
    private Context context;

    private List<AppSection> items;

    private LayoutInflater inflater;

    private ServerSelectListener listener;

    private AppListAdapter myAppAdapter;
    private AppListAdapter popAppAdapter;
    private WebsiteAdapter websitesAdapter;

    public ComListAdapter(Context context, ServerSelectListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        inflater = LayoutInflater.from(this.context);
    }

    public void addSections(List<AppSection> items) {
        // Null or empty input is ignored without a refresh; duplicate sections are appended as
        // given.
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void addSection(AppSection item) {
        if (item != null) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public void removeSection(AppSection item) {
        if (item != null) {
            // AppSection does not override equals, so only that same instance is removed, and only
            // its first occurrence.
            items.remove(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift whenever sections are added or removed.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires each type from getItemViewType to lie below this count; SPAN_SIZES has
        // five entries, matching types 0 to 4.
        return AppSection.SPAN_SIZES.length;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final AppSection item = items.get(position);
        if (null == item) {
            return null;
        }

        View view = null;

        switch (item.type) {
            case 0: // search box
                // The search button listener is attached only when the row is first inflated; a
                // recycled row keeps the one it already has.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_search, null);
                    final SearchTextView searchView = (SearchTextView) convertView.findViewById(R.id.editTextSearch);
                    convertView.findViewById(R.id.imageViewSearch).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchView.performSearch();
                        }
                    });
                }
                view = convertView;
                break;
            case 1: // my apps
                GridHolder gridHolder;
                if (convertView == null) {
                    gridHolder = new GridHolder();
                    convertView = inflater.inflate(R.layout.layout_my_app, null);
                    gridHolder.grid = (InnerGridView) convertView.findViewById(R.id.my_app_grid);
                    convertView.setTag(gridHolder);
                } else {
                    gridHolder = (GridHolder) convertView.getTag();
                }
                // A fresh grid adapter is made on every bind, and the field keeps only the latest
                // one for notifyDataSetChanged.
                myAppAdapter = new AppListAdapter(context, item.apps, listener);
                gridHolder.grid.setAdapter(myAppAdapter);

                view = convertView;
                break;
            case 3: // popular apps
                PopHolder popHolder;
                if (convertView == null) {
                    popHolder = new PopHolder();
                    convertView = inflater.inflate(R.layout.layout_pop_app_row, null);
                    popHolder.categoryName = (TextView) convertView.findViewById(R.id.text_category_name);
                    popHolder.grid = (InnerGridView) convertView.findViewById(R.id.pop_app_grid);
                    convertView.setTag(popHolder);
                } else {
                    popHolder = (PopHolder) convertView.getTag();
                }
                popHolder.categoryName.setText(item.title);

                // Each popular row rebinds with its own adapter; with several popular rows,
                // popAppAdapter ends up pointing at whichever was bound last.
                popAppAdapter = new AppListAdapter(context, item.apps, listener);
                popHolder.grid.setAdapter(popAppAdapter);

                view = convertView;
                break;
            case 2: // divider
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_app_row_divider, null);
                }
                view = convertView;
                break;
            case 4: // websites
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_websites_app_row, null);
                    InnerListView websiteListView = (InnerListView) convertView.findViewById(R.id.websites_inner_listview);
                    // The website adapter and the section's view are set only at inflation, so a
                    // recycled websites row keeps its adapter and setView is not called again.
                    websitesAdapter = new WebsiteAdapter(context);
                    websiteListView.setAdapter(websitesAdapter);
                    item.setView(websiteListView);
                }
                view = convertView;
                break;
            default:
                view = convertView;
                break;
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The outer list is refreshed first, then each nested adapter that has been created; any
        // that are still null are skipped.
        super.notifyDataSetChanged();
        if (myAppAdapter != null) {
            myAppAdapter.notifyDataSetChanged();
        }
        if (popAppAdapter != null) {
            popAppAdapter.notifyDataSetChanged();
        }
        if (websitesAdapter != null) {
            websitesAdapter.notifyDataSetChanged();
        }
    }

    public void refreshWebsites() {
        if (websitesAdapter != null) {
            // Does nothing until the websites row has been inflated at least once.
            websitesAdapter.markAllPending();
        }
    }

    private static class GridHolder {
        InnerGridView grid;
    }

    /**
     * PopHolder extends GridHolder to reuse the grid field and add the category title.
     */
    private static class PopHolder extends GridHolder {
        TextView categoryName;
    }

    public AppSection getSection(int viewType) {
        AppSection section = null;
        // Returns the first section of the given type, or null; e.g. sections typed 0, 1, 2 give
        // the my-apps section for 1 and null for 4.
        for (AppSection item : items) {
            if (viewType == item.type) {
                section = item;
                break;
            }
        }
        return section;
    }
}
