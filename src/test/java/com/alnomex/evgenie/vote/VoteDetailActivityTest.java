/*
 * Robolectric checks that the vote detail screen picks its layout from a boolean extra: the
 * question form when the extra is true, the reply form when it is false. The test builds both
 * activities through open.
 */
package com.alnomex.evgenie.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoteDetailActivityTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so state the activities leave through TestSupport is cleared
        // before the next test.
        TestSupport.reset();
    }

    private static Activity open(boolean newQuestion) {
        // The key is a plain string here, so it must match the key the activity reads or both
        // activities get the same default form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteDetailActivity.class)
                .putExtra("com.alnomex.evgenie.vote.KEY_NEW_QUESTION", newQuestion);
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before findViewById is called.
        return Robolectric.buildActivity(VoteDetailActivity.class, intent).setup().get();
    }

    // M4
    @Test
    public void voteScreenShowsTheQuestionFormOrTheReplyForm() {
        Activity question = open(true);
        assertNotNull(question.findViewById(R.id.questionEdt));
        assertNotNull(question.findViewById(R.id.rdBtnMulti));
        assertNotNull(question.findViewById(R.id.saveBtn));

        Activity reply = open(false);
        // Null means the reply layout has no view with these ids, not that the view is hidden.
        assertNull(reply.findViewById(R.id.questionEdt));
        assertNull(reply.findViewById(R.id.saveBtn));
        // android.R.id.content is the frame that holds the activity's layout. Its first child is
        // the root of the inflated form, and the form's first child is expected to be the title
        // TextView.
        ViewGroup form = (ViewGroup) ((ViewGroup) reply.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(reply.getString(R.string.vote_reply_title), ((TextView) form.getChildAt(0)).getText().toString());
    }
}
