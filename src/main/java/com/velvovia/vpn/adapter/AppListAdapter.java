/*
 * Shows apps as rows of icon and name, and hands touches on each row to a ServerSelectListener
 * through TouchScaleListener. Each row takes its icon from the installed package first, then from
 * a cached copy of iconUrl, and otherwise asks the shared ImageLoader to fetch it. The uninstall
 * badge can appear only when the package is not installed. Rows are recycled through ItemHolder,
 * whose iconUrl lets IconLoadListener drop a bitmap that arrives after the row was rebound to
 * another app.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.apps.AppInfo;
import com.velvovia.vpn.listener.ServerSelectListener;
import com.velvovia.vpn.listener.TouchScaleListener;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.view.SquareImageView;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference, not copied, so the caller's later edits to the list are what getCount and
     * getView see.
     */
    private List<AppInfo> apps;
    private ServerSelectListener listener;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public AppListAdapter(Context context, List<AppInfo> apps, ServerSelectListener listener) {
        this.context = context;
        this.listener = listener;
        this.apps = apps;

        inflater = LayoutInflater.from(this.context);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A null entry still returns a row, but that row keeps whatever the view it was recycled
        // from last showed.
        final AppInfo appInfo = apps.get(i);

        ItemHolder holder;
        if (view == null) {
            holder = new ItemHolder();

            view = inflater.inflate(R.layout.layout_my_app_item, null);
            holder.container = (RelativeLayout) view.findViewById(R.id.app_icon_layout);
            holder.iconView = (SquareImageView) view.findViewById(R.id.app_icon_imageview);
            holder.uninstallIcon = (SquareImageView) view.findViewById(R.id.icon_uninstall);
            holder.nameView = (TextView) view.findViewById(R.id.app_name);


            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }

        if (appInfo != null) {
            Drawable icon = null;
            try {
                // getApplicationIcon throws when the package is not installed. Success means the
                // app is present, so its uninstall badge is hidden and the catch branch is
                // skipped.
                icon = context.getPackageManager().getApplicationIcon(appInfo.packageName);
                holder.uninstallIcon.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                icon = AppUtils.loadCachedIcon(context, appInfo.iconUrl);
                // When the app is not installed, the badge is shown only if appInfo.isRemovable()
                // returns true. Both branches set visibility explicitly, so a recycled row never
                // keeps the previous app's badge state.
                if (!appInfo.isRemovable()) {
                    holder.uninstallIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.uninstallIcon.setVisibility(View.VISIBLE);
                }
            }

            // A load still running for the row's previous app is ignored once iconUrl changes.
            holder.iconUrl = appInfo.iconUrl;
            if (icon != null) {
                holder.iconView.setImageDrawable(icon);
            } else {
                // With no installed or cached icon, the row is blank until the image is fetched
                // asynchronously and IconLoadListener sets it when loading completes.
                holder.iconView.setImageDrawable(null);
                imageLoader.loadImage(appInfo.iconUrl, new IconLoadListener(holder));
            }

            holder.nameView.setText(appInfo.appName);
            // A new listener is attached on every bind, so a recycled container reports the app
            // now shown rather than the one it was first inflated for.
            holder.container.setOnTouchListener(new TouchScaleListener(appInfo, listener));
        }
        return view;
    }

    /**
     * Built once per inflated row and stored in the view's tag, so findViewById runs only on first
     * inflation.
     */
    private static class ItemHolder {
        RelativeLayout container;
        SquareImageView iconView;
        SquareImageView uninstallIcon;
        TextView nameView;
        String iconUrl;
    }

    /**
     * Only completion is handled, and only while the row still shows the app of this load; start,
     * failure and cancel leave the current image unchanged.
     */
    private class IconLoadListener implements ImageLoadingListener {
        private ItemHolder holder;

        public IconLoadListener(ItemHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // TextUtils.equals also treats two null URLs as equal, so a load for a null iconUrl
            // still applies when the row's iconUrl is null.
            if (TextUtils.equals(imageUri, holder.iconUrl)) holder.iconView.setImageBitmap(bitmap);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    }
}
