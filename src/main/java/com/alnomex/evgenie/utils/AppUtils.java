/*
 * Static helpers used across the app for screen metrics and density conversion, for starting or
 * stopping background services based on device and event state, for decoding bitmap thumbnails
 * with power-of-two subsampling and rotating them by EXIF data, for reading and writing the system
 * contacts provider, for geocoding through an HTTP JSON web service, and for formatting dates,
 * addresses and ellipsized text. The capture-head decision and geocoding run their checks or
 * requests inside AsyncTask background work and act on the main thread afterwards, so their
 * results arrive later through a callback or a service change rather than as a return value.
 * Relative times are measured against the estimated server time from ServerTimeFacade rather than
 * the device clock. The only mutable state the methods use is the atomic counter behind
 * nextRequestCode; many of the other methods get their context from EvgenieApplication instead of
 * a parameter.
 */
package com.alnomex.evgenie.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.alnomex.evgenie.DeviceRemoteManagementService;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.capture.CaptureHeadService;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.permissions.LocationPermissions;
import com.alnomex.evgenie.sync.ServerTimeFacade;
import com.alnomex.evgenie.animation.ActivityTransitions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AppUtils.class);
    /**
     * Next request code to hand out; starts at 1 and is advanced only by nextRequestCode, which
     * keeps it within 1..0xFFFFFF.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(1);
    private static Boolean cachedValue = null;


    /**
     * Hands out request codes 1, 2, 3 and so on, returning the value that was current before the
     * increment. After 0xFFFFFF (16777215) the counter wraps back to 1, so codes stay positive and
     * fit in 24 bits.
     */
    public static int nextRequestCode() {
        int prev;
        int next;
        // The compare-and-set loop retries if another thread advanced the counter between the read
        // and the write, so two concurrent callers never receive the same code from one step.
        do {
            prev = requestCounter.get();
            next = prev + 1;
            if (next > 0xFFFFFF) {
                next = 1;
            }
        } while (!requestCounter.compareAndSet(prev, next));
        return prev;
    }

    /**
     * Runs the remote management service only while the device is in the lost state and stops it
     * otherwise, so calling this after any state change brings the service into line with that
     * state.
     */
    public static void syncDeviceRemoteService() {

        try {
            boolean shouldStart = DeviceManager.isLostState();

            if(shouldStart)
                EvgenieApplication.getInstance().startService(new Intent(EvgenieApplication.getInstance(), DeviceRemoteManagementService.class));
            else
                EvgenieApplication.getInstance().stopService(new Intent(EvgenieApplication.getInstance(), DeviceRemoteManagementService.class));

        } catch (Exception e) {
            // Any failure, including one from DeviceManager, is logged and swallowed, leaving the
            // service as it was.
            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Width in pixels of the activity's default display as reported by Display.getSize, so it
     * follows the current rotation.
     */
    public static int getScreenWidth(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        return size.x;
    }

    /**
     * Same measurement as getScreenWidth but through the application context's window manager,
     * usable where no Activity is available.
     */
    public static int getDisplayWidth(){
        WindowManager wm = (WindowManager) EvgenieApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;

    }

    /**
     * Relaunches the app's launcher activity with FLAG_ACTIVITY_CLEAR_TASK so the existing task is
     * cleared first; if the package has no launch intent, the resulting exception is logged and
     * nothing happens.
     */
    public static void restartApp(){
        try {
            Intent i = EvgenieApplication.getInstance().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(EvgenieApplication.getInstance().getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            EvgenieApplication.getInstance().startActivity(i);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; a failure such as no activity able to handle the
     * URI is logged with its message only, without a stack trace.
     */
    public static void openUrl(Context context, String url){


        try {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            context.startActivity(browse);

        } catch (Exception e) {
            LOG.error(e.getMessage());
        }

    }

    /**
     * Converts density-independent pixels to pixels using the app's display metrics, truncating
     * the result: for example 10 dp at density 1.5 gives 15 px, and 3 dp gives 4 px because 4.5 is
     * cut down.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = EvgenieApplication.getAppContext().getResources().getDisplayMetrics();
        int px=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, displayMetrics);
        return px;
    }

    /**
     * Applies the slide-in-from-right transition to the activity; a null activity is ignored and
     * transition errors are only logged.
     */
    public static void initActivityHelper(Activity activity) {
        if(activity!=null)
            try {
                ActivityTransitions activityTransitions=new ActivityTransitions();
                activityTransitions.slideInFromRight(activity);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

    }

    /**
     * Writes false under the chat-head visibility key that isChatHeadVisible reads; commit writes
     * synchronously on the calling thread.
     */
    public static void hideChatHeadPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getResources().getString(R.string.key_pref_chat_head_visibility), false);

        editor.commit();

    }

    /**
     * Reads the same preference key hideChatHeadPreference writes; with no stored value the
     * default is false, so the head counts as hidden until something sets it to true.
     */
    public static boolean isChatHeadVisible(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        return prefs.getBoolean(EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_chat_head_visibility), false);
    }

    /**
     * Decides whether the capture head should show off the main thread, then starts or stops
     * CaptureHeadService in onPostExecute on the main thread; the caller returns immediately and
     * gets no result.
     */
    public static void startCaptureHead(){


        try {

            new android.os.AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return shouldShowHead();
                }

                @Override
                protected void onPostExecute(Object result) {
                    // The decision from shouldShowHead is never null, so the unboxing in the test
                    // below is sound.
                    Boolean show = (Boolean)result;
                    super.onPostExecute(show);
                    try {

                        if (show)
                            EvgenieApplication.getAppContext().startService(new Intent(EvgenieApplication.getAppContext(), CaptureHeadService.class));
                        else
                            stopCaptureHead();

                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }

                }

                // A suspended or lost device hides the head before any event lookup; otherwise the
                // head shows only when EventController reports events.
                private Boolean shouldShowHead() {
                    boolean shouldStart;

                    try{

                        if(DeviceManager.isSuspended() || DeviceManager.isLostState()){
                            return false;

                        }else{
                            shouldStart = EventController.getInstance().hasEvents();
                        }

                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                        // A failure while checking state shows the head rather than hiding it.
                        return true;
                    }
                    return shouldStart;
                }

            }.execute();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }




    }

    /**
     * Synchronous version of startCaptureHead with the same decision rules, including showing the
     * head when the state check throws; it runs EventController.hasEvents on the caller's thread.
     */
    public static void updateCaptureHead(){

        boolean shouldStart;
        try{
            if(DeviceManager.isSuspended() || DeviceManager.isLostState())
                shouldStart = false;
            else
                shouldStart = EventController.getInstance().hasEvents();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            shouldStart = true;
        }
        try {
            if(shouldStart)
                EvgenieApplication.getAppContext().startService(new Intent(EvgenieApplication.getAppContext(), CaptureHeadService.class));
            else
                stopCaptureHead();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Stopping a service that is not running is harmless, so this is also called when the head was
     * never started.
     */
    public static void stopCaptureHead(){

        try {
            EvgenieApplication.getAppContext().stopService(new Intent(EvgenieApplication.getAppContext(), CaptureHeadService.class));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Decodes the image file twice: first only its bounds, then the pixels with a power-of-two
     * sample size so the larger side ends up at or below size. Returns null when the file is
     * missing or decoding fails.
     */
    public static Bitmap loadThumbnail(String path, int size) {
        Bitmap bitmap = null;
        try {
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, o);
            // The bounds pass consumes the stream, so the file is opened again below for the pixel
            // pass.
            fis.close();
            float w = 0.0f;
            float h = 0.0f;
            w = (float)o.outWidth;
            h = (float)o.outHeight;

            if (w > 0 && h > 0)
            {
                // height of the picture scaled to the specified width
                h = h * size / w;
            } else {
                // When the bounds could not be read, w stays 0 and h becomes size, so neither test
                // below passes and the image is decoded at full scale.
                h = size;
            }
            // inSampleSize is a power of 2
            int scale = 1;
            if (h > size || w > size) {
                // Finds the smallest power of two that brings max(h, w) down to size: for a
                // 4000x3000 image and size 200, h becomes 150, log(200/4000)/log(0.5) is about
                // 4.32, which rounds up to 5, so scale is 32 and the decoded width is 125.
                scale = (int) Math.pow(2.0,(int)Math.ceil(Math.log(size / (double)Math.max(h, w)) /
                        Math.log(0.5)));
            }
            LOG.info("###### MediaCache getThumbnailFromBitmap Scale : "+scale);

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = false;
            option.inSampleSize= scale;
            FileInputStream fis2 = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis2, null, option);
            fis2.close();

        }catch (FileNotFoundException e)
        {
            LOG.error(e.getMessage(), e);
            bitmap = null;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            bitmap = null;
        }


        return bitmap;
    }

    /**
     * Stream version of loadThumbnail with the same sample-size computation; the stream is marked,
     * read once for bounds, then reset and decoded again. It must support mark and reset,
     * otherwise reset throws and the result is null. The stream is closed only on success.
     */
    public static Bitmap decodeThumbnail(InputStream inputStream, int size) {
        Bitmap bitmap = null;
        try {
            // Marking with Integer.MAX_VALUE keeps the whole bounds pass rewindable, so reset
            // below returns to the first byte.
            inputStream.mark(Integer.MAX_VALUE);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, o);
            float w = 0.0f;
            float h = 0.0f;
            w = (float)o.outWidth;
            h = (float)o.outHeight;

            if (w > 0 && h > 0)
            {
                // height of the picture scaled to the specified width
                h = h * size / w;
            } else {
                h = size;
            }
            // inSampleSize is a power of 2
            int scale = 1;
            if (h > size || w > size) {
                scale = (int) Math.pow(2.0,(int)Math.ceil(Math.log(size / (double)Math.max(h, w)) /
                        Math.log(0.5)));
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = false;
            option.inSampleSize= scale;
            inputStream.reset();
            bitmap = BitmapFactory.decodeStream(inputStream, null, option);
            inputStream.close();

        }catch (FileNotFoundException e)
        {
            LOG.error(e.getMessage(), e);
            bitmap = null;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            bitmap = null;
        }


        return bitmap;
    }

    /**
     * Resizes to newWidth while keeping the aspect ratio: an 800x600 bitmap scaled to 400 gives
     * 400x300. A bitmap reporting zero size is scaled to a square, and a null bitmap or a failure
     * in createScaledBitmap gives null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth) {

        int newHeight = 0;
        Bitmap scaledBitmap = null;

        try {

            float width = bitmapToScale.getWidth();
            float height = bitmapToScale.getHeight();
            if(width>0 && height>0)
                newHeight = (int) (newWidth * height / width);
            else
                newHeight = newWidth;

            // Filtering is off, so the resize uses nearest-neighbour sampling.
            scaledBitmap = Bitmap.createScaledBitmap(bitmapToScale, newWidth, newHeight, false);

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return scaledBitmap;
    }



    /**
     * Returns true as soon as any process in the running-process list has the same name as this
     * package, and false if none does.
     */
    public static boolean isAppInForeground(Context context) {
        boolean isInForeground = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = activityManager
                .getRunningAppProcesses();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).processName
                    .equals(context.getPackageName())) {
                isInForeground = true;
                break;
            }
        }
        return isInForeground;
    }

    /**
     * Reports SessionManager's sync flag, falling back to false when that call throws.
     */
    public static boolean isSyncActive() {
        boolean isSyncActive = false;

        try {
            isSyncActive = SessionManager.getInstance().isSyncActive();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

        return isSyncActive;
    }

    /**
     * Inserts one device-local contact in a single batch: a raw contact with no account, then
     * name, phone and email rows linked to it. Failures are logged and not reported to the caller.
     */
    public static void saveContact(Context context, AddressBookPersonEntry contact) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Create new raw contact
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Insert contact name data
        operations
                .add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                contact.getNickname())
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                contact.getName())
                        .build());

        // Insert phone number
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                        contact.getNumber())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME).build());
        // Insert email
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.getEmail())
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());

        // Create the contacts
        try {
            // Batch operations go to the contacts provider under its authority,
            // com.android.contacts.
            context.getContentResolver().applyBatch("com.android.contacts", operations);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Maps the handed-mode setting to a layout choice: 1 gives true, 2 gives false, any unlisted
     * value keeps the initial true, and 3 decides from the display rotation.
     */
    public static boolean shouldUsePortraitLayout(Context context){

        int dev_setting = EvgenieApplication.getInstance().getHandedMode();
        boolean hand_mode = true;
        switch (dev_setting)
        {

            case 1:
                hand_mode = true;
                break;
            case 2:
                hand_mode = false;
                break;
            case 3:
            {
                // This resource value only survives for ROTATION_90, where it is inverted, and for
                // ROTATION_270, where it is kept; for example an xlarge device at ROTATION_90
                // gives false.
                hand_mode = context.getResources().getBoolean(R.bool.isXlargeDevice);
                final WindowManager windowManager = (WindowManager) context.
                        getSystemService(Context.WINDOW_SERVICE);

                // Display.getOrientation returns the rotation as one of the Surface.ROTATION_
                // constants, which the inner switch matches.
                int orientation = windowManager.getDefaultDisplay().getOrientation();

                switch (orientation)
                {
                    case Surface.ROTATION_0:
                        hand_mode = true;
                        break;
                    case Surface.ROTATION_90:
                        hand_mode = !hand_mode;
                        break;
                    case Surface.ROTATION_180:
                        hand_mode = false;
                        break;
                    case Surface.ROTATION_270:
                        break;
                    default:
                        hand_mode = true;
                        break;
                }

                break;
            }
            default:
                break;
        }

        return hand_mode;

    }

    public static boolean isLegacyMode() {
       return false;
    }

    /**
     * Returns a copy rotated or mirrored to match the file's EXIF orientation tag. When a new
     * bitmap is made the input is recycled, so callers must use only the returned bitmap. An
     * unreadable file, an orientation of normal, or an unknown value returns the input untouched.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, String filePath) {

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }

        // If the EXIF data could not be read, the orientation is treated as 0, which falls to the
        // default case and returns the bitmap unchanged.
        int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                0) : 0;
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // Do nothing. The original image is fine.
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // A rotation of -90 degrees is the same as the 270-degree clockwise turn the tag
                // names.
                m.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setRotate(180);
                // Rotating 180 degrees and then mirroring horizontally yields a vertical flip.
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        // If creating the transformed copy fails, the input bitmap has not yet been recycled and
        // is returned as it is.
        try {
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            bitmap.recycle();
            return bmp;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return bitmap;
    }

    // Centers the text in an area of height given by refSize, using the font
    // size given by paint.
    public static int getTextBaselineOffset(int refSize, Paint paint) {
        // Example: refSize 100 with ascent -30 and descent 10 gives a text center of -10, so the
        // baseline is placed at 50 - (-10) = 60; the compound subtraction truncates the float
        // result to an int.
        int offset = refSize / 2;
        float activeCenter = (paint.descent() + paint.ascent()) / 2;
        offset -= activeCenter;
        return offset;
    }

    /**
     * Callback interface for {@link AppUtils#reverseGeocode(double, double,
     * com.alnomex.evgenie.utils.AppUtils.GeocodeCallback)} and
     * {@link AppUtils#geocodeAddress(String,
     * com.alnomex.evgenie.utils.AppUtils.GeocodeCallback)}.
     */
    public static interface GeocodeCallback {
        /**
         * Callback method for geocoding operations.
         *
         * @param addresses The addresses that correspond to the query.
         */
        void onGeocoded(List<Address> addresses);
    }

    /**
     * Get a (<em>approximated</em>) textual address from the given geographical
     * point location. Only the first result is delivered.
     *
     * @param latitude The latitude of the geographical point.
     * @param longitude The longitude of the geographical point.
     * @param callback Receives the first resolved address.
     */
    public static void reverseGeocode(final double latitude, final double longitude,
                                      final GeocodeCallback callback) {
        // The language parameter takes the default locale's country code.
        String sensor = "true";
        String language = Locale.getDefault().getCountry(); // FIXME: use better language detection
        String query = getGoogleServicesUrl() + "/maps/api/geocode/json?latlng=" +
                "%1$f,%2$f&sensor=" + sensor + "&language=" + language;
        // Formatting with Locale.ENGLISH keeps a dot as the decimal separator whatever the device
        // locale; %f prints six decimals, so 48.8566, 2.3522 becomes 48.856600,2.352200.
        String url = String.format(Locale.ENGLISH, query, latitude, longitude);
        fetchAddresses(url, 1, callback);
    }

    /**
     * Scheme and host of Google's web services, from the default preferences (a stand-in server's
     * URL may be set there).
     */
    public static String getGoogleServicesUrl() {
        // When no URL is stored under the preference key, the public maps.googleapis.com host over
        // plain HTTP is used.
        return PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext())
                .getString("key_pref_google_services_url", "http://maps.googleapis.com");
    }

    /**
     * Geocode the given query and deliver the corresponding location points.
     * Delivers up to 5 located points.
     *
     * @param query The query to resolve.
     * @param callback Receives the list of resolved geographical addresses.
     */
    public static void geocodeAddress(String query, final GeocodeCallback callback) {
        try {
            // The query is URL-encoded before formatting; because it is passed as a format
            // argument, percent signs produced by encoding are inserted literally and not read as
            // format specifiers.
            query = URLEncoder.encode(query, "UTF-8");
            String language = Locale.getDefault().getCountry(); // FIXME: use better language detection
            String url = getGoogleServicesUrl() + "/maps/api/geocode/json?address=%s&sensor="
                    + "true&language=" + language;
            url = String.format(Locale.getDefault(), url, query);
            fetchAddresses(url, 5, callback);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /*
     * Perform the geocoding request against the Google web service in the
     * background and deliver up to maxResults addresses to the callback.
     */
    private static void fetchAddresses(final String url,
                                       final int maxResults, final GeocodeCallback callback) {
        // The HTTP request runs in doInBackground off the main thread; the callback is invoked
        // from onPostExecute on the main thread.
        AsyncTask t = new AsyncTask() {
            @Override
            protected List<Address> doInBackground(final Object[] params) {
                return geocode();
            }

            @Override
            protected void onPostExecute(final Object addresses) {
                List<Address> addrs = (List<Address>) addresses;
                super.onPostExecute(addrs);
                // The callback receives null when the request or JSON parsing fails before the
                // list is created, an empty list when the status is not OK or there are no
                // results, and a partial list if a later result fails to parse, since entries
                // added before the failure are kept.
                callback.onGeocoded(addrs);
            }

            private List<Address> geocode() {
                HttpGet getRequest = new HttpGet(url);
                HttpClient client = new DefaultHttpClient();
                List<Address> addresses = null;
                try {
                    HttpResponse response = client.execute(getRequest);
                    HttpEntity entity = response.getEntity();
                    final Reader reader =
                            new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                    final StringBuilder sb = new StringBuilder();
                    final char[] buffer = new char[1024];
                    int read;
                    // Reads the whole response body in chunks of 1024 chars before parsing it as
                    // one JSON object.
                    while ((read = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, read);
                    }
                    reader.close();
                    JSONObject object = new JSONObject(sb.toString());
                    addresses = new ArrayList<Address>();
                    if ("OK".equalsIgnoreCase(object.getString("status"))) {
                        JSONArray results = object.getJSONArray("results");
                        int max = Math.min(results.length(), maxResults);
                        for (int i = 0; i < max; i++) {
                            JSONObject current = results.getJSONObject(i);
                            String addressString = current.getString("formatted_address");
                            Address address = new Address(Locale.getDefault());
                            address.setAddressLine(0, addressString);
                            JSONObject geometry = current.getJSONObject("geometry");
                            JSONObject location = geometry.getJSONObject("location");
                            address.setLatitude(location.getDouble("lat"));
                            address.setLongitude(location.getDouble("lng"));
                            addresses.add(address);
                        }
                    }
                } catch (ClientProtocolException e) {
                    LOG.error(e.getMessage(), e);
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                } catch (JSONException e) {
                    LOG.error(e.getMessage(), e);
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                } finally {
                    // The client's connections are shut down in every case, after success and
                    // after any caught failure.
                    client.getConnectionManager().shutdown();
                }
                return addresses;
            }
        };
        t.execute();
    }


    /**
     * Returns the captured-files folder under the app cache directory, named by a string resource,
     * and creates it if it is missing; the mkdirs result is not checked.
     */
    public static File getCapturedFolder(){

        File capturedDir = new File(EvgenieApplication.getAppContext().getCacheDir(), EvgenieApplication.getAppContext().getResources().getText(R.string.captured_folder).toString());

        if (!capturedDir.exists())
            capturedDir.mkdirs();

        return capturedDir;
    }

    /**
     * Used only for its side effect of creating the folder; the returned File is discarded.
     */
    public static void createCapturedFolder(){
        getCapturedFolder();


    }

    // Copies src into dst; returns false when src does not exist.
    public static boolean copyFile(File src, File dst) throws IOException {
        boolean copied;
        if (!src.exists()) {
            copied = false;
        } else {
            // The input channel is opened before the try so the finally below can close it even if
            // opening dst throws; dst is overwritten if it exists.
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try {
                outChannel = new FileOutputStream(dst).getChannel();
                if (outChannel != null && inChannel != null)
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
            } finally {
                // The nested finally closes the output channel even if closing the input channel
                // throws.
                try {
                    if (inChannel != null)
                        inChannel.close();
                } finally {
                    if (outChannel != null)
                        outChannel.close();
                }
            }
            copied = true;
        }
        return copied;
    }

    /**
     * Collects the email addresses stored for the contact's id in the contacts provider, then
     * appends the entry's own email if it is non-blank and not already listed. An entry with a
     * null id gives an empty array without a query.
     */
    public static String[] getEmails(AddressBookPersonEntry contactPersonEntry){
        String[] emails;

        if (contactPersonEntry.getId() != null) {

            ArrayList<String> emailAddresses = new ArrayList<String>();
            ContentResolver cr = EvgenieApplication.getAppContext().getContentResolver();

            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactPersonEntry.getId()}, null);
            while (cursor.moveToNext()) {
                emailAddresses.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            }

            boolean mayAdd = false;
            if(contactPersonEntry.getEmail()!=null && !"".equals(contactPersonEntry.getEmail().trim())) {
                mayAdd=true;
                for (String e : emailAddresses) {
                    // Matching is exact and case-sensitive, so an address that differs only in
                    // case is added a second time.
                    if (e.equals(contactPersonEntry.getEmail()))
                        mayAdd = false;
                }
                if(mayAdd)
                    emailAddresses.add(contactPersonEntry.getEmail());
            }
            cursor.close();

            emails = emailAddresses.toArray(new String[emailAddresses.size()]);
        } else
            emails = new String[0];

        return emails;

    }

    /**
     * Same procedure as getEmails for phone numbers: provider numbers first, then the entry's own
     * number if non-blank and not already present.
     */
    public static String[] getPhoneNumbers(AddressBookPersonEntry contactPersonEntry){
        String[] phoneNumbers;

        if (contactPersonEntry.getId() != null) {

            ArrayList<String> phoneNumbersAddresses = new ArrayList<String>();
            ContentResolver cr = EvgenieApplication.getAppContext().getContentResolver();

            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactPersonEntry.getId()}, null);
            while (cursor.moveToNext()) {
                phoneNumbersAddresses.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }


            boolean mayAdd = false;
            if(contactPersonEntry.getNumber()!=null && !"".equals(contactPersonEntry.getNumber().trim())) {
                mayAdd=true;
                for (String e : phoneNumbersAddresses) {
                    // Comparison is on the raw strings, so the same number in different
                    // formatting, such as with or without spaces, appears twice.
                    if (e.equals(contactPersonEntry.getNumber()))
                        mayAdd = false;
                }
                if(mayAdd)
                    phoneNumbersAddresses.add(contactPersonEntry.getNumber());
            }

            cursor.close();

            phoneNumbers = phoneNumbersAddresses.toArray(new String[phoneNumbersAddresses.size()]);
        } else
            phoneNumbers = new String[0];

        return phoneNumbers;

    }

    /**
     * Get if a date is today or not.
     *
     * @param date The date to test.
     * @return {@code true} if the date is today. Else return {@code false}.
     */
    public static boolean isToday(final Date date) {
        // Both dates are compared by day of year and year in the default time zone, so a date just
        // past local midnight counts as the next day.
        Calendar mustBeToday = Calendar.getInstance();
        mustBeToday.setTime(date);

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        return mustBeToday.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                mustBeToday.get(Calendar.YEAR) == today.get(Calendar.YEAR);
    }

    /**
     * Scales the value according to the scaling factor of the current device. E.g., if the
     * device's factor is 1.5 then 2 will be scaled to 3 and 3 will be scaled to 4.
     * @param context Any context valid for the device.
     * @param value The value to be scaled.
     * @return The scaled value.
     */
    public static int scaleByDensity(Context context, int value) {
        int scaledValue;
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float scale = dm.density;
            // The cast truncates toward zero, so negative values move toward zero as well.
            scaledValue = (int)(value * scale);
        } else {
            scaledValue = value;
        }
        return scaledValue;
    }

    /**
     * Get day of week offset,
     * corresponding to the current default time-zone.
     * The first day of the week might be different.
     *
     * @param date A date in this week.
     * @return An integer [0, 6] that represents the offset of the given date.
     */
    public static int getDayOfWeekOffset(final Date date) {
        // Example: with Monday as the first day of the week and a Wednesday date, firstCalendar
        // moves to the Monday of that week, then steps to Tuesday and Wednesday, giving an offset
        // of 2; the loop runs at most six steps.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTime(date);
        // Setting DAY_OF_WEEK to the locale's first day keeps the week, so the walk starts at the
        // start of the date's own week.
        firstCalendar.set(Calendar.DAY_OF_WEEK, firstCalendar.getFirstDayOfWeek());
        int offset = 0;
        while (firstCalendar.get(Calendar.DAY_OF_WEEK) != calendar.get(Calendar.DAY_OF_WEEK)) {
            offset++;
            firstCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return offset;
    }


    public static String formatDate(Date date, DateFormat simpleDateFormat) {

        // Uses the given absolute format when GeneralUtils.isMoreThanSixDaysApart reports true
        // against the estimated server time, and a relative span such as 3 hours ago otherwise.
        return GeneralUtils.isMoreThanSixDaysApart(date, new Date(ServerTimeFacade.estimateServerTime())) ?
                simpleDateFormat.format(date) :
                AppUtils.formatRelativeTime(date);
    }

    public static String formatAddress(Address address) {
        String value = "";
        for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
            value += address.getAddressLine(i);
            value += ", ";
        }
        value += address.getAddressLine(address.getMaxAddressLineIndex()) ;

        return value;
    }



    /**
     * Returns a formatted relative string of the given dated according to
     * {@code DateUtils#getRelativeTimeSpanString(long, long, long)}.
     *
     * @param receivedDate Received date to format
     * @return Relative time span string of the given date.
     */
    public static String formatRelativeTime(final Date receivedDate) {
        // The reference time is the estimated server time, not the device clock, so a wrongly set
        // device clock does not shift the relative text.
        Date estimatedServerDate = new Date(ServerTimeFacade.estimateServerTime());
        long dateTime = receivedDate.getTime();
        long now = estimatedServerDate.getTime();
        // A minimum resolution of 0 allows the finest granularity, so recent dates can be reported
        // in seconds.
        return DateUtils.getRelativeTimeSpanString(dateTime, now, 0).toString();
    }



    //---------------------------------------------
    // OCR Utils
    //---------------------------------------------
    public static File getTessDataDir() {

        // The OCR work directory lives under the app cache directory with a name from a string
        // resource; it and its tessdata subfolder are created when missing.
        File workDir = new File(EvgenieApplication.getAppContext().getCacheDir(), EvgenieApplication.getAppContext().getResources().getText(R.string.work_path).toString());
        if (!workDir.exists())
            workDir.mkdirs();

        File tessDir = new File(workDir, "tessdata");
        if (!tessDir.exists())
            tessDir.mkdir();

        //Add tess data folder
        File tessDataDir = new File(workDir, "tessdata");
        if (!tessDataDir.exists()) {
            tessDataDir.mkdir();
        }

        return tessDataDir;
    }

    /**
     * Returns latitude and longitude from the first non-null last known fix, walking the enabled
     * providers from the end of the list. Without location permission, or with no fix from any
     * provider, the result is 0, 0, which callers cannot tell apart from a real position at those
     * coordinates.
     */
    public static double[] getLastKnownLocation() {
        double[] myLatLng = new double[2];

        if(LocationPermissions.hasLocationPermission()) {
            LocationManager lm = (LocationManager) EvgenieApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers;
            providers = lm.getProviders(true);
            android.location.Location loc = null;
            for (int i = providers.size() - 1; i >= 0; i--) {
                loc = lm.getLastKnownLocation(providers.get(i));
                if (loc != null) break;
            }

            if (loc != null) {
                myLatLng[0] = loc.getLatitude();
                myLatLng[1] = loc.getLongitude();
            }
        } else {
            myLatLng = new double[]{0, 0};
        }

        return myLatLng;
    }

    /**
     * False when there is no active network, or when one exists but is not yet connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) EvgenieApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Return the ellipsized version of {@code initial} text,
     * with a maximum display {@code width},
     * using the given {@code paint}.
     *
     * @param initial Initial text to apply the ellipsize.
     * @param width Maximum visible width,
     *              including ellipsize appendix ("...").
     * @param paint Paint object used to do calculation.
     * @return Ellipsized version of the given text.
     */
    public static String ellipsize(final String initial,
                                   final float width,
                                   final Paint paint) {
        // Uses three dots as the appendix; the rules of the four-argument version apply.
        return ellipsize(initial, width, "...", paint);
    }

    /**
     * Return the ellipsized version of {@code initial} text,
     * with a maximum display {@code width},
     * using the given {@code paint} and ellipsize {@code appendix}.
     *
     * This method uses a dichotomy (binary search) algorithm
     * to find the cut position.
     *
     * @param initial Initial text to apply the ellipsize.
     * @param width Maximum visible width,
     *              including ellipsize appendix ("...").
     * @param appendix Ellipsize appendix, such as "..." or " [...]".
     * @param paint Paint object used to do calculation.
     * @return Ellipsized version of the given text.
     */
    public static String ellipsize(final String initial,
                                   final float width,
                                   final String appendix,
                                   final Paint paint) {
        String s = initial;
        // Text that already fits is returned unchanged, unless it equals the appendix itself.
        if (paint.measureText(s) > width) {
            int a = 0;
            // Invariant: a prefix of length a plus the appendix fits or a is 0, and a prefix of
            // length b plus the appendix is too wide; b starts at length - 1, so at least one
            // character is cut.
            int b = s.length() - 1;
            while ((b - a) > 1) {
                // Example with 10 characters of 10 px each, a 15 px appendix and width 60: c=4
                // gives 55 px, which fits, so a=4; c=6 gives 75 px, so b=6; c=5 gives 65 px, so
                // b=5, and the search stops.
                int c = a + (b - a) / 2;
                s = initial.substring(0, c) + appendix;
                float w = paint.measureText(s);
                if (w > width) {
                    b = c;
                } else {
                    a = c;
                }
            }
            if ((b - a) == 1) {
                // The loop can end with s built from the too-wide b prefix, so s is rebuilt from
                // a; in the example above this gives abcd followed by the appendix. A
                // one-character string skips the loop and this branch and is returned as it is.
                s = initial.substring(0, a) + appendix;
            }
        }
        // When no character fits next to the appendix, as with a two-character string, an empty
        // string is returned instead of the appendix alone.
        return s.equals(appendix) ? "" : s;
    }


}
