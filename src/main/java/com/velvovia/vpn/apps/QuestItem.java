/*
 * Builds quest rows from quest JSON or from a loaded Facebook NativeAd; only the ad path stores
 * the context and ad that createView needs.
 */
package com.velvovia.vpn.apps;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

import org.json.JSONObject;

/**
 * A free-traffic quest row. Type 0 is a quest (key rate/share/googleLike, or an app to install
 * from url); type 1 is a native ad that supplies its own view.
 */
public class QuestItem {
    public static final Object[] TYPES = {0, 1};

    public int type;
    public String key;
    public String packageName;
    public String title;
    public String brief;
    public String url;
    public int amount;
    private Context context;
    private NativeAd nativeAd;

    public QuestItem(int type) {
        this.type = type;
    }

    public static QuestItem fromJson(JSONObject json) {
        // optString gives an empty string and optInt gives 0 for missing keys; key is not read
        // here and stays null.
        QuestItem item = new QuestItem(0);
        item.packageName = json.optString("app");
        item.title = json.optString("title");
        item.brief = json.optString("brief");
        item.url = json.optString("url");
        item.amount = json.optInt("amount");
        return item;
    }

    public static QuestItem fromNativeAd(Context context, NativeAd ad) {
        QuestItem item = new QuestItem(1);
        item.context = context;
        item.nativeAd = ad;
        item.title = ad.getAdTitle();
        item.brief = ad.getAdBody();
        return item;
    }

    public View createView() {
        TextView view = new TextView(context);
        view.setText(title + "\n" + brief);
        // Registering the view lets the ad SDK track clicks and impressions on it; call createView
        // only on type 1 items, since others have no ad or context.
        nativeAd.registerViewForInteraction(view);
        return view;
    }
}
