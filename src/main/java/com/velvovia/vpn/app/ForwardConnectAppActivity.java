/*
 * Lets the user pick apps for forwarded connections. onCreate stores "is_check_setting" as true in
 * the app preferences and builds a list with a header and ConnectAppAdapter. It then runs
 * LoadAppsTask on the thread pool executor. In the background, the task fills the shared
 * Constants.appList from installed apps only when it is null or empty. Back on the main thread, it
 * hands the list to the adapter and swaps the loading view for the list.
 */
package com.velvovia.vpn.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovia.vpn.adapter.ConnectAppAdapter;
import com.velvovia.vpn.apps.ApkInfo;
import com.velvovia.vpn.apps.Constants;

import free.vpn.unblock.proxy.vpnmaster.R;

/***
 * 选取转发连接的App的页面
 *
 */
public class ForwardConnectAppActivity extends HorizontalActivity {

    public static final String TAG = ForwardConnectAppActivity.class.getSimpleName();

    private LinearLayout loadingLayout;
    private ListView listView;
    private ConnectAppAdapter adapter;
    private LoadAppsTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //把当前设置页面的状态标志为true
        VpnApplication.getPrefs().edit().putBoolean("is_check_setting", true).commit();
        setContentView(R.layout.activity_customized_connect_app);
        initViews();

        //读取App信息的线程
        loadTask = new LoadAppsTask();
        // THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks instead of in the default
        // serial queue; the 0 argument reaches loadApps but is not read there.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.textview_common_title)).setText(R.string.settings_vpn_forward);
        findViewById(R.id.title_left_layout).setOnClickListener(clickListener);
        findViewById(R.id.title_right_layout).setVisibility(View.GONE);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        listView = (ListView) findViewById(R.id.customized_connect_app_listview);
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_customize_connect_headerview, listView, false);
        // The header is added before setAdapter, since older ListView implementations reject
        // headers added afterwards.
        listView.addHeaderView(headerView);
        adapter = new ConnectAppAdapter(this);
        listView.setAdapter(adapter);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.title_left_layout) {
                onBackPressed();
            }
        }
    };


    private class LoadAppsTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(String string) {
            showApps(string);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Constants.appList acts as a shared cache, so later visits reuse it without rescanning.
         * The result travels through that static field, and the return value is always null.
         */
        protected String loadApps(Integer... params) {
            if (Constants.appList == null || Constants.appList.size() == 0) {
                Constants.appList = ApkInfo.loadInstalledApps(ForwardConnectAppActivity.this);
            }
            return null;
        }

        /**
         * Runs on the main thread from onPostExecute, so touching the adapter and views here is
         * allowed.
         */
        protected void showApps(String string) {
            super.onPostExecute(string);
            adapter.setApps(Constants.appList);
            // The loading view is hidden and the list shown only after the adapter has received
            // the app list.
            loadingLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

    }
}
