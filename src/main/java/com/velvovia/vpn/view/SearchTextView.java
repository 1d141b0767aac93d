/*
 * Provides a search box that, as the user types, schedules a suggestion step after a 500 ms pause,
 * and on the keyboard's search action opens the query in a browser. Each text change posts
 * searchRunnable to the handler, which starts a SearchThread. That thread posts updateRunnable
 * back to the handler, which shows the dropdown only if the thread's adapter has items and its
 * query still matches the current text; otherwise it closes the dropdown. performSearch builds an
 * ACTION_VIEW intent from a URL format and the encoded query.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.velvovia.vpn.ui.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A {@link AutoCompleteTextView} for searching.
 */
public class SearchTextView extends AutoCompleteTextView {

    /**
     * Created in initView on the constructing thread, so every posted runnable runs on that
     * thread's looper.
     */
    private Handler handler;

    public SearchTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public SearchTextView(Context context) {
        super(context);

        initView();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Skips text written when a completion is chosen, so picking a suggestion does not
        // schedule another search.
        if (!isPerformingCompletion()) {
            String query = getText().toString().trim();
            // Queries shorter than two characters after trimming schedule nothing, and they also
            // leave any pending run in place.
            if (query.length() >= 2) {
                // Removing before posting debounces the input: e.g. typing "ab" and then "abc" 200
                // ms later leads to a single run, 500 ms after "abc".
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 500);
            }
        }
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the text at run time, not the text from the change that scheduled this run.
            String query = getText().toString().trim();
            SearchThread searchThread = new SearchThread(query);
            searchThread.start();
        }
    };

    private class SearchThread extends Thread {

        private String query;
        private ArrayAdapter<String> adapter;

        public SearchThread(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            // Posts straight back to the handler, so the check in updateRunnable runs on the
            // handler's thread.
            handler.post(updateRunnable);
        }

        private Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                String query = getText().toString().trim();

                // The comparison is case-insensitive on trimmed text, so results for "vpn" still
                // show if the box now reads "VPN".
                if (adapter != null && adapter.getCount() > 0 && SearchThread.this.query.equalsIgnoreCase(query)) {
                    setAdapter(adapter);
                    showDropDown();
                } else {
                    dismissDropDown();
                }
            }
        };
    }

    /**
     * Perform searching. The search URL format is picked by the user's country from the
     * "search_url" online config, then its "all" entry, else a default one.
     */
    public boolean performSearch() {
        boolean performed = false;
        String query = getText().toString().trim();
        // With fewer than two trimmed characters this returns false and does nothing. If anything
        // throws, the exception is swallowed, the text is kept and the method returns false,
        // though the analytics event may already have been sent.
        if (query.length() >= 2) {
            try {
                MobclickAgent.onEvent(getContext(), "stat_2_0_0_search");

                Intent searchIntent = buildSearchIntent(query);
                getContext().startActivity(searchIntent);
                setText("");
                performed = true;
            } catch (Exception e) {
            }
        }

        return performed;
    }

    private Intent buildSearchIntent(String query) {
        // The format must contain one %s. The query is encoded with Uri.encode before it is
        // substituted, so "a b" becomes "a%20b".
        String format = "http://m.v9.com/web?from=mo_vpn&q=%s";
        String params = MobclickAgent.getConfigParams(getContext(), "search_url");
        try {
            if (!TextUtils.isEmpty(params)) {
                JSONObject object = new JSONObject(params);
                // The country code is upper-cased so it matches the config object's upper-case
                // keys. A country-specific key takes precedence over "all".
                String country = AppUtils.getCountryCode(getContext()).toUpperCase(Locale.US);
                if (object.has(country)) {
                    format = object.getString(country);
                } else if (object.has("all")) {
                    format = object.getString("all");
                }
            }
        } catch (Throwable e) {
            // On any parse or lookup failure, the format set before the failure is kept.
            e.printStackTrace();
        }
        Uri uri = Uri.parse(String.format(Locale.US, format, Uri.encode(query)));
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private void initView() {
        handler = new Handler();

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    // Returns the search outcome so the editor knows whether the action was
                    // handled. Any other action returns false and gets default handling.
                    return performSearch();
                }

                return false;
            }
        });
    }
}
