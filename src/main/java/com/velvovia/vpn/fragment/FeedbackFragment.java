/*
 * Shows a feedback chat backed by Umeng's FeedbackAgent. When the view is created it binds the
 * widgets, loads the default conversation, stores the user's email as contact info and fills a
 * ReplyAdapter with the saved replies. Sending a message adds it to the adapter at once, adds it
 * to the conversation and syncs. Developer replies that the sync returns reach the list through
 * syncListener, and the user info is updated on a separate thread.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.velvovia.vpn.adapter.ReplyAdapter;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.ToastUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackFragment extends Fragment {
    public static final String TAG = FeedbackFragment.class.getSimpleName();

    private EditText contactInput;
    private ListView messageList;
    private EditText messageInput;
    private Button sendButton;

    private FeedbackAgent feedbackAgent;
    private Conversation conversation;
    private ReplyAdapter replyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.trackScreen(this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root.
        View root = inflater.inflate(R.layout.fragment_feedback, null);
        bindViews(root);
        // Must follow bindViews, because it sets the adapter on messageList.
        setupConversation();
        return root;
    }

    private void bindViews(View root) {
        contactInput = (EditText) root.findViewById(R.id.et_contact_info);
        messageList = (ListView) root.findViewById(R.id.message_listview);
        messageInput = (EditText) root.findViewById(R.id.et_sendmessage);
        sendButton = (Button) root.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(sendClickListener);
    }

    private void setupConversation() {
        feedbackAgent = new FeedbackAgent(getActivity());
        conversation = feedbackAgent.getDefaultConversation();
        ensureUserContact();

        List<Reply> replyList = conversation.getReplyList();
        replyAdapter = new ReplyAdapter(getActivity());
        messageList.setAdapter(replyAdapter);

        replyAdapter.addReplies(replyList);
        // Scrolls to the newest reply, which is the last item in the adapter.
        messageList.setSelection(replyAdapter.getCount() - 1);
    }

    /**
     * Creates the UserInfo and its contact map when they are absent, then overwrites the "email"
     * entry with AppUtils' address each time the view is created; other stored contact entries are
     * kept.
     */
    private void ensureUserContact() {
        UserInfo userInfo = feedbackAgent.getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfo();
        }

        Map<String, String> contact = userInfo.getContact();
        if (contact == null) {
            contact = new HashMap<String, String>();
        }

        String email = AppUtils.getEmail(getActivity());
        contact.put("email", email);

        userInfo.setContact(contact);
        feedbackAgent.setUserInfo(userInfo);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed, so input made only of whitespace counts as empty and shows the hint instead
            // of being sent.
            String content = messageInput.getEditableText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.show(getActivity(), R.string.feed_back_content_blank_hint);
                return;
            }

            // This Reply is built only for display in the adapter; the conversation records the
            // message separately through addUserReply below.
            Reply reply = new Reply(null, null, null, System.currentTimeMillis());
            reply.content = content;
            reply.type = "user_reply";
            replyAdapter.addReply(reply);
            messageInput.setText("");
            messageList.setSelection(replyAdapter.getCount() - 1);

            // The reply is added to the conversation separately from the adapter; the developer's
            // replies that the sync brings back are added to the list by the listener.
            conversation.addUserReply(content);
            conversation.sync(syncListener);
            // Runs on a new thread for each send, so the click handler does not wait for
            // updateUserInfo.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    feedbackAgent.updateUserInfo();
                }
            }).start();
        }
    };

    private SyncListener syncListener = new SyncListener() {

        @Override
        public void onSendUserReply(List<Reply> replyList) {
        }

        @Override
        public void onReceiveDevReply(List<Reply> replyList) {
            // Appended to the end of the list; the list is not scrolled to them.
            replyAdapter.addReplies(replyList);
        }
    };
}
