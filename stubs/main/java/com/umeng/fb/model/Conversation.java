// Stand-in for Umeng feedback's Conversation: the replies are kept on the device; sync hands the user's unsent
// replies to the app's server (POST /feedback/sync/) and adds the developer's replies that it returns.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.common.AppServer;
import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
    private static final String TAG = "Conversation";
    private final SharedPreferences prefs;
    private final String id;
    private final List<Reply> replies = new ArrayList<Reply>();
    private final List<Reply> unsent = new ArrayList<Reply>();

    public Conversation(Context context) {
        prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
        String savedId = prefs.getString("id", null);
        if (savedId == null) {
            savedId = UUID.randomUUID().toString();
            prefs.edit().putString("id", savedId).commit();
        }
        id = savedId;
        try {
            JSONArray saved = new JSONArray(prefs.getString("replies", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                Reply reply = Reply.fromJson(saved.getJSONObject(i));
                replies.add(reply);
                if (!saved.getJSONObject(i).optBoolean("sent")) {
                    unsent.add(reply);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "saved conversation unreadable", e);
        }
    }

    public String getId() {
        return id;
    }

    public List<Reply> getReplyList() {
        return new ArrayList<Reply>(replies);
    }

    public void addUserReply(String content) {
        Reply reply = new Reply(content, UUID.randomUUID().toString(), "user_reply", System.currentTimeMillis());
        replies.add(reply);
        unsent.add(reply);
        save();
    }

    public void sync(final SyncListener listener) {
        final List<Reply> sending = new ArrayList<Reply>(unsent);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Reply> received = new ArrayList<Reply>();
                try {
                    JSONArray out = new JSONArray();
                    for (Reply reply : sending) {
                        out.put(reply.toJson());
                    }
                    JSONObject body = new JSONObject().put("uid", id).put("replies", out);
                    String contact = prefs.getString("contact", null);
                    if (contact != null) {
                        body.put("contact", new JSONObject(contact));
                    }
                    JSONArray in = AppServer.post("/feedback/sync/", body).getJSONArray("replies");
                    for (int i = 0; i < in.length(); i++) {
                        received.add(Reply.fromJson(in.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "feedback sync failed", e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSynced(sending, received, listener);
                    }
                });
            }
        }).start();
    }

    private void onSynced(List<Reply> sent, List<Reply> received, SyncListener listener) {
        unsent.removeAll(sent);
        List<Reply> added = new ArrayList<Reply>();
        for (Reply reply : received) {
            if (!containsReply(reply.reply_id)) {
                replies.add(reply);
                added.add(reply);
            }
        }
        save();
        if (listener != null) {
            listener.onSendUserReply(sent);
            listener.onReceiveDevReply(added);
        }
    }

    private boolean containsReply(String replyId) {
        for (Reply reply : replies) {
            if (reply.reply_id.equals(replyId)) {
                return true;
            }
        }
        return false;
    }

    private void save() {
        JSONArray saved = new JSONArray();
        try {
            for (Reply reply : replies) {
                saved.put(reply.toJson().put("sent", !unsent.contains(reply)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "conversation not saved", e);
            return;
        }
        prefs.edit().putString("replies", saved.toString()).commit();
    }
}
