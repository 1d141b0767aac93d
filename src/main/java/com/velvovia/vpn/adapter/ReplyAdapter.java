/*
 * Shows a feedback conversation as chat bubbles, using the left layout for replies whose type is
 * "dev_reply" and the right layout for all others. Replies are appended through addReplies or
 * addReply, and each call redraws the list. Reporting two view types lets the ListView recycle
 * left and right rows separately, so a recycled view always matches its row's layout before
 * bindReply fills in the time and text.
 */
package com.velvovia.vpn.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovia.vpn.ui.AppUtils;
import com.umeng.fb.model.Reply;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

public class ReplyAdapter extends BaseAdapter {
    private Activity activity;
    private List<Reply> replies;
    private LayoutInflater inflater;

    /**
     * Its length tells the ListView there are two row layouts; the values 0 and 1 match what
     * getItemViewType returns.
     */
    private static final int[] VIEW_TYPES = {0, 1};

    public ReplyAdapter(Activity activity) {
        this.replies = new ArrayList<Reply>();
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    public void addReplies(List<Reply> replies) {
        this.replies.addAll(replies);
        notifyDataSetChanged();
    }

    public void addReply(Reply reply) {
        this.replies.add(reply);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // replies is set in the constructor and never reassigned, so the list branch applies:
        // "dev_reply" maps to 0 (left) and any other type, including null, to 1 (right).
        return replies != null ? ("dev_reply".equals(replies.get(position).type) ? 0 : 1) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES.length;
    }

    @Override
    public int getCount() {
        return replies != null ? replies.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return replies != null ? replies.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Reply reply = replies.get(i);
        // A null reply returns no view at all and skips binding.
        if (null == reply) {
            return null;
        }

        int type = getItemViewType(i);
        ReplyHolder holder;

        // A convertView handed back here has the same view type as this row, so its tag holds a
        // ReplyHolder for the right layout.
        if (view == null) {
            holder = new ReplyHolder();

            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.layout_feedback_msg_text_left, null);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.layout_feedback_msg_text_right, null);
                    break;
                default:
                    break;
            }

            holder.timeView = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.contentView = (TextView) view.findViewById(R.id.tv_chatcontent);
            view.setTag(holder);
        } else {
            holder = (ReplyHolder) view.getTag();
        }
        bindReply(holder, reply);
        return view;
    }

    private void bindReply(ReplyHolder holder, Reply reply) {
        // created_at is formatted through AppUtils.formatTime before it is shown next to the
        // content.
        holder.timeView.setText(AppUtils.formatTime(reply.created_at));
        holder.contentView.setText(reply.content);
    }

    private static class ReplyHolder {
        public TextView timeView;
        public TextView contentView;
    }
}
