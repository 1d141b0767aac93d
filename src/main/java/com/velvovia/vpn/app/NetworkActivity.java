/*
 * Lists VPN servers in a pull-to-refresh list inside the swipe-to-close frame and returns the
 * chosen server's address to the caller as the host extra with RESULT_OK. Server data lives in
 * GlobalState.servers. onStart and pull-to-refresh either wait for a running ServerListThread
 * through ServerRefreshTask or ask ServerListManager to fetch. Its callbacks pass the hosts back
 * to the manager with dataLoadListener, whose onClose ends the refresh state and redraws the list.
 */
package com.velvovia.vpn.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.model.Host;
import co.mellevel.lib.device.GlobalState;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovia.vpn.adapter.ServerListAdapter;
import com.velvovia.vpn.background.ServerListThread;
import com.velvovia.vpn.callback.ActionCallback;
import com.velvovia.vpn.callback.ServerListCallback;
import com.velvovia.vpn.connect.ServerListManager;
import com.velvovia.vpn.ui.Logger;
import com.velvovia.vpn.ui.ToastUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.List;

/**
 * Network Activity
 */
public class NetworkActivity extends HorizontalActivity {
    public static final String TAG = NetworkActivity.class.getSimpleName();

    private PullToRefreshListView listView;
    private ServerListAdapter serverAdapter;

    private ServerListManager serverManager;
    /**
     * Starts as the stored checked_server value and becomes the tapped server's address once a tap
     * is accepted.
     */
    private String selectedHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network);

        serverManager = ServerListManager.getInstance();

        initViews();
        initAdapter();
    }

    private void initViews() {
        TextView headerTv = (TextView) findViewById(R.id.textview_common_title);
        headerTv.setText(R.string.network_title);

        ImageView rightIv = (ImageView) findViewById(R.id.title_right_imageview);
        rightIv.setImageResource(R.drawable.bg_vip_button);

        findViewById(R.id.title_left_layout).setOnClickListener(headerClickListener);
        findViewById(R.id.title_right_layout).setOnClickListener(headerClickListener);

        listView = (PullToRefreshListView) findViewById(R.id.listViewServers);
    }

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.title_left_layout) {
                onBackPressed();
            } else if (view.getId() == R.id.title_right_layout){
                startActivity(VipActivity.getLaunchIntent());
            }
        }
    };

    private void initAdapter() {
        // An empty string when nothing was stored; the adapter receives it as the initial
        // selection.
        selectedHost = VpnApplication.getPrefs().getString("checked_server", "");
        serverAdapter = new ServerListAdapter(this, selectedHost);
        listView.setAdapter(serverAdapter);

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnRefreshListener(refreshListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Positions are one ahead of adapter indices: position 0 is skipped and position i
            // reads item i - 1, so with 5 servers positions 1 to 5 pass and read indices 0 to 4.
            if (i > 0 && serverAdapter.getCount() >= i) {
                Host server = (Host) serverAdapter.getItem(i - 1);
                Logger.debug(TAG, "target host is " + server.address);
                // A non-VIP session cannot pick a server whose selected flag is set and gets a
                // toast instead; with no session this check is skipped.
                if (GlobalState.session != null && !GlobalState.session.vip &&
                        server.selected) {
                    ToastUtils.show(NetworkActivity.this, R.string.buy_vip_msg);
                } else {
                    // Only servers with non-negative latency and a weight other than -1 can be
                    // chosen; taps on other servers do nothing.
                    if (server != null && server.latency >= 0 && server.weight != -1) {
                        selectedHost = server.address;
                        serverAdapter.notifyDataSetChanged();

                        if (!TextUtils.isEmpty(selectedHost)) {
                            // The result is set before onBackPressed, which slides the screen out
                            // and then finishes, so the caller receives the host.
                            setResult(Activity.RESULT_OK, new Intent().putExtra("host", selectedHost));
                            onBackPressed();
                        }
                    }
                }
            }
        }
    };

    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
            loadServers(true);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start; without a refresh request it fetches only when no servers are
        // loaded.
        loadServers(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        serverAdapter.refresh();
    }

    private void loadServers(boolean isRefresh) {
        listView.setVisibility(View.VISIBLE);

        if (ServerListThread.isRunning()) {
            // A load already in progress is awaited instead of started again, and a
            // pull-to-refresh still ends through ServerRefreshTask.
            new ServerRefreshTask().execute();
        } else {
            if (isRefresh || GlobalState.servers == null || GlobalState.servers.size() == 0) {
                serverManager.fetchServers(serverCallback, true);
            }
        }
    }

    private ServerListCallback serverCallback = new ServerListCallback() {
        @Override
        public void onLoaded(List<Host> hosts) {
            // Initial and updated host lists both go to the same refresh with the same listener.
            serverManager.refreshServers(hosts, dataLoadListener);
        }

        @Override
        public void onUpdated(List<Host> hosts) {
            serverManager.refreshServers(hosts, dataLoadListener);
        }

        @Override
        public void onStart() {

        }
    };

    private ActionCallback dataLoadListener = new ActionCallback() {
        @Override
        public void onOpen() {

        }

        @Override
        public void onClose() {
            listView.onRefreshComplete();

            serverAdapter.refresh();
            serverAdapter.notifyDataSetChanged();

            // A toast reports a network error when countActiveServers returns false for the loaded
            // servers.
            if (!serverManager.countActiveServers(GlobalState.servers))
                ToastUtils.show(NetworkActivity.this, R.string.network_error_message);
        }
    };

    /**
     * Waits for a running server list load to finish, then refreshes the list.
     */
    private class ServerRefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Polls every 100 ms on a background thread until the running load ends; an
                // interrupt ends the wait early and the list is refreshed anyway.
                while (ServerListThread.isRunning()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The refresh state always ends, but the adapter is refreshed only when a server list
            // exists.
            listView.onRefreshComplete();
            if (GlobalState.servers != null) {
                serverAdapter.refresh();
                serverAdapter.notifyDataSetChanged();
            }
        }
    }
}
