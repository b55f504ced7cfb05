/*
 * Shows question-answer pairs as an expandable list, with each question as a group and its answer
 * as the single child under it. Groups are addressed by list index. The group view switches its
 * icon and background from theme attributes according to the expanded state. Both view methods
 * inflate a layout only when no recycled view is passed in.
 */
package com.calmetra.wmc.faq;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.List;

public class FAQExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Each pair holds a question in first and its answer in second, and the group position indexes
     * this list directly.
     */
    private List<Pair<String, String>> mQuestionsAnswers;

    private final Context mContext;

    public FAQExpandableListAdapter(Context context, List<Pair<String, String>> questionsAnswers) {
        super();

        mQuestionsAnswers = questionsAnswers;
        mContext = context;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Each group has only child index 0; any other index is logged and yields an empty string
        // instead of throwing.
        String answer = "";
        switch (childPosition) {
            // only one answer
            case 0:
                answer = mQuestionsAnswers.get(groupPosition).second;
                break;
            default:
                ReportManagerAPI.error("SettingsFaqsExpandableListAdapter",
                        "Wrong answer id for FAQ");
                break;
        }
        return answer;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is 1 when the pair's first element is non-empty and 0 otherwise; for example,
        // a pair whose first is "" gives a group with nothing to expand.
        String text = mQuestionsAnswers.get(groupPosition).first;
        boolean isEmpty = TextUtils.isEmpty(text);
        return isEmpty ? 0 : 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return mQuestionsAnswers.get(groupPosition).first;
    }

    @Override
    public int getGroupCount() {
        return mQuestionsAnswers.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are for display only, so child rows are not selectable.
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent and is returned for the list view to attach.
            convertView = inflater.inflate(R.layout.faqs_question, null);
        }
        // ViewHolder.get finds the child view on the row. The null check lets a layout without the
        // indicator still render.
        ImageView mPlusLess = (ImageView) ViewHolder.get(convertView, R.id.ivPlusLess);
        if (mPlusLess != null) {
            if (isExpanded) {
                // Theme attributes are resolved through BaseActivity.getAttributeId. Each branch
                // sets both the icon and the background, because a recycled row keeps whatever the
                // previous group left on it.
                mPlusLess.setImageResource(BaseActivity.getAttributeId(R.attr.faqExpandedIcon));
                convertView.setBackgroundResource(BaseActivity
                        .getAttributeId(R.attr.faqExpandedBackground));
            } else {
                mPlusLess.setImageResource(BaseActivity.getAttributeId(R.attr.faqCollapsedIcon));
                convertView.setBackgroundResource(BaseActivity
                        .getAttributeId(R.attr.faqCollapsedBackground));
            }
        }
        TextView mQuestion = (TextView) ViewHolder.get(convertView, R.id.txvQuestion);
        mQuestion.setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.faqs_answer, null);
        }
        TextView mAnswer = (TextView) ViewHolder.get(convertView, R.id.txvAnswer);
        // Because getChildrenCount is at most 1, childPosition is 0 here, and getChild returns the
        // pair's answer.
        mAnswer.setText(getChild(groupPosition, childPosition));
        return convertView;
    }
}
