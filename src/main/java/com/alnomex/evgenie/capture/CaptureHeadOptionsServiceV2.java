/*
 * Runs a floating side panel of capture actions for a chosen visit, drawn as a window over other
 * apps. onCreate builds the panel, wires each action and adds it to the window manager;
 * onStartCommand then fills the visit spinner and decides which visit is current. The fields
 * selectedVisit and contributionId are shared with every click handler, which pass them to
 * CaptureLauncher and usually stop the service so the panel closes. Other code can reach a running
 * panel through the static messenger to refresh its recording indicator. Selection is remembered
 * across starts in default shared preferences under two keys.
 */
package com.alnomex.evgenie.capture;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.MeetingRecorder;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.CaptureLauncher;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptureHeadOptionsServiceV2 extends Service {
    static final Logger logger = LoggerFactory.getLogger(CaptureHeadOptionsServiceV2.class);
    /**
     * Holds the running service from onCreate to onDestroy and is cleared there.
     */
    private static CaptureHeadOptionsServiceV2 instance;
    /**
     * Static so sendRefreshMessage can reach the live service without a binding; it is null before
     * onCreate and after onDestroy.
     */
    public static Messenger messenger;

    private WindowManager windowManager;

    /**
     * Kept as a field so onConfigurationChanged can change its gravity and push it to the
     * already-added window.
     */
    private WindowManager.LayoutParams layoutParams;
    View overlayView;
    ImageView recordingImage;
    TextView recordingText;

    Context context;

    private Spinner visitSpinner;
    private EventSpinnerAdapter visitAdapter;
    /**
     * Current visit used by every capture action; while it is null those actions show a toast
     * instead of launching.
     */
    EvEvent selectedVisit;
    /**
     * Passed through to CaptureLauncher, and when set it makes loadVisits add a visit that is not
     * in the list.
     */
    String contributionId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // A START_STICKY restart can deliver a null intent, and then only the saved
            // preferences below supply a visit.
            if (intent != null) {
                selectedVisit = (EvEvent) intent.getSerializableExtra("com.alnomex.evgenie.EXTRA_VISIT");
                contributionId = intent.getStringExtra("com.alnomex.evgenie.EXTRA_CONTRIBUTION_ID");
            }

            // A visit from the intent wins and is saved; otherwise the one saved under
            // contributionSelectedVisit is looked up by id.
            if (selectedVisit == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String visitId = prefs.getString("contributionSelectedVisit", null);
                if (visitId == null) {
                    selectedVisit = null;
                } else {
                    selectedVisit = EventController2.findEvent(visitId);
                }
            } else {
                saveSelectedVisit(selectedVisit);
            }

            try {
                ArrayList<EvEvent> list = loadVisits();

                // Without a visit from the intent or from contributionSelectedVisit, the spinner's
                // last user choice is tried next. That choice is dropped if EventPermissions says
                // it may not be viewed.
                EvEvent visitToSelect = selectedVisit;
                if (visitToSelect == null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String visitId = prefs.getString("activeVisitSelected", null);
                    if (visitId != null) {
                        visitToSelect = EventController2.findEvent(visitId);
                        if (visitToSelect != null && !EventPermissions.canViewEvent(visitToSelect)) {
                            visitToSelect = null;
                        }
                    }
                }
                // Finds the candidate's position by id; selectedIndex stays -1 when there is no
                // candidate or it is not in the list.
                int selectedIndex = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (visitToSelect != null && list.get(i).getId().equals(visitToSelect.getId())) {
                        selectedIndex = i;
                        break;
                    }
                }
                visitSpinner = (Spinner) overlayView.findViewById(R.id.activeVisitsSpinner);

                // The adapter gets a copy of the list, but the listener reads the original. Both
                // share the same order, so positions map to the same visit.
                visitAdapter = new EventSpinnerAdapter(this, (ArrayList<EvEvent>) new ArrayList<>(list));
                visitSpinner.setAdapter(visitAdapter);

                // With no match, the first visit is chosen. An empty list reaches the else branch
                // with -1; the exception from get(-1) is caught below, and no listener is set.
                if (selectedIndex == -1 && list.size() > 0) {
                    visitSpinner.setSelection(0);
                    selectedVisit = list.get(0);
                } else {
                    visitSpinner.setSelection(selectedIndex);
                    selectedVisit = list.get(selectedIndex);
                }

                visitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long j) {
                        // A user's pick is stored under activeVisitSelected, not
                        // contributionSelectedVisit. It therefore only takes effect on a later
                        // start that brings no visit of its own.
                        selectedVisit = (EvEvent) list.get(position);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("activeVisitSelected", selectedVisit.getId());
                        editor.commit();
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } catch (Exception e) {
                logger.error("" + e.getMessage(), e);
            }

            // Runs even if the spinner setup above threw; it does nothing when the spinner or the
            // visit is null.
            selectVisitInSpinner(selectedVisit);

            Handler handler = new Handler();
            // After 600 ms the panel shows a start entry only while the app is not started.
            // Tapping that entry opens the app's launch activity. The handler is bound to the main
            // thread, where onStartCommand runs.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    try {
                        View startEvgenieLayout = overlayView.findViewById(R.id.layoutStartEvgenie);
                        if (SessionManager.getInstance().isAppStarted()) {
                            startEvgenieLayout.setVisibility(View.GONE);
                        } else {
                            startEvgenieLayout.setVisibility(View.VISIBLE);
                            startEvgenieLayout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                    startActivity(mStartActivity);
                                }

                            });
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }, 600);
        } catch (Exception e2) {
            logger.error(e2.getMessage());
        }
        // Asks the system to recreate the service after it is killed, which is the null-intent
        // case handled above.
        return START_STICKY;
    }

    /**
     * Matches by id rather than by object, so a visit loaded through another path still selects
     * its row; with no match the selection is left as it is.
     */
    private void selectVisitInSpinner(EvEvent eventToSelect) {
        if (visitSpinner != null && eventToSelect != null) {
            for (int i = 0; i < visitSpinner.getCount(); i++) {
                EvEvent evEvent = (EvEvent) visitSpinner.getItemAtPosition(i);
                if (evEvent.getId().equals(eventToSelect.getId())) {
                    visitSpinner.setSelection(i);
                    return;
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The messenger is created before the lost or suspended check, so it exists even when
            // no panel is built.
            messenger = new Messenger(new IncomingHandler());

            // On a lost or suspended device no window is added, and context and instance stay
            // unset.
            if (DeviceManager.isSuspended() || DeviceManager.isLostState()) {
                logger.warn("Device is lost or suspended");
                return;
            }

            context = this;
            instance = this;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayView = LayoutInflater.from(context).inflate(R.layout.visit_service_options_layout_v2, null);

            // getDimension returns pixels as a float, and the cast drops the fraction.
            int width = (int) (getResources().getDimension(R.dimen.capture_window_width));

            // Fixed width from resources, full height, not focusable and translucent.
            // The input-method animation makes the panel slide in and out.
            layoutParams = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            layoutParams.windowAnimations = android.R.style.Animation_InputMethod;

            try {
                recordingImage = (ImageView) overlayView.findViewById(R.id.recording_img);
                recordingText = (TextView) overlayView.findViewById(R.id.recording_tv);
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
            }


            try {
                ImageView closeImg = (ImageView) overlayView.findViewById(R.id.close_img);
                ImageView optionImg = (ImageView) overlayView.findViewById(R.id.options_img);

                View takePhotolayout = overlayView.findViewById(R.id.take_photo_layout);
                View takeVideoLayout = overlayView.findViewById(R.id.take_video_layout);
                View recordingLayout = overlayView.findViewById(R.id.recording_layout);
                overlayView.findViewById(R.id.scan_document_layout);
                overlayView.findViewById(R.id.scan_bc_layout);
                overlayView.findViewById(R.id.scan_signature_layout);
                View noteLayout = overlayView.findViewById(R.id.note_layout);
                View webCaptureLayout = overlayView.findViewById(R.id.web_capture_layout);
                View pickFileLayout = overlayView.findViewById(R.id.pick_file_layout);

                // Closing clears contributionSelectedVisit, so the next start without a visit
                // falls back to the spinner's remembered choice.
                closeImg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSelectedVisit(null);
                        stopService(new Intent(CaptureHeadOptionsServiceV2.this, CaptureHeadOptionsServiceV2.class));
                    }
                });

                optionImg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, "Not yet", Toast.LENGTH_SHORT).show();
                    }
                });

                // Each capture action below needs a selected visit. It hands that visit and
                // contributionId to CaptureLauncher, then stops this service, and onDestroy
                // removes the panel.
                takePhotolayout.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        if (selectedVisit != null) {
                            CaptureLauncher.startCapture(CaptureHeadOptionsServiceV2.this, selectedVisit, contributionId);
                            stopService(new Intent(CaptureHeadOptionsServiceV2.this, CaptureHeadOptionsServiceV2.class));
                        } else {
                            Toast.makeText(context, R.string.select_event_first_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                takeVideoLayout.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        if (selectedVisit != null) {
                            CaptureLauncher.startCaptureAction1001(CaptureHeadOptionsServiceV2.this, selectedVisit, contributionId);
                            stopService(new Intent(CaptureHeadOptionsServiceV2.this, CaptureHeadOptionsServiceV2.class));
                        } else {
                            Toast.makeText(context, R.string.select_event_first_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // While a recording runs, this stops it through startRecordingCapture and closes
                // the panel. Otherwise it starts one, and the panel stays open.
                recordingLayout.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        if (MeetingRecorder.isRecording()) {
                            startRecordingCapture(CaptureHeadOptionsServiceV2.this);
                            stopService(new Intent(CaptureHeadOptionsServiceV2.this, CaptureHeadOptionsServiceV2.class));
                        } else {
                            startSelectedCapture(CaptureHeadOptionsServiceV2.this);
                        }
                    }
                });

                noteLayout.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        if (selectedVisit != null) {
                            CaptureLauncher.startCaptureAction1005(CaptureHeadOptionsServiceV2.this, selectedVisit, contributionId);
                            stopService(new Intent(CaptureHeadOptionsServiceV2.this, CaptureHeadOptionsServiceV2.class));
                        } else {
                            Toast.makeText(context, R.string.select_event_first_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                webCaptureLayout.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        if (selectedVisit != null) {
                            CaptureLauncher.startCaptureAction1006(CaptureHeadOptionsServiceV2.this, selectedVisit, contributionId);
                            stopService(new Intent(CaptureHeadOptionsServiceV2.this, CaptureHeadOptionsServiceV2.class));
                        } else {
                            Toast.makeText(context, R.string.select_event_first_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                pickFileLayout.setOnClickListener(new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        if (selectedVisit != null) {
                            CaptureLauncher.startCaptureAction1009(CaptureHeadOptionsServiceV2.this, selectedVisit, contributionId);
                            stopService(new Intent(CaptureHeadOptionsServiceV2.this, CaptureHeadOptionsServiceV2.class));
                        } else {
                            Toast.makeText(context, R.string.select_event_first_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e2) {
                logger.error(e2.getMessage(), e2);
            }

            // The indicator and gravity are set before addView, so the first frame already has the
            // right look and position.
            updateRecordingIndicator();

            updateLayoutDirection();

            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e3) {
            logger.error(e3.getMessage(), e3);
        }
    }

    /**
     * Re-reads the layout rule and reapplies it, because changed gravity only reaches an attached
     * window through updateViewLayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            updateLayoutDirection();
            windowManager.updateViewLayout(overlayView, layoutParams);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Pins the container to the right edge for right-to-left locales and to the left
     * edge otherwise. Each branch clears the opposite rule with 0, because both rules at
     * once would stretch the view. Window gravity follows: TOP|RIGHT or TOP|LEFT.
     */
    private void updateLayoutDirection() {
        try {
            View windowView = overlayView.findViewById(R.id.container);
            RelativeLayout.LayoutParams windowViewLayoutParams = (RelativeLayout.LayoutParams) windowView.getLayoutParams();
            // The condition comes from AppUtils.shouldUsePortraitLayout and is checked twice, once
            // for the child rule and once for the window gravity.
            if (AppUtils.shouldUsePortraitLayout(context)) {
                windowViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                windowViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                windowViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                windowViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            windowView.setLayoutParams(windowViewLayoutParams);
            windowView.requestLayout();
            // Setting gravity alone does not move the window; callers follow with addView or
            // updateViewLayout.
            if (AppUtils.shouldUsePortraitLayout(context)) {
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            }


        } catch (Exception e2) {
            logger.error(e2.getMessage(), e2);
        }
    }

    /**
     * Returns events sorted by state. When both a selected visit and contributionId are set and
     * that visit's id is missing, the visit is put first. For example, list [A, B] with selected C
     * becomes [C, A, B].
     */
    private ArrayList<EvEvent> loadVisits() {
        EventController.getInstance();
        ArrayList<EvEvent> list = EventController.getEventsSortedByState();
        try {
            // Without a selected visit or a contributionId, the list is returned as loaded.
            if (!(selectedVisit == null || contributionId == null)) {
                boolean inList = false;
                Iterator<EvEvent> it = list.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (it.next().getId().equals(selectedVisit.getId())) {
                        inList = true;
                        break;
                    }
                }
                if (!inList) {
                    list.add(0, selectedVisit);
                }
            }
        } catch (Exception e22) {
            logger.error(e22.getMessage(), e22);
        }
        return list;
    }

    /**
     * Called once at creation and again for each refresh message, so the label always matches
     * MeetingRecorder's current state.
     */
    private void updateRecordingIndicator() {
        try {
            // Switches to the stop state while recording and back to the idle look otherwise.
            if (MeetingRecorder.isRecording()) {
                try {
                    recordingImage.setImageResource(R.drawable.ic_arc_menu_action_mic_muted_white);
                    recordingText.setText(getResources().getString(R.string.record__stop_recording));
                    recordingText.setTextColor(getResources().getColor(R.color.appThemeRed)); // stop recording;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            } else {
                recordingImage.setImageResource(R.drawable.ic_arc_menu_action_mic_white);
                recordingText.setText(getResources().getString(R.string.record__recording));
                recordingText.setTextColor(Color.parseColor("#d6d6d6"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing messenger makes later sendRefreshMessage calls do nothing instead of sending to
        // a destroyed service.
        messenger = null;
        instance = null;
        try {
            // overlayView is null when onCreate returned early, so no removal is tried then.
            if (overlayView != null) {
                this.windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Created on the main thread in onCreate, so its messages run there and may touch the panel's
     * views.
     */
    private final class IncomingHandler extends Handler {
        private IncomingHandler() {
        }

        IncomingHandler(byte b) {
            this();
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // 400 is the value sendRefreshMessage sends.
                case 400: {
                    updateRecordingIndicator();
                    return;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Stores the visit's id, or null to drop it. In SharedPreferences, putting null removes the
     * key, so a later getString returns its default. commit writes at once, before the call
     * returns.
     */
    final void saveSelectedVisit(EvEvent selectedVisit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (selectedVisit != null) {
            editor.putString("contributionSelectedVisit", selectedVisit.getId());
        } else {
            editor.putString("contributionSelectedVisit", null);
        }
        editor.commit();
    }

    /**
     * Asks the running service to redraw its recording indicator on the main thread; without a
     * running service there is nothing to redraw. Only a RemoteException is caught here.
     */
    public static void sendRefreshMessage() {
        try {
            Message msg = new Message();
            msg.what = 400;
            if (messenger != null)
                messenger.send(msg);
        } catch (RemoteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    // Called while a recording runs: resets the indicator and hands the visit to the launcher with the flag set
    private static void startRecordingCapture(CaptureHeadOptionsServiceV2 captureService) {
        // The idle look is restored first, so the panel shows the stopped state even if the launch
        // below fails.
        try {
            captureService.recordingImage.setImageResource(R.drawable.ic_arc_menu_action_mic_white);
            captureService.recordingText.setText(captureService.getResources().getString(R.string.record__recording));
            captureService.recordingText.setTextColor(Color.parseColor("#d6d6d6"));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        try {
            // Each step has its own catch, so a failure in updating the views does not stop the
            // launch.
            CaptureLauncher.startCaptureWithCallerFlag(captureService, captureService.selectedVisit, captureService.contributionId, true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    // Called when no recording runs: starts one for the selected visit
    private static void startSelectedCapture(CaptureHeadOptionsServiceV2 captureService) {
        try {
            if (captureService.selectedVisit != null) {
                // The service keeps running after this launch, unlike the other capture actions.
                CaptureLauncher.startCaptureAction1010(captureService, captureService.selectedVisit, captureService.contributionId);
            } else {
                Toast.makeText(captureService.context, R.string.select_event_first_msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e3) {
            logger.error(e3.getMessage(), e3);
        }
    }


}
