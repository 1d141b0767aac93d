/*
 * Shows the FAQ as an expandable list: each entry of the faq_questions string array is a group
 * with exactly one child, the entry at the same index in faq_answers. Both arrays are loaded once
 * in the constructor. Ids are positions, and answers cannot be selected.
 */
package com.velvovia.vpn.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpnmaster.R;

public class FaqAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private String[] questions;
    private String[] answers;

    public FaqAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        questions = this.activity.getResources().getStringArray(R.array.faq_questions);
        answers = this.activity.getResources().getStringArray(R.array.faq_answers);
    }

    @Override
    public int getGroupCount() {
        // A null or empty array gives no groups; otherwise the group count is the number of
        // questions.
        return questions == null || questions.length == 0 ? 0 : questions.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, its answer, as long as answers has any entries.
        // childPosition is therefore always 0.
        return answers == null || answers.length == 0 ? 0 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions == null || questions.length == 0 ? null : questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because each group's only child is the answer at the group's
        // own index.
        return answers == null || answers.length == 0 ? null : answers[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The group position is reused as the child id; it stays unique because each group has one
        // child.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not declared stable across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Indexed without a check; the list calls this only for positions below getGroupCount,
        // which is 0 when questions is empty.
        String question = questions[groupPosition];
        QuestionHolder holder;

        if (convertView == null) {
            holder = new QuestionHolder();
            convertView = inflater.inflate(R.layout.layout_faq_question_item, null);

            holder.textView = (TextView) convertView.findViewById(R.id.faq_question_textview);

            convertView.setTag(holder);
        } else {
            holder = (QuestionHolder) convertView.getTag();
        }

        holder.textView.setText(question);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Requires faq_answers to hold an entry for every question index, because the answer is
        // looked up by group position alone.
        String answer = answers[groupPosition];
        AnswerHolder holder;

        if (convertView == null) {
            holder = new AnswerHolder();
            convertView = inflater.inflate(R.layout.layout_faq_answer_item, null);

            holder.textView = (TextView) convertView.findViewById(R.id.faq_answer_textview);

            convertView.setTag(holder);
        } else {
            holder = (AnswerHolder) convertView.getTag();
        }

        holder.textView.setText(answer);

        return convertView;
    }

    private static class QuestionHolder {
        private TextView textView;
    }

    private static class AnswerHolder {
        private TextView textView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The answers are read-only text; tapping one does nothing.
        return false;
    }
}
