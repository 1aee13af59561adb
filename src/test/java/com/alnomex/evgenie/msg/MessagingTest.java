/*
 * Runs the message features end to end under `Robolectric`: message templates, and sending to an
 * event's invitees. The template test drives the list screen opened through
 * `WrappedFragmentsActivity`, and the editor it starts for add and clone. It checks both what is
 * shown and what `DataAccess` stores. The send tests save an event with two address-book invitees
 * and open `SendActivity` in a given mode. Each activity that is started is then built from the
 * intent the previous one launched: the template dialog, the parameter binder, then the final SMS,
 * mail or dial intent. Helpers search the view trees for rows, check boxes and the typed-address
 * field. Helpers also idle the main looper so that posted dialogs and lists exist before they are
 * used.
 */
package com.alnomex.evgenie.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.WrappedFragmentsActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.msg.template.MessageParam;
import com.alnomex.evgenie.msg.template.MessagePart;
import com.alnomex.evgenie.msg.template.MessageTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @After
    public void tearDown() throws Exception {
        // Clears what a test stored and registered, so the next test starts empty.
        TestSupport.reset();
    }

    // P6
    @Test
    public void templatesAreAddedClonedEditedAndDeleted() {
        // The template is saved before the list screen opens, so it shows up on the first load.
        saveTemplate("Invite", new MessagePart("Hello"));
        // The extra `"com.alnomex.evgenie.ActivityToOpen"` with value `"Msg_templates"` makes the
        // wrapper host the template list.
        ActivityController<WrappedFragmentsActivity> controller = Robolectric.buildActivity(WrappedFragmentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WrappedFragmentsActivity.class)
                        .putExtra("com.alnomex.evgenie.ActivityToOpen", "Msg_templates")).setup();
        WrappedFragmentsActivity list = controller.get();
        assertEquals(Collections.singletonList("Invite"), shownNames(list));

        // The editor is not started for real. It is built from the intent the list recorded as its
        // next started activity, and later steps do the same.
        shadowOf(list).clickMenuItem(R.id.action_add);
        AddMessageTemplateActivityV2 editor = Robolectric.buildActivity(AddMessageTemplateActivityV2.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Reminder");
        // Adding a part opens a dialog of part types. Clicking the position equal to
        // `TITLE.ordinal()` relies on the dialog listing the types in enum order.
        editor.findViewById(R.id.buttonAddPart).performClick();
        clickItem(latestDialog(), MessagePart.PartType.TITLE.ordinal());
        editor.findViewById(R.id.buttonSave).performClick();
        // Saving ends the editor with `RESULT_OK`. The stored template then holds a single TITLE
        // part.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(MessagePart.PartType.TITLE, stored("Reminder").getContent().get(0).getPartType());

        // Cloning prefills the name with `"(2)"` appended, as the next assertion shows. Renaming
        // before saving keeps the copy apart from the source.
        row(list, "Invite").findViewById(R.id.imageViewClone).performClick();
        editor = Robolectric.buildActivity(AddMessageTemplateActivityV2.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Invite(2)", ((EditText) editor.findViewById(R.id.editTextName)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Invite bis");
        editor.findViewById(R.id.buttonSave).performClick();
        assertEquals("Hello", stored("Invite bis").getContent().get(0).getText());

        // The list is refreshed through a pause and resume. Without it the templates saved by the
        // editors would not appear.
        controller.pause().resume();
        assertEquals(Arrays.asList("Invite", "Invite bis", "Reminder"), shownNames(list));
        // Deleting a row removes it from the screen and the store at once, with no refresh step.
        // That leaves 2 of the 3 templates.
        row(list, "Reminder").findViewById(R.id.imageViewDelete).performClick();
        assertEquals(Arrays.asList("Invite", "Invite bis"), shownNames(list));
        assertEquals(2, DataAccess.getMessages().size());
    }

    // P7
    @Test
    public void smsIsWrittenFromTheChosenTemplateAndTheValueEnteredForItsField() {
        // Four parts: fixed text, a TEXT parameter named `"room"`, more fixed text, then the event
        // title. The expected body is put together in that order.
        saveTemplate("Room", new MessagePart("Meet in "), new MessagePart(new MessageParam("room", MessageParam.ParamType.TEXT)),
                new MessagePart(" for "), new MessagePart(MessagePart.PartType.TITLE));
        // Mode 1 leads to an `sms:` intent.
        Activity send = openSend(1);

        send.findViewById(R.id.buttonSend).performClick();
        // Position 0 picks the only saved template. The binder is started because the template has
        // a parameter to fill in.
        clickItem(latestDialog(), 0);
        Intent bind = shadowOf(send).getNextStartedActivity();
        assertEquals(MessageParamBinderActivityV2.class.getName(), bind.getComponent().getClassName());
        MessageParamBinderActivityV2 binder = Robolectric.buildActivity(MessageParamBinderActivityV2.class, bind).setup().get();
        // The binder fills its view from the looper, so it is idled before the input is written.
        ShadowLooper.idleMainLooper();
        ((EditText) binder.findViewById(R.id.inputView)).setText("room 4");
        shadowOf(binder).clickMenuItem(R.id.action_apply);

        Intent sms = shadowOf(binder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // Only Alice has a number, so the SMS goes to her alone, even though Bob is invited too.
        assertEquals("sms:+33611111111", sms.getDataString());
        // `"Meet in "` + `"room 4"` + `" for "` + `"Board meeting"`: the entered value replaces
        // the parameter, and the event title replaces the TITLE part.
        assertEquals("Meet in room 4 for Board meeting", sms.getStringExtra("sms_body"));
        assertTrue(binder.isFinishing());
    }

    // P7: with no template saved, an e-mail goes straight to the mail chooser, to the checked and the typed addresses
    @Test
    public void emailWithoutTemplatesOpensTheMailChooserForTheCheckedAndTypedAddresses() {
        // Mode 2 is e-mail. Both invitees have an address, and Bob also gets the one typed in his
        // extra field.
        Activity send = openSend(2);
        typed(send, "Bob Durand").setText("bob@work.example");

        // With no template saved, there is no template dialog. The binder opened by Send starts
        // the chooser at once, with nothing to fill in.
        send.findViewById(R.id.buttonSend).performClick();
        MessageParamBinderActivityV2 binder = Robolectric.buildActivity(MessageParamBinderActivityV2.class,
                shadowOf(send).getNextStartedActivity()).setup().get();

        Intent chooser = shadowOf(binder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The checked addresses come in invitee order, and the typed address comes after them.
        assertArrayEquals(new String[]{"alice@mail.example", "bob@mail.example", "bob@work.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(binder.isFinishing());
    }

    // P7: call mode lists the checked numbers; a tap dials one
    @Test
    public void callListDialsTheNumberTapped() {
        // Mode 3 opens `CallListActivity` with the checked numbers.
        Activity send = openSend(3);
        send.findViewById(R.id.buttonSend).performClick();
        CallListActivity calls = Robolectric.buildActivity(CallListActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();

        ListView list = calls.getListView();
        // Bob has no number, so Alice's is the only row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent dial = shadowOf(calls).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33611111111", dial.getDataString());
    }

    // P7: nothing checked or typed: the user is asked for a number, nothing is opened
    @Test
    public void smsWithNoNumberSelectedAsksForOne() {
        Activity send = openSend(1);
        // Every number box is unchecked and no address is typed, so Send has nothing to send to.
        for (CheckBox box : checkBoxes(send)) {
            box.setChecked(false);
        }

        send.findViewById(R.id.buttonSend).performClick();

        assertEquals(send.getString(R.string.toast_plz_select_numbers), ShadowToast.getTextOfLatestToast());
        // The only reaction is the toast: no activity is started and no dialog is shown.
        assertNull(shadowOf(send).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The event: Alice (number and e-mail) and Bob (e-mail only), from the address book; SendActivity opened on it. */
    private static Activity openSend(int mode) {
        // Each contact array holds an id, a name, an e-mail and a number. Bob's number is `null`,
        // matching his invitee entry below.
        TestSupport.registerContacts(new String[] {"1", "Alice Martin", "alice@mail.example", "+33611111111"},
                new String[] {"2", "Bob Durand", "bob@mail.example", null});
        // The event starts one day (86400000 ms) from now, so it is planned in the future.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, new Date(System.currentTimeMillis() + 86400000L));
        event.setTitle("Board meeting");
        event.getInvitees().add(new AddressBookPersonEntry("1", "Alice Martin", null, "+33611111111", "alice@mail.example",
                EvEventRole.createFrom(RoleValueLabel.POSTED)));
        event.getInvitees().add(new AddressBookPersonEntry("2", "Bob Durand", null, null, "bob@mail.example",
                EvEventRole.createFrom(RoleValueLabel.POSTED)));
        // Saving is needed because `SendActivity` loads the event by the id passed in the intent.
        DataAccess.saveEvent(event);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId())
                .putExtra("com.alnomex.evgenie.EXTRA_MODE", mode);
        Activity send = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        // The invitee list is filled on the looper. The helpers that read it need this idle first.
        ShadowLooper.idleMainLooper();
        return send;
    }

    private static void saveTemplate(String name, MessagePart... parts) {
        // Every template in these tests has the subject `"About the meeting"`. The parts are
        // copied into a new `ArrayList`.
        DataAccess.saveMessage(MessageTemplate.createFull(name, "About the meeting", new ArrayList<>(Arrays.asList(parts)), false));
    }

    /**
     * Finds a template by exact name in the store, and throws `AssertionError` if it is absent so
     * the test fails with its name.
     */
    private static MessageTemplate stored(String name) {
        for (MessageTemplate template : DataAccess.getMessages()) {
            if (name.equals(template.getName())) {
                return template;
            }
        }
        throw new AssertionError("no template " + name);
    }

    /**
     * Builds a fresh view for each adapter position with `getView(i, null, list)`. It does not
     * read the `ListView`'s children, so it does not depend on the list having been laid out.
     */
    private static List<View> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /**
     * The names are sorted, so assertions compare sets of templates whatever order the screen
     * uses.
     */
    private static List<String> shownNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(((TextView) row.findViewById(R.id.templateName)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Gives the first row whose name matches exactly. Clicks on its buttons act as the adapter
     * wired them.
     */
    private static View row(Activity activity, String name) {
        for (View row : rows(activity)) {
            if (name.equals(((TextView) row.findViewById(R.id.templateName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Walks each invitee row's number list. It keeps only the children that have a
     * `R.id.checkBox`, so the typed-address field is skipped.
     */
    private static List<CheckBox> checkBoxes(Activity send) {
        List<CheckBox> boxes = new ArrayList<>();
        ViewGroup invitees = (ViewGroup) send.findViewById(R.id.layoutList);
        for (int i = 0; i < invitees.getChildCount(); i++) {
            ViewGroup numbers = (ViewGroup) invitees.getChildAt(i).findViewById(R.id.listViewNumbers);
            for (int j = 0; j < numbers.getChildCount(); j++) {
                View box = numbers.getChildAt(j).findViewById(R.id.checkBox);
                if (box != null) {
                    boxes.add((CheckBox) box);
                }
            }
        }
        return boxes;
    }

    /** The field where another address may be typed for an invitee. */
    private static EditText typed(Activity send, String name) {
        // Matches the invitee whose shown name starts with `name`, then returns the last child of
        // its number list, taken to be the extra-address field.
        ViewGroup invitees = (ViewGroup) send.findViewById(R.id.layoutList);
        for (int i = 0; i < invitees.getChildCount(); i++) {
            View invitee = invitees.getChildAt(i);
            if (((TextView) invitee.findViewById(R.id.textViewName)).getText().toString().startsWith(name)) {
                ViewGroup numbers = (ViewGroup) invitee.findViewById(R.id.listViewNumbers);
                return (EditText) numbers.getChildAt(numbers.getChildCount() - 1);
            }
        }
        throw new AssertionError("no invitee " + name);
    }

    /**
     * The looper is idled first so that a dialog posted by the last click is already shown.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The position is passed as both position and id. Idling afterwards lets the dialog's
        // click handler run before the test goes on.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }
}
