package com.calmetra.wmc.faq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    /** The job: the FAQ screen lists every question and opens its answer. */
    @Test
    public void questionsAreListedAndOpenTheirAnswers() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.elvFaqs);
        String[] questions = activity.getResources().getStringArray(R.array.setting_faqs_questions_array);
        String[] answers = activity.getResources().getStringArray(R.array.setting_faqs_answers_array);

        assertEquals(questions.length, list.getExpandableListAdapter().getGroupCount());
        TextView question = (TextView) list.getExpandableListAdapter().getGroupView(1, false, null, list)
                .findViewById(R.id.txvQuestion);
        assertEquals(questions[1], question.getText().toString());

        assertTrue(list.expandGroup(1));
        TextView answer = (TextView) list.getExpandableListAdapter().getChildView(1, 0, true, null, list)
                .findViewById(R.id.txvAnswer);
        assertEquals(answers[1], answer.getText().toString());
    }
}
