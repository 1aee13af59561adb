/*
 * Lets the user type a note for a visit whose id comes from the launching intent. The toolbar
 * shows the event's title with a fixed subtitle. Save hands the text back to the caller through
 * the result intent, but only when the event is found. Home, a tap on the toolbar title and save
 * all close the screen.
 */
package com.alnomex.evgenie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TakeNoteActivity extends EvAppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(TakeNoteActivity.class);
    /**
     * May be null if the extra is missing; it is passed as is to findEvent on create and on save.
     */
    private String visitId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_note_activity);
        Intent intent = getIntent();
        visitId = intent.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        try {
            // The assert only runs when assertions are enabled. Otherwise a null bar throws at the
            // next call, and the empty catch skips the rest of the toolbar setup.
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
            EvEvent activeEvent =
                            EventController2.findEvent(visitId);
            if(activeEvent != null) {
                ab.setTitle(activeEvent.getTitle());
            }
            ab.setSubtitle(R.string.take_note_title);
        } catch (Exception ignored) {}
        // Tapping the toolbar title closes the screen like Home, without returning a result.
        TextView title = UiHelper.getToolbarTitleView(toolbar);
        if (title != null) {
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TakeNoteActivity.this.finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_take_note, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            case R.id.action_save:
                try {
                    EvEvent activeEvent =
                            EventController2.findEvent(visitId);
                    if (activeEvent != null) {
                        EditText editTextContent = (EditText) findViewById(R.id.editTextContent);
                        // The text is put on the launching intent itself, which is then returned
                        // as the result data under EXTRA_RESULT_TEXT.
                        getIntent().putExtra("com.alnomex.evgenie.EXTRA_RESULT_TEXT", editTextContent.getText().toString());
                        setResult(Activity.RESULT_OK, getIntent());
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
                // Finishes even if the event was not found or saving threw; in those cases
                // setResult was never called, so the caller receives RESULT_CANCELED.
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
