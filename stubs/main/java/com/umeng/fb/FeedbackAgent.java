// Stand-in for Umeng feedback's FeedbackAgent: one conversation kept on the device (see Conversation), and the
// user's contact, which goes to the app's server with each sync.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {
    private static Conversation conversation;
    private static Context conversationContext;
    private final Context context;
    private final SharedPreferences prefs;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        if (conversationContext != context) {
            conversation = new Conversation(context);
            conversationContext = context;
        }
        return conversation;
    }

    public UserInfo getUserInfo() {
        String saved = prefs.getString("contact", null);
        if (saved == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                contact.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setContact(contact);
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        prefs.edit().putString("contact", new JSONObject(userInfo.getContact()).toString()).commit();
    }

    /** The saved contact goes to the server with each sync, so there is nothing more to send here. */
    public void updateUserInfo() {
    }

    public void sync() {
        getDefaultConversation().sync(null);
    }

    /** No push service here: the developer's replies arrive with each sync. */
    public void openFeedbackPush() {
    }
}
