/*
 * Lets the user file a document shared from another app under one of their events. When the app is
 * opened with ACTION_SEND, the shared stream is resolved to a filesystem path, from the file URI
 * or from the MediaStore DATA column of a content URI. The activity then lists all events with
 * radio buttons, and the import button copies or moves the file into the captured folder, naming
 * it from the edit text, and attaches it to the chosen event as a media contribution. vCalendar
 * shares skip all of this and go straight to the event detail screen. When the destination already
 * exists, managed dialog 1 (copy) or 2 (move) asks whether to overwrite before the copy is
 * repeated without prompting.
 */
package com.alnomex.evgenie;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareActivity extends BaseListActivity {

    private final Logger log = LoggerFactory.getLogger(ShareActivity.class);
    /**
     * Filesystem path of the shared file. It stays null unless the intent is ACTION_SEND with a
     * stream whose path could be resolved, and the import button refuses to run while it is null.
     */
    String sourcePath;
    private String mimeType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                String scheme = uri.getScheme();

                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    mimeType = intent.getType();
                    // vCalendar data is not imported as a file; the URI goes to the event detail
                    // screen and this activity finishes.
                    if ("text/x-vCalendar".equals(mimeType)) {
                        openCalendarImport(uri);
                    } else {
                        // Reads the DATA column of the first row only; if the provider has no such
                        // column or returns no rows, sourcePath stays null. The cursor is closed
                        // in finally even if reading throws.
                        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                if (idx >= 0 && cursor.moveToFirst()) {
                                    sourcePath = cursor.getString(idx);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    mimeType = intent.getType();
                    if ("text/x-vCalendar".equals(mimeType)) {
                        openCalendarImport(uri);
                    } else {
                        sourcePath = uri.getPath();
                    }
                }
            }
        }

        // Pre-fills the target name with the source file's name, for example /sdcard/x/report.pdf
        // gives report.pdf; copySharedFile uses whatever text is here as the name inside the
        // captured folder.
        final EditText editText = (EditText) findViewById(R.id.editTextFileName);
        if (sourcePath != null) {
            editText.setText(new File(sourcePath).getName());
        }

        View createVisit = findViewById(R.id.buttonCreateVisit);
        createVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigItemList natures =
                        EventConfigHolder.getInstance().getNatures();
                // Values are copied in config order, so the index `which` sent to the detail
                // screen is the position in the natures list.
                String[] naturesList = new String[natures.size()];
                for (int i = 0; i < natures.size(); i++) {
                    naturesList[i] = natures.getItem(i).getValue();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                builder.setTitle(getResources().getString(R.string.share_dialog_pick_nature));
                // -1 preselects nothing. Picking a nature starts the detail screen with request
                // code 1, which onActivityResult matches to reload the event list.
                builder.setSingleChoiceItems(naturesList, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Bundle extras = new Bundle();
                        extras.putInt("com.alnomex.evgenie.EXTRA_NATURE", which);
                        EventDetailActivity.start(ShareActivity.this, extras,
                                Intent.FLAG_ACTIVITY_CLEAR_TOP , 1);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Installs the event adapter; the import and attach code casts the list adapter to
        // ShareVisitAdapter, so it has to be set before those run.
        animateTransition();
        View buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View buttonImport = findViewById(R.id.buttonImport);
        buttonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourcePath == null) {
                    Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_no_file_to_import), Toast.LENGTH_LONG).show();
                } else {
                    if (((ShareVisitAdapter)ShareActivity.this.getListView().getAdapter()).getSelectedEvent() == null) {
                        Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_select_visit), Toast.LENGTH_LONG).show();
                    } else {
                        RadioButton radioButtonMove = (RadioButton) ShareActivity.this.findViewById(R.id.radioButtonMove);
                        // Move uses dialog type 2. The source is deleted only when the copy
                        // returned a file; a null result means the destination existed, the
                        // overwrite dialog is showing and the activity stays open.
                        if (radioButtonMove.isChecked()) {
                            File newFile = ShareActivity.this.copySharedFile(true, 2);
                            if(newFile != null){
                                (new File(sourcePath)).delete();
                                Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_file_moved), Toast.LENGTH_LONG).show();
                                ShareActivity.this.finish();
                            }
                        } else {
                            // Copy uses dialog type 1 and leaves the source in place.
                            File newFile = ShareActivity.this.copySharedFile(true, 1);
                            if(newFile != null) {
                                Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_file_copied), Toast.LENGTH_LONG).show();
                                ShareActivity.this.finish();
                            }

                        }
                    }

                }
            }
        });
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.share_activity;
    }

    private void openCalendarImport(Uri uri) {
        // Request code -1 is passed with the URI and the vCalendar type. The activity finishes
        // right away, so the share screen does not remain behind the detail screen.
        EventDetailActivity.startWithData(this, null, Intent.FLAG_ACTIVITY_CLEAR_TOP,
                -1, uri, "text/x-vCalendar");
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from the create-visit flow. Building a new adapter reloads all events so a
        // newly created visit shows up, and it starts again with no stored selection.
        if (requestCode == 1) {
            animateTransition();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adapter over every event, with state-400 events in front. It tracks a single selected row by
     * index across the radio buttons it keeps per position.
     */
    final class ShareVisitAdapter extends BaseAdapter {

        /**
         * Null means no event is selected.
         */
        public Integer selectedIndex;
        List<EvEvent> events = new ArrayList<EvEvent>();
        /**
         * One slot per event, filled when that row's view is built. Rows never shown stay null.
         */
        RadioButton[] radioButtons;

        public ShareVisitAdapter() {
            Iterable<EvEvent> allEvents = EventRepositoryHolder.getInstance().getAllEvents();
            for(EvEvent event: allEvents) {
                // events in state 400 come first
                if (event.getState().intValue() == 400) {
                    // Inserting at index 0 puts state-400 events first, in reverse repository
                    // order. For example, A(400), B, C(400) becomes C, A, B.
                    events.add(0, event);
                } else {
                    events.add(event);
                }
            }
            radioButtons = new RadioButton[events.size()];
        }

        public EvEvent getSelectedEvent() {
            // Returns null when nothing is selected; callers check this before attaching.
            return selectedIndex == null ? null : events.get(selectedIndex);
        }

        public int getCount() {
            return events.size();
        }

        public Object getItem(int i) {
            return events.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so
            // radioButtons[position] always points at the button most recently built for that row.
            ViewGroup visitView = (ViewGroup) ((LayoutInflater)ShareActivity.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_activity_visit_item, null);
            View visitItem = visitView.findViewById(R.id.visitItem);
            EvEvent event = (EvEvent)getItem(position);
            UiHelper.bindEventCard(visitItem, null, null,
                    event, false, false, false, null, EventLifeCache.isEventAllowed(event));

            final RadioButton radioButton = (RadioButton) visitView.findViewById(R.id.radioButton);
            radioButtons[position] = radioButton;
            // Auto-selects the first state-400 row that is bound when nothing is selected yet.
            // Because those rows come first, this is position 0 whenever any exist. Rebinding the
            // same position checks it again.
            if (event.getState().intValue() == 400) {
                if (selectedIndex == null || selectedIndex == position) {
                    selectedIndex = position;
                    radioButton.setChecked(true);
                }
            }
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The loop also unchecks this button, so it is checked again afterwards.
                    // Unchecking the previously selected row runs that row's listener, which
                    // clears selectedIndex, so the position is stored only after the loop.
                    if (b) {
                        // only one selected at a time
                        for (RadioButton otherButton : radioButtons) {
                            if (otherButton != null) {
                                otherButton.setChecked(false);
                            }
                        }
                        radioButton.setChecked(true);
                        selectedIndex = position;
                    } else {
                        // Unchecking the selected button clears the selection, so import asks the
                        // user to pick an event.
                        selectedIndex = null;
                        radioButtons[position].setChecked(false);
                    }
                }
            });
            return visitView;
        }

    }

    /**
     * Records the copied file as EXTERN/OTHER media for the selected event by its absolute path.
     * It needs a selection, which the import button checks before copying.
     */
    private void attachFileToEvent(File newFile) {
        EvEvent event = ((ShareVisitAdapter)getListView().getAdapter()).getSelectedEvent();
        EvgenieMedia media = EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.EXTERN, EvgenieMedia.EnumMediaType.OTHER,
                null, null, newFile.getAbsolutePath());
        ContributionFactory.createMediaContribution(event.getId(), media,null, null);
    }

    /**
     * The destination is the captured folder plus the edit-text name. With promptOverwrite set and
     * an existing destination, nothing is copied: it returns null and shows dialog dialogType.
     * Otherwise it copies and returns the destination.
     */
    private File copySharedFile(boolean promptOverwrite, int dialogType) {
        ((ShareVisitAdapter)getListView().getAdapter()).getSelectedEvent();
        File visitFolder = AppUtils.getCapturedFolder();
        File srcFile = new File(sourcePath);
        EditText editText = (EditText) findViewById(R.id.editTextFileName);
        File dstFile = new File(visitFolder, editText.getText().toString());
        if (!promptOverwrite) {
            copyFile(srcFile, dstFile);
        } else if (dstFile.exists()) {
            dstFile = null;
            showDialog(dialogType);
        } else {
            copyFile(srcFile, dstFile);
        }
        return dstFile;
    }

    /**
     * Creates the destination if missing and copies the whole source through file channels. It
     * attaches the file to the event only after the transfer. Any exception is logged, which skips
     * the attach, and both channels are closed in finally.
     */
    private void copyFile(File srcFile, File dstFile) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            if (!dstFile.exists())
                dstFile.createNewFile();
            inChannel = new FileInputStream(
                    srcFile).getChannel();
            outChannel = new FileOutputStream(
                    dstFile).getChannel();

            // Transfers inChannel.size() bytes starting at position 0. FileOutputStream opened
            // without append truncates an existing file first, so an overwrite does not keep old
            // trailing bytes.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            attachFileToEvent(dstFile);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            // Close the channels
            try {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 1:
            case 2:
                AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(this);
                builder1.setMessage(Html.fromHtml("<font color='#000000'>The file exists, do you want to overwrite it?</font>"))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // dialog id 1 copies, dialog id 2 moves
                                if (id == 1) {
                                    // Copies again with prompting off, so the existing destination
                                    // is overwritten.
                                    copySharedFile(false, id);
                                } else if (id == 2) {
                                    File newFile = ShareActivity.this.copySharedFile(false, 2);
                                    if(newFile != null){
                                        (new File(sourcePath)).delete();
                                    }

                                }
                                // Finishes after either choice, whether or not the move deleted
                                // the source.
                                ShareActivity.this.finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Saying no keeps the activity open, so the user can change the
                                // name and import again.
                                dialog.cancel();
                            }
                        });
                dialog = builder1.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void animateTransition() {
        // Builds a new adapter, which reads all events from the repository, and sets single choice
        // mode on the list.
        final ListView listViewVisit = getListView();
        final ShareVisitAdapter adapter = new ShareVisitAdapter();
        listViewVisit.setAdapter(adapter);
        listViewVisit.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
}
