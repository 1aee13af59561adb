/*
 * Drives the event template screen under Robolectric. setUp imports the initial configuration and
 * saves two templates. The test then deletes one template from its row, opens another in
 * EventDetailActivity as a model, adds a third through the add dialog, and checks the list after a
 * pause and resume. The helpers build rows straight from the ListView's adapter and compare sorted
 * row titles with sorted stored titles. They idle the main looper after each dialog click so that
 * posted work finishes before the next assertion.
 */
package com.alnomex.evgenie.eventTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EventTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventTemplateFragmentTest {

    /** Templates are shown once the initial configuration is imported, as StartActivity does on the first run. */
    @Before
    public void setUp() {
        new ConfigStore().insertInitialConfig();
        // The two distinct titles give the starting count of 2 and let row() find each template by
        // its title.
        save("Weekly review");
        save("Client visit");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // E10
    @Test
    public void templatesAreListedConsultedDeletedAndAdded() throws Exception {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before the first count.
        ActivityController<EventTemplateActivity> controller = Robolectric.buildActivity(EventTemplateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventTemplateActivity.class)).setup();
        EventTemplateActivity list = controller.get();
        assertEquals(2, rows(list).size());

        // The delete icon asks for confirmation, and the positive button of that dialog removes
        // the template. The rows must then equal what is stored, with one template left.
        row(list, "Client visit").findViewById(R.id.deleteImg).performClick();
        press(latestDialog());
        assertEquals(titles(), rowTitles(list));
        assertEquals(1, DataAccess.getEventTemplates().size());

        row(list, "Weekly review").performClick();
        // Robolectric records the start instead of running it. The intent is checked for the model
        // flag and then used to build the detail screen by hand.
        Intent consult = shadowOf(list).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), consult.getComponent().getClassName());
        assertTrue(consult.getBooleanExtra("com.alnomex.evgenie.EXTRA_IS_MODEL", false));
        Activity screen = Robolectric.buildActivity(EventDetailActivity.class, consult).setup().get();
        assertEquals("Weekly review", ((TextView) screen.findViewById(R.id.edit_visit_detail__detail_layout__content_editText)).getText().toString());
        // Pressing the action on a consulted template must not add one, so the stored count stays
        // at 1.
        screen.findViewById(R.id.actionTv).performClick();
        assertEquals(1, DataAccess.getEventTemplates().size());

        list.findViewById(R.id.addTemplateButton).performClick();
        // The add button opens a chooser, and its first item leads to a creation intent marked as
        // a model.
        clickItem(latestDialog(), 0);
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals("com.alnomex.evgenie.VisitActionCreating", add.getStringExtra("com.alnomex.evgenie.VisitActionToDo"));
        assertTrue(add.getBooleanExtra("com.alnomex.evgenie.EXTRA_IS_MODEL", false));
        screen = Robolectric.buildActivity(EventDetailActivity.class, add).setup().get();
        ((EditText) screen.findViewById(R.id.edit_visit_detail__detail_layout__content_editText)).setText("Site visit");
        // The action is pressed twice before the check. After that the new template sits next to
        // the one left from the deletion, giving 2.
        screen.findViewById(R.id.actionTv).performClick();
        screen.findViewById(R.id.actionTv).performClick();
        assertEquals(2, DataAccess.getEventTemplates().size());

        // The last checks rely on this pause and resume. The rows must again match storage and now
        // include the template added on the detail screen.
        controller.pause().resume();
        assertEquals(titles(), rowTitles(list));
        assertTrue(rowTitles(list).contains("Site visit"));
    }

    /**
     * Stores a template made from a new simple-nature event dated now, with only its title set.
     */
    private static void save(String title) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        event.setTitle(title);
        DataAccess.saveEventTemplate(EventTemplate.fromVisit(event));
    }

    /**
     * Sorted so that the comparison with rowTitles() does not depend on the order in which storage
     * returns templates.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (EventTemplate template : DataAccess.getEventTemplates()) {
            titles.add(template.getTitle());
        }
        java.util.Collections.sort(titles);
        return titles;
    }

    /**
     * Passing null as the convert view makes the adapter build a new row for each position. The
     * rows therefore exist whether or not the ListView has laid them out, and clicks on them run
     * the listeners the adapter set.
     */
    private static List<View> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.templateList);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> rowTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.titleText)).getText().toString());
        }
        java.util.Collections.sort(titles);
        return titles;
    }

    /**
     * Fails the test with the missing title instead of returning null.
     */
    private static View row(Activity activity, String title) {
        for (View row : rows(activity)) {
            if (title.equals(((TextView) row.findViewById(R.id.titleText)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no template " + title);
    }

    /**
     * Idles after the click so that the dialog's handler, and anything it posts, finishes first.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles before looking so that a dialog shown from posted work is already up. The non-null
     * assertion fails early when no dialog appeared.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Idling after the item click lets the chosen entry start its activity before the caller reads
     * the next started intent.
     */
    private static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }
}
