/*
 * Small status icon for one event's sync state. refresh stores the event id and a Handler, then
 * runs a BackgroundTask that reads the event's device data, the NotificationRepository entries and
 * the DocumentPushTracker. The chosen icon is posted back through the handler, so the image and
 * visibility change on that handler's thread. With a null Handler the state is still computed but
 * never shown.
 */
package com.alnomex.evgenie.listView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.notification.NotificationRepository;
import com.alnomex.evgenie.sync.DocumentPushTracker;
import com.alnomex.evgenie.task.BackgroundTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncPullPushImageView extends ImageView {

    static final Logger logger = LoggerFactory.getLogger(SyncPullPushImageView.class);
    String eventId;
    Handler handler;
    private EventsMaterialFragment fragment;

    public SyncPullPushImageView(final Context context) {
        super(context);
    }

    public SyncPullPushImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncPullPushImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The task reads the eventId and handler fields rather than the parameters, so a task that has
     * not yet reached those reads uses the values from the latest refresh call.
     */
    public final void refresh(final String eventId, Handler handler, EventsMaterialFragment eventsMaterialFragment) {
        this.eventId = eventId;
        this.handler = handler;
        this.fragment = eventsMaterialFragment;
        try {
            final BackgroundTask task = new BackgroundTask() {
                @Override
                public void run() {
                    final boolean isPending;
                    final boolean hasConflict;
                    final boolean hasNotifications;
                    try {
                        // A conflict flag on the device data overrides everything else. Without
                        // device data both isPending and hasConflict are false, though the push
                        // tracker is still checked below.
                        EventDeviceData data = DataAccess.getInstance().getEventDeviceData(SyncPullPushImageView.this.eventId);
                        if (data != null) {
                            if (data.isConflict()) {
                                isPending = false;
                                hasConflict = true;
                            } else {
                                // isPending is true when the repository holds at least one
                                // notification for the event; a list of size 1 is enough.
                                isPending = NotificationRepository.getNotificationsForEvent(SyncPullPushImageView.this.eventId).size() > 0;
                                hasConflict = false;
                            }
                        } else {
                            isPending = false;
                            hasConflict = false;
                        }
                        // hasNotifications comes from the push tracker and is set whatever the
                        // conflict state; a conflict still wins when the icon is picked.
                        hasNotifications = DocumentPushTracker.getInstance().hasDocument(SyncPullPushImageView.this.eventId);
                        try {
                            if (SyncPullPushImageView.this.handler != null) {
                                // The posted Runnable captures final copies of the three flags, so
                                // the icon shows the state read by this task even if another
                                // refresh runs meanwhile.
                                SyncPullPushImageView.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Priority: conflict icon first; then both flags give
                                            // the two-way arrows, isPending alone the downward
                                            // arrow and hasNotifications alone the upward arrow.
                                            // Visibility is only set when it differs.
                                            if (hasConflict) {  // conflict
                                                setImageResource(R.drawable.ic_sync_problem_yellow_600_18dp);
                                                if (getVisibility() != View.VISIBLE) {
                                                    setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                if (isPending && hasNotifications) {  // state up and state down
                                                    setImageResource(R.drawable.ic_compare_arrows_yellow_600_18dp_rotated);
                                                    if (getVisibility() != VISIBLE) {
                                                        setVisibility(VISIBLE);
                                                    }
                                                } else {
                                                    if (isPending) {  // state down
                                                        setImageResource(R.drawable.ic_arrow_downward_yellow_600_18dp);
                                                        if (getVisibility() != VISIBLE) {
                                                            setVisibility(View.VISIBLE);
                                                        }

                                                    } else if (hasNotifications) {  // state up
                                                        setImageResource(R.drawable.ic_arrow_upward_yellow_600_18dp);
                                                        if (getVisibility() != VISIBLE) {
                                                            setVisibility(View.VISIBLE);
                                                        }
                                                    } else {  // state none
                                                        // INVISIBLE rather than GONE keeps the icon's space
                                                        // in the layout, so the surrounding row does not
                                                        // shift when the state clears.
                                                        if (getVisibility() != View.INVISIBLE) {
                                                            setVisibility(INVISIBLE);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            logger.error(e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
            // Exceptions are logged at every level, from starting the task to setting the image,
            // so a failure leaves the previous icon in place.
            task.execute();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

}
