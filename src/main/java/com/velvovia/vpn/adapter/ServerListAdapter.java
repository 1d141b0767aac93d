/*
 * Shows the server list taken from GlobalState.servers, mixing divider rows (weight -1) that show
 * only a name with server rows (weight 1). refresh copies the global list and makes sure
 * selectedServerId names a listed server. For each server row, bindServerView fills in the region,
 * an asset flag, a latency status coloured by thresholds, a highlight for the selected address and
 * a favourite toggle. The adapter's servers list is shared by refresh, getView and
 * FavouriteClickListener, which flips a Host's tested flag, re-sorts the list through
 * ServerListManager and reports the change to two analytics services.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stats.agent.StatsReporter;
import com.velvovia.vpn.connect.ServerListManager;
import com.velvovia.vpn.ui.AppUtils;
import com.umeng.analytics.MobclickAgent;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Host;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServerListAdapter extends BaseAdapter {

    public static final String TAG = ServerListAdapter.class.getSimpleName();
    private List<Host> servers;
    private LayoutInflater inflater;
    private String selectedServerId;
    private Context context;
    private ServerListManager favouriteStore;

    public ServerListAdapter(Context context, String selectedServerId) {
        this.context = context;
        this.selectedServerId = selectedServerId;
        this.favouriteStore = ServerListManager.getInstance();
        inflater = LayoutInflater.from(context);
        // Starts empty so getCount returns 0 until refresh is called.
        servers = new ArrayList<Host>();
    }

    public void refresh() {
        if (servers == null) {
            servers = new ArrayList<Host>();
        }
        if (GlobalState.servers != null) {
            // The list is a copy, so later changes to GlobalState.servers are not seen until the
            // next refresh, but the Host objects are shared, so setting online or tested also
            // changes the entries GlobalState holds.
            servers = new ArrayList<Host>(GlobalState.servers);
            boolean hasSelectedItem = false;
            for (Host server : servers) {
                hasSelectedItem = server.address.equals(selectedServerId);
                if (hasSelectedItem) {
                    break;
                }
            }
            // selected server is gone: fall back to the first one with a positive latency
            if (!hasSelectedItem) {
                for (Host server : servers) {
                    // Latency 0 or below is skipped; for example, latencies -1, 0, 85 pick the
                    // third host, mark it online and select its address. If no latency is
                    // positive, selectedServerId stays unchanged and no row is highlighted.
                    if (server.latency > 0) {
                        server.online = true;
                        selectedServerId = server.address;
                        break;
                    }
                }
            }
        }
        // Runs even when GlobalState.servers is null, redrawing the list as it was.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int i) {
        return servers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The Host weight doubles as the view type, so divider and server rows are recycled
        // separately.
        return servers.get(position).weight;
    }

    @Override
    public int getViewTypeCount() {
        return Host.SIGNS.length;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Host server = servers.get(i);
        if (server == null) {
            return null;
        }

        switch (server.weight) {
            case -1:
                // A recycled divider view is reused as is; only its text is reset.
                if (view == null) {
                    view = inflater.inflate(R.layout.layout_common_divider, null);
                }
                TextView textView = (TextView) view.findViewById(R.id.common_divider_textview);
                textView.setText(server.name);
                break;
            case 1:
                view = bindServerView(server, view);
                break;
        }

        return view;
    }

    private View bindServerView(Host server, View view) {
        ServerViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ServerViewHolder();
            view = inflater.inflate(R.layout.activity_network_listitem, null);
            viewHolder.nameView = (TextView) view.findViewById(R.id.textViewServer);
            viewHolder.statusView = (TextView) view.findViewById(R.id.textViewStatus);
            viewHolder.flagView = (ImageView) view.findViewById(R.id.imageViewFlag);
            viewHolder.likeIconView = (ImageView) view.findViewById(R.id.like_imageview);
            viewHolder.likeButton = (RelativeLayout) view.findViewById(R.id.like_button);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ServerViewHolder) view.getTag();
        }
        // Hosts with selected set get a "(VIP)" suffix that highlightVip colours and enlarges.
        if (server.selected) {
            viewHolder.nameView.setText(highlightVip(server.region + "(VIP)"));
        } else {
            viewHolder.nameView.setText(server.region);
        }
        // A missing flag asset or a null country logs and leaves the row without a flag.
        try {
            BitmapDrawable flag = AppUtils.getAssetDrawable(context, String.format(Locale.US, "flags/%s.png", server.country.toLowerCase(Locale.US)));
            viewHolder.flagView.setImageDrawable(flag);
        } catch (Throwable e) {
            viewHolder.flagView.setImageDrawable(null);
            e.printStackTrace();
        }
        // Checks run in order: unreachable shows "??", negative latency shows not available, up to
        // 120 ms is good, up to 150 ms is normal, anything higher is bad. For example, 130 ms
        // shows "130 ms" in the normal colour.
        if (!server.reachable) {
            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.network_status_na));
            viewHolder.statusView.setText("??");
        } else if (server.latency < 0) {
            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.network_status_na));
            viewHolder.statusView.setText(R.string.network_status_not_available);
        } else if (server.latency <= 120) {
            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.network_status_good));
            viewHolder.statusView.setText(String.format(Locale.US, "%d ms", server.latency));
        } else if (server.latency <= 150) {
            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.network_status_normal));
            viewHolder.statusView.setText(String.format(Locale.US, "%d ms", server.latency));
        } else {
            viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.network_status_bad));
            viewHolder.statusView.setText(String.format(Locale.US, "%d ms", server.latency));
        }
        if (server.selected) {
            // For selected hosts, when there is no session or the session is not vip, the latency
            // text set above is replaced by network_status_tutbo in the good colour.
            if (GlobalState.session == null || !GlobalState.session.vip) {
                viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.network_status_good));
                viewHolder.statusView.setText(R.string.network_status_tutbo);
            }
        }
        // Both branches set a background so a recycled row never keeps the previous row's
        // highlight.
        if (server.address.equals(selectedServerId)) {
            view.setBackgroundResource(R.color.color_gray_light);
        } else {
            view.setBackgroundResource(R.drawable.selector_network_item_background);
        }
        if (server.tested) {
            viewHolder.likeIconView.setImageResource(R.drawable.icon_liked);
        } else {
            viewHolder.likeIconView.setImageResource(R.drawable.icon_like);
        }
        // A new listener on every bind makes a recycled row's button act on the Host it now shows.
        viewHolder.likeButton.setOnClickListener(new FavouriteClickListener(server));
        return view;
    }

    private class FavouriteClickListener implements View.OnClickListener {

        private Host server;

        public FavouriteClickListener(Host server) {
            this.server = server;
        }

        @Override
        public void onClick(View v) {
            // The tested flag serves as the favourite state shown by the like icon; this adapter's
            // list is passed to sortServers and then redrawn, and the event value sent is the
            // string "true" or "false".
            server.tested = !server.tested;
            favouriteStore.sortServers(servers);
            notifyDataSetChanged();
            MobclickAgent.onEvent(context, "stat_2_7_0_is_server_favourite", server.tested + "");
            StatsReporter.onEvent(context, "stat_2_7_0_is_server_favourite", server.tested + "");
        }
    }

    private SpannableString highlightVip(String s) {
        // The span runs from "(" up to and including ")": for "Paris(VIP)" start is 5 and end is
        // 10, which covers "(VIP)".
        int start = s.indexOf("(");
        int end = s.indexOf(")") + 1;
        SpannableString spannableString = new SpannableString(s);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_vip_yellow));
        // The second argument true makes 20 a size in dp rather than pixels.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private static class ServerViewHolder {
        public TextView nameView;
        public TextView statusView;
        public ImageView flagView;
        public ImageView likeIconView;
        public RelativeLayout likeButton;
    }
}
