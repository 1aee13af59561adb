/*
 * Captures one or more still photos with the legacy Camera API and keeps their file paths in the
 * launching intent's EXTRA_RESULT_LIST. That list is the state shared by the JPEG callback, the
 * delete button and the finish button. A shot runs from the shutter button, through optional
 * autofocus and takePicture, to the JPEG callback, which writes the file and switches the
 * ViewAnimator to the finish buttons. Continue or delete go back to the shot buttons and restart
 * the preview, which takePicture stops. Finish returns the intent itself as the result, or, when
 * EXTRA_EXECUTE_RESULT_HERE is set, shows an options dialog that closes the screen on any choice.
 */
package com.alnomex.evgenie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class TakePhotoActivity extends Activity {

    private final Logger logger = LoggerFactory.getLogger(TakePhotoActivity.class);

    /**
     * Read from EXTRA_VISIT_ID in onCreate and passed to EventController2.findEvent before each
     * file is written.
     */
    private String visitId;

    /**
     * Created in onCreate and torn down in onDestroy; its camera field is used for focusing,
     * capturing and restarting the preview.
     */
    CameraPreview cameraPreview;
    ImageView shutterButton;
    /**
     * When true, the finish button opens the options dialog for result types 3 and 4 instead of
     * finishing straight away.
     */
    boolean executeResultHere;

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            logger.debug("onShutter'd");
        }
    };

    /**
     * Raw data is ignored; only the JPEG callback below writes a file.
     */
    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            logger.debug("onPictureTaken - raw");
        }
    };

    /**
     * Runs after each capture with the JPEG bytes: it picks a file name, writes the bytes, appends
     * the path to EXTRA_RESULT_LIST on the activity's intent and shows the finish buttons. A write
     * failure is logged and shown as a toast, and the path is not added because the exception
     * comes before the list update.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            FileOutputStream outStream;
            try {
                String fileId;
                EventController2.findEvent(visitId);
                // A missing type defaults to 1, which takes the IMG_ prefix; types 4, 3 and 5 map
                // to DOC_, CRD_ and SIG_.
                int resultType = getIntent().getIntExtra("com.alnomex.evgenie.EXTRA_RESULT_TYPE", 1);

                if (resultType == 4) {
                    fileId = "DOC_";
                } else if (resultType == 3) {
                    fileId = "CRD_";
                } else if (resultType == 5) {
                    fileId = "SIG_";
                } else {
                    fileId = "IMG_";
                }
                ToggleButton singleMultiplePageSwitch = (ToggleButton) findViewById(R.id.buttonSingleMultiple);
                ArrayList<String> existingFiles = getIntent().getStringArrayListExtra("com.alnomex.evgenie.EXTRA_RESULT_LIST");
                String newFileName;
                // In multi-page mode the pages take their base name from the first stored file.
                // Example: a first entry ending in DOC_A.jpg with two entries stored gives
                // existKey DOC_A (substring cuts the last four characters, the .jpg) and page
                // number 003, so the new file is DOC_A__p003.jpg in the captured folder. The first
                // page keeps its own name without a __p suffix.
                if (resultType == 4 &&
                        singleMultiplePageSwitch.isChecked() &&
                        existingFiles != null &&
                        existingFiles.size() > 0) {
                    String[] existingResultParts = existingFiles.get(0).split(File.separator);
                    String existKey = existingResultParts[existingResultParts.length - 1];
                    existKey = existKey.substring(0, existKey.length() - 4);
                    String fileNumber = String.format("%03d", existingFiles.size() + 1);
                    newFileName = AppUtils.getCapturedFolder()
                            + File.separator
                            + existKey
                            + "__p" + fileNumber
                            + ".jpg";
                } else {
                    // Otherwise the name is the prefix plus a timestamp with one-second
                    // resolution, so two captures in the same second get the same path.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    newFileName = AppUtils.getCapturedFolder()
                            + File.separator
                            + fileId
                            + sdf.format(new Date()) + ".jpg";
                }
                File newFile = new File(newFileName);
                outStream = new FileOutputStream(newFile);
                // The finally block closes the stream even if write throws; the exception still
                // reaches the catch blocks below.
                try {
                    outStream.write(data);
                } finally {
                    outStream.close();
                }
                // The list is read again and stored back with putExtra so the intent holds the
                // updated list for the delete and finish handlers; a null list starts empty.
                ArrayList<String> resultFiles = getIntent().getStringArrayListExtra("com.alnomex.evgenie.EXTRA_RESULT_LIST");
                if (resultFiles == null) {
                    resultFiles = new ArrayList<>();
                }
                resultFiles.add(newFileName);
                getIntent().putExtra("com.alnomex.evgenie.EXTRA_RESULT_LIST", resultFiles);

                ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator);
                // Switches only if the finish buttons are not already showing, since a second
                // showNext would move past them.
                if (viewAnimator.getCurrentView().getId() != R.id.layoutFinishButtons) {
                    viewAnimator.showNext();
                }
                logger.debug("onPictureTaken - wrote bytes: " + data.length);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage(), e);
                Toast.makeText(TakePhotoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                Toast.makeText(TakePhotoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            logger.debug("onPictureTaken - jpeg");
        }
    };

    /**
     * Reads the extras, places the camera preview and wires every control; any exception during
     * setup is logged and closes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.take_photo_activity);

            visitId = getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
            executeResultHere = getIntent().getBooleanExtra("com.alnomex.evgenie.EXTRA_EXECUTE_RESULT_HERE", false);
            int resultType = getIntent().getIntExtra("com.alnomex.evgenie.EXTRA_RESULT_TYPE", 1);

            cameraPreview = new CameraPreview(TakePhotoActivity.this, resultType);
            RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            FrameLayout previewFrameLayout = (FrameLayout) findViewById(R.id.preview);
            previewFrameLayout.setLayoutParams(previewLayoutParams);
            previewFrameLayout.addView(cameraPreview);
            previewFrameLayout.setClickable(true);
            previewFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        cameraPreview.camera.autoFocus(new Camera.AutoFocusCallback(){
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                // Tapping the preview only focuses; no picture is taken.
                            }
                        });
                    } catch (Exception e){
                        logger.error(e.getMessage(), e);
                    }
                }
            });

            shutterButton = (ImageView) findViewById(R.id.buttonClick);
            shutterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Below Lollipop the picture is taken in the autofocus callback, once focusing
                    // ends, and the return skips the direct capture. If autoFocus throws, control
                    // falls through to capture without focusing. From Lollipop on, the capture
                    // runs at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        try {
                            cameraPreview.camera.autoFocus(new Camera.AutoFocusCallback(){
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    ToggleButton singleMultiplePageSwitch = (ToggleButton) findViewById(R.id.buttonSingleMultiple);
                                    singleMultiplePageSwitch.setEnabled(false);
                                    cameraPreview.camera.takePicture(
                                            shutterCallback, rawPictureCallback, jpegPictureCallback);
                                }
                            });
                            return;
                        } catch (Exception e){
                            logger.error(e.getMessage(), e);
                        }
                    }
                    // Disabling the switch once capture starts keeps the single or multiple page
                    // mode, and with it the file naming, fixed for the rest of the session.
                    ToggleButton singleMultiplePageSwitch = (ToggleButton) findViewById(R.id.buttonSingleMultiple);
                    singleMultiplePageSwitch.setEnabled(false);
                    cameraPreview.camera.takePicture(
                            shutterCallback, rawPictureCallback, jpegPictureCallback);
                }
            });

            ToggleButton singleMultiplePageSwitch = (ToggleButton) findViewById(R.id.buttonSingleMultiple);
            // Only result type 4 uses the switch: it starts in multi-page mode there, and for
            // every other type it is unchecked and hidden.
            if (resultType == 4) {
                singleMultiplePageSwitch.setChecked(true);
            } else {
                singleMultiplePageSwitch.setChecked(false);
                singleMultiplePageSwitch.setVisibility(View.INVISIBLE);
            }
            singleMultiplePageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String message;
                    if (isChecked) {
                        message = getResources().getString(R.string.photo__msg_scan_doc_multi_pages);
                    } else {
                        message = getResources().getString(R.string.photo__msg_scan_doc_single_page);
                    }
                    Toast.makeText(TakePhotoActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });

            // The finish, continue and delete buttons are looked up inside the view with id
            // layout.
            ViewGroup layoutFinishButtons = (ViewGroup) findViewById(R.id.layout);
            Button buttonFinish = (Button) layoutFinishButtons.findViewById(R.id.buttonFinish);
            buttonFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleButton singleMultiplePageSwitch = (ToggleButton) findViewById(R.id.buttonSingleMultiple);
                    // The page mode and the collected list go back in the launching intent itself,
                    // which is set as the RESULT_OK data before any dialog appears.
                    getIntent().putExtra("com.alnomex.evgenie.EXTRA_MULTIPLE_PAGES", singleMultiplePageSwitch.isChecked());
                    TakePhotoActivity.this.setResult(RESULT_OK, getIntent());
                    Intent intent = getIntent();
                    // With executeResultHere false the activity just finishes. Otherwise type 4
                    // shows the dialog with the page mode and extra options and type 3 shows it
                    // without them. Any other type, or an empty list, leaves the activity open
                    // with the result already set.
                    if (executeResultHere){
                        int resultType = getIntent().getIntExtra("com.alnomex.evgenie.EXTRA_RESULT_TYPE", 1);
                        ArrayList<String> resultFileList = intent.getStringArrayListExtra("com.alnomex.evgenie.EXTRA_RESULT_LIST");
                        if (resultType == 4){
                            boolean multiplePages = intent.getBooleanExtra("com.alnomex.evgenie.EXTRA_MULTIPLE_PAGES", true);
                            if (resultFileList != null && resultFileList.size() > 0) {
                                showResultOptions(resultFileList, multiplePages, true);
                            }
                        } else if (resultType == 3){
                            if (resultFileList != null && resultFileList.size() > 0) {
                                showResultOptions(resultFileList, false, false);
                            }
                        }
                    } else {
                        finish();
                    }
                }
            });
            Button buttonContinue = (Button) layoutFinishButtons.findViewById(R.id.buttonContinue);
            buttonContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator);
                    // Goes back to the shot buttons and restarts the preview so another picture
                    // can be taken; the captured file is kept.
                    if (viewAnimator.getCurrentView().getId()!=R.id.layoutShotButtons) {
                        viewAnimator.showNext();
                    }
                    cameraPreview.camera.startPreview();
                }
            });
            Button buttonDelete = (Button) layoutFinishButtons.findViewById(R.id.buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator);
                    if (viewAnimator.getCurrentView().getId()!=R.id.layoutShotButtons) {
                        viewAnimator.showNext();
                    }
                    // Removes only the latest capture: its file is passed to
                    // GeneralUtils.deleteSecurely, its path is dropped from the list, and the list
                    // is stored back on the intent.
                    ArrayList<String> resultFiles = getIntent().getStringArrayListExtra("com.alnomex.evgenie.EXTRA_RESULT_LIST");
                    if (resultFiles.size() > 0) {
                        GeneralUtils.deleteSecurely(new File(resultFiles.get(resultFiles.size() - 1)));
                        resultFiles.remove(resultFiles.size() - 1);
                    }
                    getIntent().putExtra("com.alnomex.evgenie.EXTRA_RESULT_LIST", resultFiles);
                    cameraPreview.camera.startPreview();
                }
            });

            logger.debug("onCreate'd");
        } catch (Exception e){
            logger.error(e.getMessage(), e);
            finish();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally skips saving instance state.
    }

    /**
     * Builds a single-choice dialog of three options for the given file list; choosing any item
     * dismisses it, builds file URIs for the paths and finishes the activity. With
     * showAdditionalOptions the multiple-pages flag goes into the bundle and the list is cleared
     * before finishing; the two branches also use different title resources.
     */
    final void showResultOptions(ArrayList<String> resultFileList, boolean multiplePages, boolean showAdditionalOptions){
        AlertDialog optionDialog = null;
        Bundle args = new Bundle();
        args.putStringArrayList("com.alnomex.evgenie.KEY_RESULT_FILE_NAME_LIST", resultFileList);
        if (showAdditionalOptions) {
            args.putBoolean("com.alnomex.evgenie.KEY_MULTIPLE_PAGES", multiplePages);

            final ArrayList<String> fileNameList = args.getStringArrayList("com.alnomex.evgenie.KEY_RESULT_FILE_NAME_LIST");
            args.getBoolean("com.alnomex.evgenie.KEY_MULTIPLE_PAGES", false);
            if (fileNameList != null && fileNameList.size() > 0) {

                AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(this);
                selectDialogBuilder.setTitle(R.string.options);
                String[] itemArray = new String[]{
                        getResources().getString(R.string.photo_recognize_now),
                        getResources().getString(R.string.photo_recognize_background),
                        getResources().getString(R.string.photo_ignore)
                };

                // A checked item of -1 shows the list with nothing preselected.
                selectDialogBuilder.setSingleChoiceItems(itemArray, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int item) {
                        dialog.dismiss();
                        ArrayList<Uri> capturedFileUris = new ArrayList<>();
                        for (int i=0; i<fileNameList.size(); i++) {
                            capturedFileUris.add(Uri.fromFile(new File(fileNameList.get(i))));
                        }
                        fileNameList.clear();
                        finish();
                    }
                });

                optionDialog = selectDialogBuilder.create();
            }
        } else {

            args.putStringArrayList("com.alnomex.evgenie.KEY_RESULT_FILE_NAME_LIST", resultFileList);
            final ArrayList<String> fileNameList = args.getStringArrayList("com.alnomex.evgenie.KEY_RESULT_FILE_NAME_LIST");

            if (fileNameList != null && fileNameList.size() > 0) {

                AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(this);
                selectDialogBuilder.setTitle(getResources().getString(R.string.dialog_title_options));
                String[] itemArray = new String[]{
                        getResources().getString(R.string.photo_recognize_now),
                        getResources().getString(R.string.photo_recognize_background),
                        getResources().getString(R.string.photo_ignore)
                };

                selectDialogBuilder.setSingleChoiceItems(itemArray, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int item) {
                        dialog.dismiss();
                        ArrayList<Uri> capturedFileUris = new ArrayList<>();
                        for (int i=0; i<fileNameList.size(); i++){
                            capturedFileUris.add(Uri.fromFile(new File(fileNameList.get(i))));
                        }
                        finish();
                    }
                });

                optionDialog = selectDialogBuilder.create();
            }
        }
        optionDialog.show();
    }

    /**
     * Passes camera teardown to the preview's surfaceDestroyed with its own holder, then drops the
     * reference. Any failure, including a preview that was never created because onCreate failed
     * early, is only logged, so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {

        try {
            cameraPreview.surfaceDestroyed(cameraPreview.holder);
            cameraPreview = null;
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }

        super.onDestroy();

    }

}
