/*
 * Robolectric tests of the capture browser. setUp stores an event, and openBrowser opens the
 * browser for that event the way the capture menu does. The helper go loads pages through the
 * address bar. The tests then read the media contributions stored for the event through
 * contributions and content. The first test captures the page address, a text selection and a
 * screenshot. The second test drives image downloads through the download manager shadow, one to
 * success and one to failure.
 */
package com.alnomex.evgeniebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.capture.CaptureOptionsActivity;
import com.alnomex.evgenie.controller.CaptureLauncher;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.MediaContribution;
import com.couchbase.lite.Attachment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CaptureBrowserActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EvEvent event;

    @Before
    public void setUp() {
        // Inserts the configuration a first run writes, before any event is stored.
        new ConfigStore().insertInitialConfig();
        event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle("Trade fair");
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // Reloads the event by its id, so the field holds the stored copy rather than the object
        // built by the factory.
        event = EventController2.findEvent(event.getId());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** The browser as the capture menu's web entry opens it for the event. */
    private CaptureBrowserActivity openBrowser() {
        // Starts the capture action for the event. The intents it causes are read off the
        // application in the order they were started.
        CaptureLauncher.startCaptureAction1006(app, event, null);
        // getNextStartedActivity removes the intent it returns. Setting up the options screen
        // starts the browser, so the next call yields the browser's intent.
        Robolectric.buildActivity(CaptureOptionsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        // Fails early if the options screen started anything other than the browser.
        assertEquals(CaptureBrowserActivity.class.getName(), browser.getComponent().getClassName());
        return Robolectric.buildActivity(CaptureBrowserActivity.class, browser).setup().get();
    }

    /** Types the address and presses Go; the page loads. */
    private static void go(CaptureBrowserActivity browser, String address) {
        AutoCompleteTextView bar = (AutoCompleteTextView) browser.findViewById(R.id.editTextUrl);
        bar.setText(address);
        // Sends the Go action as the keyboard would, and the activity then loads the typed address
        // into its WebView.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        ((ShadowWebView) shadowOf(browser.webView)).performSuccessfulPageLoadClientCallbacks();
        ShadowLooper.idleMainLooper();
    }

    /** The event's contributions by media type. */
    private Map<EvgenieMedia.EnumMediaType, MediaContribution> contributions() {
        Map<EvgenieMedia.EnumMediaType, MediaContribution> byType = new HashMap<>();
        for (MediaContribution contribution : DataAccess.getMediaContributionsBy(event.getId())) {
            // Keys each contribution by its media's first type. A second contribution of the same
            // type would replace the first in the map, so the size checks count distinct types.
            byType.put(contribution.getMedia().getType(0), contribution);
        }
        return byType;
    }

    private static String content(MediaContribution contribution) throws Exception {
        // Reads all of the first attachment as UTF-8 text. This suits the URL and text media,
        // whose content is text.
        Attachment attachment = contribution.getMedia().getAttachments().get(0);
        return new String(attachment.getContent().readAllBytes(), StandardCharsets.UTF_8);
    }

    // K6
    @Test
    public void pageAddressSelectedTextAndScreenshotAreCapturedIntoTheEvent() throws Exception {
        CaptureBrowserActivity browser = openBrowser();
        go(browser, "127.0.0.1:8080/agenda");
        String page = "http://127.0.0.1:8080/agenda";
        assertEquals(page, browser.webView.getUrl());
        assertTrue(browser.findViewById(R.id.buttonUrlCapture).isEnabled());

        browser.findViewById(R.id.buttonUrlCapture).performClick();
        TextSelectionJavascriptInterface pageScript = (TextSelectionJavascriptInterface)
                ((ShadowWebView) shadowOf(browser.webView)).getJavascriptInterface("TextSelection");
        // Calls the JavaScript bridge directly, as the page script would, with the plain selection
        // and its HTML. The looper is idled next so that any work the interface posts to the main
        // thread runs.
        pageScript.captureText("Opening talk at 9:00", "<b>Opening talk</b> at 9:00");
        ShadowLooper.idleMainLooper();
        // the page area as a device lays it out (Robolectric's WebView measures 0 x 0)
        browser.webView.setRight(320);
        browser.webView.setBottom(300);
        browser.findViewById(R.id.buttonScreenShot).performClick();

        Map<EvgenieMedia.EnumMediaType, MediaContribution> stored = contributions();
        // One contribution each of URL, TEXT and IMAGE.
        assertEquals(3, stored.size());
        assertEquals(page, content(stored.get(EvgenieMedia.EnumMediaType.URL)));
        assertEquals("Opening talk at 9:00", content(stored.get(EvgenieMedia.EnumMediaType.TEXT)));
        MediaContribution shot = stored.get(EvgenieMedia.EnumMediaType.IMAGE);
        assertEquals("image/jpeg", shot.getMedia().getAttachments().get(0).getContentType());
        // The screenshot's source is the page address, not a file.
        assertEquals(page, shot.getMedia().getSource());
        Set<String> bundles = new HashSet<>();
        for (MediaContribution contribution : stored.values()) {
            bundles.add(contribution.getBundle());
        }
        // All three captures carry the same bundle value.
        assertEquals(1, bundles.size());
    }

    // K6: an image of the page is downloaded; the finished download becomes the event's image, a failed
    // one only drops its record
    @Test
    public void pageImageIsDownloadedAndTheFinishedDownloadIsStoredInTheEvent() throws Exception {
        CaptureBrowserActivity browser = openBrowser();
        go(browser, "http://127.0.0.1:8080/gallery");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);

        // Each captureImage call queues one download request. The shadow numbers them 0 and 1 in
        // call order, and the broadcasts below use those ids.
        browser.captureImage("http://127.0.0.1:8080/img/stand.jpg");
        browser.captureImage("http://127.0.0.1:8080/img/missing.png");
        assertEquals(2, shadowDownloads.getRequestCount());
        // Record 0 belongs to the first request. It ties the download to the event and to the file
        // the download will be written to.
        EvgenieDownloadCapture record = DataAccess.getDownloadCapture(0);
        assertNotNull(record);
        assertEquals(event.getId(), record.getEventId());
        File file = record.getDownloadFile();
        // The file name starts with IMGCAPTURE_ and ends with the file name taken from the image
        // URL.
        assertTrue(file.getName(), file.getName().startsWith("IMGCAPTURE_") && file.getName().endsWith("_stand.jpg"));
        assertEquals(fileUri(file), shadowOf(shadowDownloads.getRequest(0)).getDestination().toString());

        // the download manager writes the file and reports it finished
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0});
        // Each status is set before its completion broadcast, so it is already in place when that
        // broadcast is handled.
        shadowOf(shadowDownloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(shadowDownloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Runs the work posted while the two broadcasts were handled.
        ShadowLooper.idleMainLooper();

        MediaContribution image = contributions().get(EvgenieMedia.EnumMediaType.IMAGE);
        assertNotNull(image);
        // Only the finished download became a contribution; the failed one added none.
        assertEquals(1, contributions().size());
        // The image's source is the page it was captured from, not the image's own URL.
        assertEquals("http://127.0.0.1:8080/gallery", image.getMedia().getSource());
        // Both records are dropped: the finished one after its image is stored, and the failed one
        // without storing anything.
        assertNull(DataAccess.getDownloadCapture(0));
        assertNull(DataAccess.getDownloadCapture(1));
    }

    private static String fileUri(File file) {
        return android.net.Uri.fromFile(file).toString();
    }
}
