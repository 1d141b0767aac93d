/*
 * Builds a checklist dialog of apps. The bundled default apps come first and are pre-checked, and
 * launchable installed apps are appended unchecked once a background query finishes. Tapping a row
 * flips that item's selected flag and its checkbox. The OK button saves every checked item as the
 * user's app list, notifies the listener and closes the dialog. The buttons are wired after the
 * dialog is shown, so taps go through one shared listener instead of the builder's auto-dismiss,
 * and that listener drops its references to context, callback and adapter once it dismisses.
 */
package com.velvovia.vpn.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovia.vpn.apps.AppInfo;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.ui.AppUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppSelectDialog {
    /**
     * Fired after the saved user app list has been written or cleared, before the dialog is
     * dismissed.
     */
    public interface OnAppsChangedListener {
        void onAppsChanged();
    }

    /**
     * Returns a dialog that is already showing, so the caller does not call show() again. The
     * listener may be null.
     */
    public static Dialog createDialog(final Context context, final OnAppsChangedListener appsChangedListener) {
        AppListAdapter adapter = new AppListAdapter(context);

        ListView view = new ListView(context);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new ItemToggleListener());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.main_app_add);
        builder.setView(view);

        builder.setNegativeButton(R.string.main_app_add_cancel, null);
        // The null listeners here only create the buttons; their real click handlers are attached
        // below.
        builder.setPositiveButton(R.string.main_app_add_ok, null);
        // getButton returns the buttons only after show(), so the listeners must be attached after
        // this call. Replacing the button's View click listener also stops the dialog from closing
        // by itself on a tap.
        AlertDialog dialog = builder.show();
        DialogActionListener clickListener = new DialogActionListener(dialog, context, appsChangedListener, adapter);
        // The button constant is stored as the view tag so the shared onClick can tell which
        // button was pressed.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag(AlertDialog.BUTTON_NEGATIVE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(clickListener);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(AlertDialog.BUTTON_POSITIVE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clickListener);
        // A back press or outside touch goes through onCancel, which dismisses and releases
        // references the same way Cancel does.
        dialog.setOnCancelListener(clickListener);

        return dialog;
    }

    /**
     * Handles the button taps and cancellation for one dialog. After dismissDialog all its fields
     * are null, so an instance serves a single dialog only.
     */
    private static class DialogActionListener implements DialogInterface.OnCancelListener, View.OnClickListener {
        private Context context;
        private DialogInterface dialog;
        private OnAppsChangedListener callback;
        private AppListAdapter adapter;

        public DialogActionListener(DialogInterface dialog, Context context, OnAppsChangedListener callback, AppListAdapter adapter) {
            this.dialog = dialog;
            this.context = context;
            this.callback = callback;
            this.adapter = adapter;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dismissDialog();
        }

        @Override
        public void onClick(View v) {
            // Every view given this listener must carry an Integer tag; createDialog sets one on
            // each button.
            int which = (Integer) v.getTag();
            if (AlertDialog.BUTTON_NEGATIVE == which) {
                dismissDialog();
            }
            if (AlertDialog.BUTTON_POSITIVE == which) {
                addSelectedApps();
            }
            if (AlertDialog.BUTTON_NEUTRAL == which) {
                confirmReset();
            }

        }

        /**
         * Asks for confirmation in a second dialog, and only that dialog's positive button leads
         * to resetApps.
         */
        private void confirmReset() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.main_app_reset_confirm);
            builder.setNegativeButton(R.string.main_app_reset_cancel, null);
            builder.setPositiveButton(R.string.main_app_add_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) resetApps();
                }
            });

            builder.show();
        }

        /**
         * Clears the saved user apps before notifying, so the listener already sees the empty
         * list.
         */
        private void resetApps() {
            AppInfo.clearUserApps(context);

            if (callback != null) callback.onAppsChanged();

            dismissDialog();
        }

        /**
         * Saves the checked items, which include still-checked default apps and any installed apps
         * the user ticked. Saving comes before the callback so the listener reads the new list.
         */
        private void addSelectedApps() {
            AppInfo.saveUserApps(context, adapter.getSelectedItems());

            if (callback != null) callback.onAppsChanged();

            dismissDialog();
        }

        /**
         * Dismisses at most once, because dialog is nulled after the first call and later calls
         * skip dismiss. The other fields are nulled so the listener stops holding the Context once
         * the dialog is gone.
         */
        private void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            context = null;
            callback = null;
            adapter = null;
        }
    }

    /**
     * Updates the model and the tapped row's checkbox directly, without notifyDataSetChanged.
     * getView rebinds the checkbox from the same flag when the row is recycled.
     */
    private static class ItemToggleListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            AppItem item = (AppItem) parent.getAdapter().getItem(position);
            item.selected = !item.selected;
            ((CheckBox) v.findViewById(R.id.checkBoxAdded)).setChecked(item.selected);
        }
    }

    /**
     * Holds a row's child views on the row through setTag, so getView looks them up only when a
     * row is first inflated.
     */
    private static class ViewHolder {
        public CheckBox checkBox;
        public TextView installedLabel;
        public ImageView icon;
        public TextView name;
    }

    /**
     * items holds the defaults followed by the installed apps, and it changes only on the main
     * thread: in the constructor and from onPostExecute. iconCache maps a package name to an icon
     * that has already been loaded.
     */
    private static class AppListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        private List<AppItem> items;
        private Map<String, Drawable> iconCache;

        public AppListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<AppItem>();
            iconCache = new HashMap<String, Drawable>();

            // Add the default apps, initially selected
            for (AppInfo info : Constants.DEFAULT_APPS) {
                items.add(new AppItem(info).withSelected(true));
            }
            // Add the launchable apps installed in the system
            new InstalledAppsLoader(context, this).execute();
        }

        /**
         * Appends after the defaults and redraws the list. It is called from onPostExecute on the
         * main thread.
         */
        public void addItems(List<AppItem> appItems) {
            items.addAll(appItems);
            this.notifyDataSetChanged();
        }

        /**
         * Returns the AppItem objects themselves, typed as AppInfo and in list order. The list is
         * empty when nothing is checked.
         */
        public List<AppInfo> getSelectedItems() {
            List<AppInfo> selected = new ArrayList<AppInfo>();
            for (AppItem item : items) {
                if (item.selected) selected.add(item);
            }
            return selected;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click listener looks items up by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;

            // Layout
            if (root == null) {
                root = inflater.inflate(R.layout.activity_main_add_listitem, null);

                ViewHolder holder = new ViewHolder();
                holder.checkBox = (CheckBox) root.findViewById(R.id.checkBoxAdded);
                holder.icon = (ImageView) root.findViewById(R.id.imageViewAppIcon);
                holder.installedLabel = (TextView) root.findViewById(R.id.textViewInstalled);
                holder.name = (TextView) root.findViewById(R.id.textViewAppName);
                root.setTag(holder);
            }

            // Model
            AppItem item = items.get(position);

            Drawable icon = iconCache.get(item.packageName);
            if (icon == null) {
                try {
                    icon = context.getPackageManager().getApplicationIcon(item.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // Reached only when the package is not installed on the device.
                    if (item.iconUrl.startsWith("assets://")) {
                        try {
                            icon = AppUtils.getAssetDrawable(context, item.iconUrl.substring("assets://".length()));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

            // Only non-null icons are cached, so a row with no icon repeats the whole lookup each
            // time it is bound.
            if (icon != null && !iconCache.containsKey(item.packageName)) {
                iconCache.put(item.packageName, icon);
            }

            ViewHolder holder = (ViewHolder) root.getTag();
            // A null icon clears whatever image a recycled row showed before.
            holder.icon.setImageDrawable(icon);
            holder.name.setText(item.appName);
            holder.checkBox.setChecked(item.selected);
            // The label shows only when pinned is false. Installed-app items are built with pinned
            // true, so the label is hidden for them.
            holder.installedLabel.setVisibility(item.pinned ? View.GONE : View.VISIBLE);

            return root;
        }
    }

    /**
     * Adds a selected flag to AppInfo for the checklist.
     */
    private static class AppItem extends AppInfo {
        public boolean selected = false;

        /**
         * Leaves the inherited AppInfo fields unset; InstalledAppsLoader assigns them right after
         * construction.
         */
        public AppItem(boolean selected) {
            this.selected = selected;
        }

        /**
         * Copies the six AppInfo fields by assignment. selected stays false until withSelected is
         * called.
         */
        public AppItem(AppInfo source) {
            iconUrl = source.iconUrl;
            appName = source.appName;
            downloadUrl = source.downloadUrl;
            pinned = source.pinned;
            packageName = source.packageName;
            sortRank = source.sortRank;
        }

        /**
         * Returns this so construction and selection chain in one expression.
         */
        public AppItem withSelected(boolean selected) {
            this.selected = selected;
            return this;
        }
    }

    /**
     * Queries launchable apps off the main thread and hands the sorted result to the adapter on
     * the main thread. loadedPackageNames starts with the default apps' packages so installed
     * copies of them are not listed twice.
     */
    private static class InstalledAppsLoader extends AsyncTask<Void, Void, List<AppItem>> {
        private Context context;
        private AppListAdapter adapter;
        private Set<String> loadedPackageNames;

        public InstalledAppsLoader(Context context, AppListAdapter adapter) {
            this.context = context;
            this.adapter = adapter;

            loadedPackageNames = new HashSet<String>();
            for (AppInfo info : Constants.DEFAULT_APPS) {
                loadedPackageNames.add(info.packageName);
            }
        }

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            return queryLaunchableApps();
        }

        @Override
        protected void onPostExecute(List<AppItem> appList) {
            // A null or empty result leaves the adapter untouched.
            if (appList != null && appList.size() > 0) adapter.addItems(appList);
        }

        private List<AppItem> queryLaunchableApps() {
            List<AppItem> appList = new ArrayList<AppItem>();

            // Defer to PackageManager to retrieve the launchable applications
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // An app with several launcher activities appears several times here; isExcluded keeps
            // only its first entry.
            List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo ri : availableActivities) {
                ApplicationInfo ai = ri.activityInfo.applicationInfo;
                // isExcluded runs only for enabled apps, so a disabled app's package is never
                // recorded in loadedPackageNames.
                if (ai.enabled && !isExcluded(ai)) {
                    AppItem item = new AppItem(false);
                    item.iconUrl = "";
                    item.downloadUrl = "";
                    item.appName = ai.loadLabel(packageManager).toString();
                    item.packageName = ai.packageName;
                    // pinned true keeps the row's installed label hidden.
                    item.pinned = true;

                    appList.add(item);
                }
            }

            // Sort the apps
            Collections.sort(appList, new AppInfo.AppComparator());

            return appList;
        }

        /**
         * This check has a side effect: a package that passes is added to loadedPackageNames, so a
         * second call with the same package returns true. For example, an app with two launcher
         * activities is kept on the first call and excluded on the second. This app's own package
         * is always excluded.
         */
        private boolean isExcluded(ApplicationInfo ai) {
            // Exclude this app itself and apps that are already listed
            if (!context.getPackageName().equals(ai.packageName) && !loadedPackageNames.contains(ai.packageName)) {
                loadedPackageNames.add(ai.packageName);
                return false;
            }

            return true;
        }
    }
}
