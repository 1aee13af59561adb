/*
 * Shows a draggable floating head over other apps as a window added through the WindowManager, and
 * keeps its vertical position in shared preferences. onCreate builds the layout parameters, snaps
 * the head to a screen edge, restores the saved y position, attaches a touch listener and adds the
 * view. The listener drives each gesture: touch down records the start, moves drag the window and
 * start a separate close-head service, and lifting either opens an options service, removes the
 * head when dropped on the close target, or snaps it to the nearest edge. One layoutParams object
 * is shared by onCreate, the listener, onConfigurationChanged and snapToSide.
 */
package com.alnomex.evgenie.capture;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptureHeadService extends Service {

    private static final Logger logger = LoggerFactory.getLogger(CaptureHeadService.class);

    /**
     * Returned by onBind; HeadBinder declares no members, so a bound client gets only the Binder
     * itself.
     */
    private final IBinder binder = new HeadBinder();
    private final Random random = new Random();

    private Context appContext;
    private WindowManager windowManager;
    private View headView;
    private ImageView headImage;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Pixel sizes read from dimension resources in onCreate; the contact test in the touch
     * listener combines them with the display size to place the close target at the bottom centre
     * of the screen.
     */
    private int headWidth, headHeight, closeLayoutHeight;
    /**
     * True once a drag has started the close-head service and until a lift or cancel stops it, so
     * repeated move events start it only once per gesture.
     */
    private boolean closeHeadShown;

    /**
     * Static, but rewritten on every onCreate: 4dp vertically and 50dp horizontally, so a touch
     * counts as moved far more easily along the vertical axis.
     */
    private static int touchSlopY, touchSlopX;

    private Animation shakeAnimation;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        closeHeadShown = false;

        closeLayoutHeight = (int) getResources().getDimension(R.dimen.visit_service_close_layout_height);

        headWidth = (int) getResources().getDimension(R.dimen.xxlarge_icon_size);
        headHeight = (int) getResources().getDimension(R.dimen.normal_icon_size);

        touchSlopY = AppUtils.dpToPx(4);
        touchSlopX = AppUtils.dpToPx(50);

        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        headView = LayoutInflater.from(this).inflate(R.layout.visit_service_layout, null);
        headImage = (ImageView) headView.findViewById(R.id.visitService_img);

        // params to make the view float-able
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                // view won't receive key events (i.e. the user can interact with the app
                // behind this head)
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Top-left gravity makes x and y absolute offsets from the screen's top-left corner, which
        // the drag arithmetic and the edge snapping rely on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Runs before addView, so only layoutParams and the image change here and no
        // updateViewLayout is needed. Because x starts at 0, this changes something only when the
        // portrait layout applies.
        snapToSide();
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Restores the y saved at the end of the last drag; 200 pixels is used when nothing has
        // been saved yet. x is not restored, it always comes from snapToSide.
        int yPos = defaultPrefs
                .getInt(
                        appContext.getResources().getString(R.string.key_pref_chat_head_y_pos),
                        200
                );
        layoutParams.y = yPos;

        headView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state held by the listener: the window position and raw touch point at
            // ACTION_DOWN, whether the touch passed the slop, and whether a sync was active when
            // it began.
            private int startX, startY;
            private float startRawX, startRawY;
            boolean moved = false;
            boolean locked = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // if the icon at the bottom of the screen comes into contact with the cap.
                    boolean contact = false;
                    {
                        Display display = windowManager.getDefaultDisplay();

                        Point size = new Point();
                        display.getSize(size);
                        int screenWidth = size.x;
                        int screenHeight = size.y;

                        // Tests the position from before this event's move, since the switch
                        // updates layoutParams afterwards. Vertically the bottom of the head must
                        // lie in a band headWidth tall centred closeLayoutHeight/2 above the
                        // screen's bottom edge; horizontally, with a 1080-pixel-wide screen and
                        // headWidth 120, x must be at least 480 and x plus headHeight below 600.
                        contact = layoutParams.y + headHeight >= screenHeight - (closeLayoutHeight + headWidth) / 2
                                && layoutParams.y + headHeight < screenHeight - (closeLayoutHeight - headWidth) / 2
                                && layoutParams.x >= screenWidth / 2 - headWidth / 2
                                && layoutParams.x + headHeight < screenWidth / 2 + headWidth / 2;
                    }

                    // change the looks of the icon
                    getHeadImage().setImageResource(R.drawable.chathead_full);

                    // start the vibrator if contact is detected
                    if (!locked && contact) {
                        // Runs on every event while in contact, so holding the head over the
                        // target keeps restarting the 500 ms vibration. Because this check runs
                        // before the switch, on a down event locked still holds the previous
                        // gesture's value.
                        vibrator.vibrate(500);
                    }
                    // cancel vibration if no contact (detected).
                    else {
                        vibrator.cancel();
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Reset for each new gesture; the sync state is sampled once here and
                            // holds until the next down event.
                            moved = false;

                            locked = AppUtils.isSyncActive();

                            startX = layoutParams.x;
                            startY = layoutParams.y;
                            startRawX = event.getRawX();
                            startRawY = event.getRawY();

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // has the user moved the icon at all?
                            if (Math.abs(startRawY - event.getRawY()) >= touchSlopY || Math
                                    .abs(startRawX - event.getRawX()) >= touchSlopX) {
                                moved = true;
                            }

                            // show red cap if there's no background sync
                            if (!closeHeadShown && !locked) {
                                startService(new Intent(getApplicationContext(), CaptureCloseHeadService.class));
                                closeHeadShown = true;
                            }
                            // move icon
                            layoutParams.x = startX + (int) (event.getRawX() - startRawX);
                            // The new position is the start position plus the raw finger delta, so
                            // the head follows the finger without drift: starting at x 0 and
                            // moving the finger from raw x 50 to 170 gives x 120.
                            layoutParams.y = startY + (int) (event.getRawY() - startRawY);

                            try {
                                // A failed update is logged and the gesture goes on, with
                                // layoutParams already holding the new position.
                                windowManager.updateViewLayout(headView, layoutParams);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage() + "", ex);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // if not moved, show options
                            if (!moved) {
                                // A tap, or a drag that stayed under both slops, opens the options
                                // service and leaves the head where it was.
                                startService(new Intent(
                                                getApplicationContext(),
                                                CaptureHeadOptionsServiceV2.class
                                        )
                                );
                            } else {
                                // remove chat head when contact is detected.
                                if (!locked && contact) {
                                    // Dropping on the close target ends the head through AppUtils
                                    // and also stops any options service left open.
                                    AppUtils.stopCaptureHead();
                                    stopService(new Intent(
                                                    CaptureHeadService.this,
                                                    CaptureHeadOptionsServiceV2.class
                                            )
                                    );
                                    // remove from UI if not in app
                                    if (!AppUtils.isAppInForeground(appContext)) {
                                        AppUtils.hideChatHeadPreference(appContext);
                                    }
                                } else // otherwise, move icon to side.
                                {
                                    Display display = windowManager.getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    int width = size.x;
                                    // Snaps to the nearer half of the screen: with width 1080, x
                                    // 600 goes to 1080 with the right-facing image and x 400 goes
                                    // to 0 with the left-facing one.
                                    if (layoutParams.x > width / 2) {
                                        layoutParams.x = width;
                                        headImage.setImageResource(R.drawable.chathead_right);
                                    } else {
                                        layoutParams.x = 0;
                                        headImage.setImageResource(R.drawable.chathead_left);
                                    }

                                    try {
                                        // Only y is stored, since x is set from the edge on
                                        // creation; commit writes synchronously on the thread
                                        // handling the touch.
                                        windowManager.updateViewLayout(headView, layoutParams);
                                        // save icon position
                                        SharedPreferences defaultPrefs = PreferenceManager
                                                .getDefaultSharedPreferences(appContext);
                                        SharedPreferences.Editor prefsEditor = defaultPrefs.edit();
                                        prefsEditor
                                                .putInt(
                                                        appContext
                                                        .getResources()
                                                                .getString(
                                                                        R.string
                                                                                .key_pref_chat_head_y_pos
                                                                ),
                                                        layoutParams.y
                                                );
                                        prefsEditor.commit();
                                    } catch (Exception ex) {
                                        logger.error(ex.getMessage() + "", ex);
                                    }
                                }
                            }

                        // a cancelled gesture neither opens the options nor drops the head: it
                        // only stops the vibrator and the close head
                        case MotionEvent.ACTION_CANCEL:
                            // stop chat head vibrator
                            vibrator.cancel();
                            // stop close head
                            stopService(new Intent(
                                            CaptureHeadService.this,
                                            CaptureCloseHeadService.class
                                    )
                            );
                            // ACTION_UP has no break and falls through into this case, so every
                            // lift also stops the vibrator and the close-head service; clearing
                            // the flag lets the next drag start that service again.
                            closeHeadShown = false;

                            break;
                        // Other actions are not consumed and leave closeHeadShown and the
                        // vibrator as they are.
                        default:
                            return false;
                    }

                    // Consuming down, move, up and cancel keeps the rest of each gesture coming to
                    // this listener.
                    return true;
                } catch (Exception ex) {
                    // Any exception in the handler is logged and the event is reported as not
                    // handled.
                    logger.error(ex.getMessage(), ex);
                }
                return false;
            }
        });

        try {
            // On either failure below the error is only logged and shown as a toast; the service
            // itself keeps running without a visible head.
            windowManager.addView(headView, layoutParams);
        } catch (WindowManager.BadTokenException badToken) {
            logger.error("Failed to display EvGenie's head! Missing permission?", badToken);
            Toast
                    .makeText(
                            getApplicationContext(),
                            "Failed to display EvGenie's head! Missing permission?",
                            Toast.LENGTH_LONG
                    )
                    .show();
        } catch (SecurityException se) {
            logger.error("Failed to display EvGenie's head! Missing permission?", se);
            Toast
                    .makeText(
                            getApplicationContext(),
                            "Failed to display EvGenie's head! Missing permission?",
                            Toast.LENGTH_LONG
                    )
                    .show();
        }
    }

    private ImageView getHeadImage() {
        // Finds the image view in headView when the field is unset; headView must already be
        // inflated for this to work.
        if (headImage == null) {
            headImage = (ImageView) headView.findViewById(R.id.visitService_img);
        }
        return headImage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // snap the head to its side again after switching to landscape or portrait
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The window is updated only when snapToSide actually moved the head, so a head
            // already on the correct edge triggers no layout update.
            if (snapToSide()) {
                try {
                    windowManager.updateViewLayout(headView, layoutParams);
                } catch (Exception ex) {
                    logger.error(ex.getMessage() + "", ex);
                }
            }
        }
    }

    /**
     * Puts the head on the right edge, with x equal to the display width, when the portrait layout
     * applies, and otherwise on the left edge at x 0, swapping the image to match. Returns true
     * when x was changed and the image set; exceptions are logged.
     */
    private boolean snapToSide() {
        boolean changed = false;
        try {
            if (AppUtils.shouldUsePortraitLayout(appContext)) {
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                if (layoutParams.x != width) {
                    layoutParams.x = width;
                    getHeadImage().setImageResource(R.drawable.chathead_right);
                    changed = true;
                }
            } else {
                if (layoutParams.x != 0) {
                    layoutParams.x = 0;
                    getHeadImage().setImageResource(R.drawable.chathead_left);
                    changed = true;
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return changed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the close-head service, which a drag may have left running, then detaches the head
        // window; a failed removal is only logged.
        stopService(new Intent(this, CaptureCloseHeadService.class));

        try {
            if (headView != null) {
                windowManager.removeView(headView);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Empty Binder subclass, so binding gives clients no methods to call on this service.
     */
    public final class HeadBinder extends Binder {

    }
}
