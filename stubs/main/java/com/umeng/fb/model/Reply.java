// Stand-in for Umeng feedback's Reply: one message of the conversation, from the user ("user_reply") or the
// developer ("dev_reply").
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
    public String content;
    public String reply_id;
    public String type;
    public long created_at;

    public Reply(String content, String reply_id, String type, long created_at) {
        this.content = content;
        this.reply_id = reply_id;
        this.type = type;
        this.created_at = created_at;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", reply_id).put("content", content).put("type", type)
                .put("created_at", created_at);
    }

    static Reply fromJson(JSONObject json) {
        return new Reply(json.optString("content"), json.optString("id"), json.optString("type"),
                json.optLong("created_at"));
    }
}
