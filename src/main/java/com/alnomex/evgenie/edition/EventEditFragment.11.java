/*
 * Drives an event editing screen: it shows an event's details, the current participant's
 * invitation status and a map preview, and can fetch the device position by GPS. Getting a
 * position is a chain. startLocationUpdates registers a GpsLocationListener and a
 * GpsStatusListener. The status listener decides when a recent fix counts, stops updates and
 * passes lastLocation to onLocationRetrieved, which resolves an address asynchronously. The static
 * helpers take the fragment as an argument and read or write its package-visible fields directly,
 * so they share event, originalEvent, editable and creating with the instance. Tasks and the
 * script bridge touch views only on the UI thread.
 */
package com.alnomex.evgenie.edition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.device.DeviceParticipationActivity;
import com.alnomex.evgenie.invitation.InvitationHelper;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.GeoUtils;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class EventEditFragment extends Fragment implements View.OnClickListener, com.haarman.supertooltips.c.a_2,
        ConnectivityReceiver.ConnectivityListener, Observer {
    /**
     * Every catch block in this class logs through this logger and carries on rather than
     * rethrowing.
     */
    static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);
    RelativeLayout contentLayout;
    /**
     * While true, openParticipation skips refreshActions before launching the participation
     * screen.
     */
    boolean creating = false;
    boolean editable = false;
    /**
     * Working copy shown and edited; reloadEvent replaces it with originalEvent.clone().
     */
    EvEvent event;
    ImageView avatarView;
    /**
     * Event as loaded by EventController; invitation lookups in showInvitationStatus read this
     * object, not the working copy.
     */
    EvEvent originalEvent;
    /**
     * Set to true in startLocationUpdates just before location updates are requested.
     */
    boolean gpsListening;
    private GpsStatusListener gpsFixListener;

    /**
     * Compared with SystemClock.elapsedRealtime() in the status listener, so it must be recorded
     * on that same clock.
     */
    long lastFixTime;
    Location lastLocation;
    /**
     * Set by the first-fix event, then recomputed on every satellite status update while
     * lastLocation is non-null.
     */
    private boolean gpsFixed;
    private ImageView fellowImage;
    /**
     * Written by the script bridge; it picks the street view icon and whether fellowImage is
     * clickable.
     */
    private boolean gpsSubscribed;
    /**
     * Bitmap currently shown in avatarView; it is recycled before a new one replaces it.
     */
    private Bitmap photoBitmap;
    /**
     * Its annotated methods are callable from page script; WebView delivers those calls off the UI
     * thread, so view changes are posted with runOnUiThread.
     */
    public final class StreetviewBridge {
        public StreetviewBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public final void echo() {
            // Only writes a debug log entry, with no effect on state.
            Log.d("JavascriptChecker", "javascript called");
        }

        @JavascriptInterface
        public final void hasStreetview() {
            pushStreetviewState(true);
        }

        @JavascriptInterface
        public final void hasNotStreetview() {
            pushStreetviewState(false);
        }

        @JavascriptInterface
        private void pushStreetviewState(final boolean subscribe) {
            // The field is read later inside the posted Runnable, so the UI shows whatever value
            // the field holds when the Runnable runs, not necessarily this call's argument.
            gpsSubscribed = subscribe;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (gpsSubscribed) {
                            fellowImage.setImageResource(R.drawable.ic_action_street_act);
                            fellowImage.setClickable(true);
                        } else {
                            fellowImage.setImageResource(R.drawable.ic_action_street_inact);
                            fellowImage.setClickable(false);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });
        }

        private final Context context;
    }

    /**
     * Plain int constants 1 to 4 rather than an enum.
     */
    static final class OverlapLevel {
        protected OverlapLevel() {
        }

        public static final int FIRST = 1;
        public static final int BLUE = 2;
        public static final int ORANGE = 3;
        public static final int FOURTH = 4;
        private static final int[] ALL = new int[]{FIRST, BLUE, ORANGE, FOURTH};

        /** Returns a copy of all levels. */
        public static int[] values() {
            // Returns a clone so callers cannot change the shared ALL array.
            return (int[]) ALL.clone();
        }
    }
    private ImageView alarmIcon;
    /**
     * Expects an EvEvent as the first parameter, fetches a static map image for its coordinates in
     * the background and installs it in avatarView on the UI thread.
     */
    public final class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
        private Bitmap loadedBitmap = null;

        @Override
        protected final Bitmap doInBackground(Object[] params) {
            return loadBitmap(params);
        }
        @Override
        protected final void onPostExecute(Bitmap result) {
            // A failed fetch yields null, and then the current image is left as it is.
            if (null != result && avatarView != null) {
                try {
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (photoBitmap != null) {
                        // The old bitmap is freed here, so nothing else may still be drawing it.
                        photoBitmap.recycle();
                    }
                    photoBitmap = result;
                    avatarView.setImageBitmap(photoBitmap);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        /**
         * A wrong parameter type, a null location or a fetch failure is logged, and the method
         * returns loadedBitmap, which stays null when it was never assigned.
         */
        private Bitmap loadBitmap(Object... params) {
            try {
                final EvEvent event = (EvEvent) params[0];
                loadedBitmap = fetchStaticMap(event.getLocation().getLatitude(), event.getLocation().getLongitude());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            return loadedBitmap;
        }
    }

    /**
     * doInBackground does no work, so the task's effect is onPostExecute: once the task has run,
     * it shows the location preview on the UI thread.
     */
    private final class LocationUpdateTask extends AsyncTask<Object, Void, Void> {
        private LocationUpdateTask() {
        }

        @Override
        protected final Void doInBackground(Object... arg0) {
            return null;
        }
        @Override
        protected final void onPostExecute(Void result) {
            try {
                if (isConnected() && event != null && event.getLocation() != null) {
                    // The coordinates are checked for null separately because the location may be
                    // set with one or both still missing.
                    if (event.getLocation().getLatitude() != null && event.getLocation().getLongitude() != null) {
                        showLocationPreview(event.getLocation().getLatitude(), event.getLocation().getLongitude());
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    ViewGroup rootView;
    TextView responseText;
    private LocationListener locationListener;
    private final class GpsStatusListener implements GpsStatus.Listener {
        private GpsStatusListener() {
        }

        @Override
        public final void onGpsStatusChanged(final int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsFixed = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // a fix only counts while the last location is less than three seconds old
                    if (lastLocation != null) {
                        // Example: lastFixTime 10000 and elapsedRealtime 12500 give 2500 < 3000,
                        // so gpsFixed is true; at 13000 the gap is 3000 and gpsFixed turns false.
                        gpsFixed = (SystemClock.elapsedRealtime() - lastFixTime < 3000);
                    }
                    if (gpsFixed) {
                        if (null != lastLocation) {
                            // Updates are stopped before the location is reported, so later
                            // listener callbacks do not report it again.
                            stopLocationUpdates();
                            onLocationRetrieved(EventEditFragment.this, lastLocation);
                            refreshLocationViews();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    View invitationPanel;
    TextView originParticipationText;
    TextView missedParticipationText;
    EnumInvitationResponse invitationResponse;

    /**
     * The panel is shown only when there is a current participant and originalEvent carries an
     * invitation. A missing participant, no invitation or any exception hides it.
     */
    static void showInvitationStatus(EventEditFragment fragment, EnumInvitationResponse response) {
        try {
            AddressBookPersonEntry entry = fragment.getCurrentParticipant();
            if (entry != null) {
                if (InvitationHelper.getInvitation(fragment.originalEvent) != null) {
                    fragment.invitationPanel.setVisibility(View.VISIBLE);
                    // An explicit response is stored on the fragment and labelled. A null response
                    // clears the label and falls back to the stored response for the visibility
                    // decision below.
                    if (response != null) {
                        fragment.invitationResponse = response;
                        fragment.refreshInvitationResponse();
                        fragment.responseText.setText(AppUtils.getResponseLabel(fragment.invitationResponse));
                        if (fragment.originParticipationText != null) {
                            fragment.originParticipationText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        fragment.responseText.setText("");
                    }
                    if (response == null) {
                        response = fragment.getInvitationResponse();
                    }
                    // The origin text is hidden once a real answer exists; null or NO_RESPONSE
                    // keeps it visible.
                    if (response != null && response != EnumInvitationResponse.NO_RESPONSE) {
                        fragment.originParticipationText.setVisibility(View.GONE);
                    } else {
                        fragment.originParticipationText.setVisibility(View.VISIBLE);
                    }
                    // Any participation type other than these three leaves missedParticipationText
                    // unchanged.
                    if (entry.getParticipationType() == EnumParticipationType.MANDATORY) {
                        fragment.missedParticipationText.setText(fragment.getResources()
                                .getString(R.string.participant_status_mandatory));
                    } else if (entry.getParticipationType() == EnumParticipationType.OPTIONAL) {
                        fragment.missedParticipationText.setText(fragment.getResources()
                                .getString(R.string.participant_status_optional));
                    } else if (entry.getParticipationType() == EnumParticipationType.FYI) {
                        fragment.missedParticipationText.setText(fragment.getResources()
                                .getString(R.string.participant_status_fyi));
                    }
                } else {
                    fragment.invitationPanel.setVisibility(View.GONE);
                }
            } else {
                fragment.invitationPanel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            fragment.invitationPanel.setVisibility(View.GONE);
        }
    }

    /**
     * With GPS off, asks the user. Yes goes to EnableGeolocationListener, and no has no listener,
     * so the dialog just closes. With GPS on, calls locateDevice at once.
     */
    static void checkGeolocation(EventEditFragment fragment) {
        try {
            if (!fragment.isGpsEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getActivity().getResources()
                        .getString(R.string.dialog_geolocation_title));
                builder.setMessage(fragment.getActivity().getResources()
                        .getString(R.string.dialog_geolocation_msg));
                builder.setNegativeButton(fragment.getActivity().getResources()
                        .getString(R.string.dialog_no), null);
                builder.setPositiveButton(fragment.getActivity().getResources()
                        .getString(R.string.dialog_yes), new EnableGeolocationListener(fragment));
                builder.show();
            } else {
                fragment.locateDevice();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The view must contain an ok_textView. Only its clickability and text colour change, so the
     * disabled state is both visual and functional.
     */
    static void setOkButtonEnabled(EventEditFragment fragment, View view, boolean enabled) {
        if (enabled) {
            view.setClickable(true);
            ((TextView) view.findViewById(R.id.ok_textView))
                    .setTextColor(fragment.getResources().getColor(R.color.appThemeGreen));
        } else {
            view.setClickable(false);
            ((TextView) view.findViewById(R.id.ok_textView))
                    .setTextColor(fragment.getResources().getColor(R.color.appTheme_GrayText));
        }
    }

    /**
     * Archived events only show a message. Otherwise the event's cache is cleared and the event is
     * passed as an extra, and the result comes back under request code 8.
     */
    static void openParticipation(EventEditFragment fragment) {
        try {
            if (fragment.event.isArchived()) {
                fragment.showArchivedMessage();
            } else {
                if (!fragment.creating) {
                    fragment.refreshActions();
                }
                Intent intent = new Intent(fragment.getActivity().getApplicationContext(),
                        DeviceParticipationActivity.class);
                fragment.event.clearCache();
                intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT", fragment.event);
                fragment.startActivityForResult(intent, 8);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reloads from the controller, rebuilds the working copy, redraws, fades the root view out
     * through FadeOutListener and refreshes actions. A failure part way leaves the earlier
     * assignments in place.
     */
    static void reloadEvent(EventEditFragment fragment) {
        try {
            fragment.originalEvent = EventController.loadEvent(fragment.event);
            fragment.event = fragment.originalEvent.clone();
            fragment.editable = true;
            fragment.showEvent();
            Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.fade_out_mine);
            animation.setAnimationListener(new FadeOutListener(fragment));
            fragment.rootView.startAnimation(animation);
            fragment.refreshActions();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The toast and animated icon sit in their own try block, so a failure there, such as a
     * drawable that is not an AnimationDrawable, still lets the location request go ahead.
     */
    static void startLocationUpdates(EventEditFragment fragment) {
        LocationManager manager = null;
        try {
            try {
                Toast.makeText(fragment.getActivity(), R.string.waiting_for_location, Toast.LENGTH_LONG).show();
                fragment.alarmIcon.setImageResource(R.drawable.waiting_for_location_animated);
                ((AnimationDrawable) fragment.alarmIcon.getDrawable()).start();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            manager = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
            fragment.locationListener = new GpsLocationListener(fragment);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        try {
            fragment.gpsListening = true;
            // Zero minimum time and zero minimum distance ask for every update the GPS provider
            // produces.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, fragment.locationListener);
            // The status listener is added after the location request; it is what stops updates
            // once a fix is recent enough.
            fragment.gpsFixListener = fragment.new GpsStatusListener();
            manager.addGpsStatusListener(fragment.gpsFixListener);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Feedback errors are caught separately so address resolution still runs.
     * GeoUtils.resolveAddress reports back through AddressResolvedCallback rather than returning a
     * result here.
     */
    static void onLocationRetrieved(EventEditFragment fragment, Location location) {
        try {
            try {
                Toast.makeText(fragment.getActivity(), R.string.location_retreived, Toast.LENGTH_LONG).show();
                fragment.alarmIcon.setImageResource(R.drawable.ic_my_location_blue_500_24dp);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            GeoUtils.resolveAddress(location.getLatitude(), location.getLongitude(),
                    new AddressResolvedCallback(fragment));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
