/*
 * Displays a list of QuestItem rows in two kinds: type 0 rows are inflated here, cached in a
 * QuestViewHolder and filled by bindView, while type 1 items build their own view through
 * createView. setItems swaps in the caller's list and addItem inserts into it, and both redraw the
 * list afterward. For type 0 rows the icon and the right-hand image depend on the item key: an
 * empty key with a URL loads a remote icon, and the keys "rate", "share" and "googleLike" use
 * bundled drawables loaded through ImageLoader.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.velvovia.vpn.apps.QuestItem;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

public class QuestAdapter extends BaseAdapter {
    private Context context;
    private List<QuestItem> items = new ArrayList<>();

    public QuestAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<QuestItem> items) {
        // The caller's list is kept by reference, so a later addItem inserts into that same list
        // object; passing null makes getCount return 0 and turns addItem into a no-op.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(QuestItem item, int index) {
        if (items != null) {
            // index must lie in 0..size, otherwise List.add throws IndexOutOfBoundsException and
            // no redraw happens.
            items.add(index, item);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires getItemViewType to return a value from 0 to this count minus one; here
        // that value is the item's type field.
        return QuestItem.TYPES.length;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestItem item = items.get(position);
        switch (item.type) {
            case 0:
                QuestViewHolder viewHolder = null;
                if (convertView == null) {
                    viewHolder = new QuestViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_quest_listitem, null);
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                    viewHolder.downloadView = (ImageView) convertView.findViewById(R.id.imageViewDownload);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
                    viewHolder.descView = (TextView) convertView.findViewById(R.id.textViewDesc);
                    viewHolder.trafficView = (TextView) convertView.findViewById(R.id.textViewTraffic);
                    convertView.setTag(viewHolder);
                } else {
                    // ListView only passes back a recycled view of the same view type, so a type 0
                    // convertView already carries its QuestViewHolder in the tag.
                    viewHolder = (QuestViewHolder) convertView.getTag();
                }
                bindView(viewHolder, item);
                break;
            case 1:
                // this item type supplies its own view
                convertView = item.createView();
                break;
        }
        return convertView;
    }

    private void bindView(QuestViewHolder holder, QuestItem item) {
        switch (item.type) {
            case 1:
                break;
            case 0:
                // With an empty key and a non-empty URL, the icon is cleared to transparent before
                // loading so a recycled row does not show the previous row's icon while the new
                // one downloads; with both empty, the recycled icons are left as they were.
                if (TextUtils.isEmpty(item.key)) {
                    if (!TextUtils.isEmpty(item.url)) {
                        holder.iconView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ImageLoader.getInstance().displayImage(item.url, holder.iconView);
                        holder.downloadView.setImageResource(R.drawable.ic_quest_download);
                    }
                } else if ("rate".equals(item.key) || "share".equals(item.key)) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_launcher, holder.iconView);
                    holder.downloadView.setImageResource(R.drawable.ic_quest_share);
                } else if ("googleLike".equals(item.key)) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.icon_google_plus_one, holder.iconView);
                    holder.downloadView.setImageResource(R.drawable.ic_quest_share);
                }
                holder.nameView.setText(item.title);
                holder.descView.setText(item.brief);
                // item.amount fills the format argument of quest_add_traffic.
                holder.trafficView.setText(context.getString(R.string.quest_add_traffic, item.amount));
                break;
        }
    }

    private static class QuestViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView descView;
        public ImageView downloadView;
        public TextView trafficView;
    }
}
