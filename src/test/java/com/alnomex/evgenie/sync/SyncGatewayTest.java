/*
 * Runs end-to-end sync tests between this device's Couchbase Lite database and a gateway run by
 * node as a separate process, started once for the whole class on a free port. Each test gets its
 * own empty gateway database, named with a random UUID, and its own backend stub, and it signs in
 * through the real login activity. Preferences allow sync only on Wi-Fi or Ethernet and on AC or
 * USB power, and the test changes network and power through shadow broadcasts. Replication runs on
 * background threads, so every check polls through waitFor, which also idles the main looper so
 * that posted work runs. tearDown stops both replications before it stops the backend and resets
 * shared state.
 */
package com.alnomex.evgenie.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.account.AccountAuthenticationAnimatedActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.CouchbaseDocument;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.notification.NotificationRepository;
import com.alnomex.evgenie.observerevent.DocumentSyncStateEvent;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.stubs.BackendStub;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Sync of this device with the sync gateway stand-in (pouchdb-server, a fresh database for each test);
 * the other device of the exchange writes its documents on the gateway through HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncGatewayTest {

    /**
     * The signed-in user's e-mail; document ids for user data and invitations are built from it,
     * and the sign-in check compares against it.
     */
    private static final String EMAIL = "anna@mail.example";
    /**
     * Shared by every test; started in startGateway and destroyed in stopGateway.
     */
    private static Process gateway;
    private static String gatewayUrl;

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    /**
     * The per-test gateway database URL; it is also saved as the sync gateway preference, so each
     * test replicates into an empty database.
     */
    private String db;

    @BeforeClass
    public static void startGateway() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes again before node binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The script path is resolved against the working directory, and stderr is merged into
        // stdout so one reader sees all of the server's output.
        gateway = new ProcessBuilder("node", "stubs/sync-gateway/server.js", String.valueOf(port))
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until a line contains "ready"; if the process ends first, readLine returns null
        // and the loop ends.
        for (String line = out.readLine(); line != null && !line.contains("ready"); line = out.readLine()) {
            // wait for the server
        }
        // Keeps consuming the rest of the server's output so the process never stalls on a full
        // pipe; as a daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().count());
        drain.setDaemon(true);
        drain.start();
        gatewayUrl = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    /** A user of the backend with this device, signed in on it through the login form; sync allowed on Wi-Fi and mains power. */
    @Before
    public void setUp() throws Exception {
        backend = new BackendStub();
        backend.start();
        db = gatewayUrl + "/device_" + UUID.randomUUID().toString().replace("-", "");
        // A PUT on the database URL creates it; the result is not checked.
        http("PUT", db, null);
        JsonObject user = new JsonObject();
        user.addProperty("mainEmail", EMAIL);
        user.addProperty("pseudo", "anna");
        user.addProperty("password", "secret-1");
        JsonObject device = new JsonObject();
        device.addProperty("uuid", DeviceManager.getDeviceUuid());
        JsonObject registration = new JsonObject();
        registration.add("user", user);
        registration.add("device", device);
        // Registers the user together with this device's uuid; http returns null on any status of
        // 300 or above, so the assertion catches a failed registration.
        assertNotNull(http("POST", backend.getBaseUrl() + "/users", registration));

        // commit writes synchronously, so the sync code reads these URLs and the allowed sets as
        // soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_pref_backend_url", backend.getBaseUrl())
                .putString("key_pref_sync_gateway_url", db)
                .putStringSet("key_pref_allowed_connectivity_for_sync", new HashSet<>(Arrays.asList("CONNECTED_WIFI", "CONNECTED_ETHERNET")))
                .putStringSet("key_pref_allowed_power_for_sync", new HashSet<>(Arrays.asList("AC", "USB")))
                .commit();
        // Wi-Fi with subtype 0 falls in the allowed connectivity set.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // Both the sticky battery state (plugged into AC) and the power-connected broadcast are
        // sent, so receivers registered later and receivers already listening both see mains
        // power.
        setPower(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        signIn();
    }

    /** The install's Android account, then the login form against the backend, as a new user signs in. */
    private void signIn() throws Exception {
        // The account is added with no password or user data, as the install has before anyone
        // signs in.
        AccountManager.get(app).addAccountExplicitly(new Account(EMAIL, "com.alnomex.evgenie.app"), null, null);
        AccountAuthenticationAnimatedActivity form = Robolectric.buildActivity(AccountAuthenticationAnimatedActivity.class).setup().get();
        // Switches the form to login, then advances the main looper 3 seconds so delayed UI work
        // has run before the fields are filled.
        form.findViewById(R.id.logInTv).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ((EditText) form.findViewById(R.id.emailOrPseudo)).setText("anna");
        ((EditText) form.findViewById(R.id.pwdEdt)).setText("secret-1");
        // Submitting contacts the backend asynchronously; the activity finishing marks a
        // successful sign-in.
        form.findViewById(R.id.loginImg).performClick();
        waitFor("signed in", form::isFinishing);
        assertEquals(EMAIL, AccountFacade.getMainEmail());
        // Drops the service starts made during sign-in, so startSyncService's
        // getNextStartedService sees only the intent it triggers.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        // Both replications are captured before clearSync, so the wait below can still check the
        // same objects afterwards.
        SyncController2 controller = (SyncController2) SyncController2.getInstance();
        Replication pull = controller.pullReplication;
        Replication push = controller.pushReplication;
        controller.clearSync();
        // A null replication was never started, so there is nothing to wait for.
        waitFor("replication stops", () -> (pull == null || pull.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED)
                && (push == null || push.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED));
        backend.stop();
        Thread.sleep(200);
        TestSupport.reset();
    }

    private void setNetwork(int type, int subtype) {
        // Replaces the active network info, broadcasts the connectivity change, then idles the
        // main looper so receivers have run before the method returns.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private void setPower(int plugged, String action) {
        // A sticky broadcast is kept for later registerReceiver calls; EXTRA_PLUGGED 0 means
        // running on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    /** Starts sync as the app does: the sync service, run from the intent the app sent. */
    private void startSyncService(boolean forced) {
        if (forced) {
            SyncFacade.forceSync();
        } else {
            SyncFacade.startSyncService();
        }
        // Robolectric records started services instead of running them; this pops the next one and
        // checks that it is SyncService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // Runs the recorded intent through onCreate and onStartCommand (flags 0, startId 1), as
        // the system would.
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 400 polls of 50 ms, about 20 seconds; each poll idles the main looper so work
        // posted from replication threads runs.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Returns the response body as a JSON object, or null when the status is 300 or above (a
     * missing document gives 404, hence null); any I/O or parse error becomes an AssertionError
     * that fails the test.
     */
    private static JsonObject http(String method, String url, JsonObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() >= 300) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The document as it stands on the gateway, null when it is not there. */
    private JsonObject onGateway(String docId) {
        try {
            // Ids contain "@@", which URL-encodes to "%40%40"; encoding keeps such an id as one
            // path segment.
            return http("GET", db + "/" + URLEncoder.encode(docId, "UTF-8"), null);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** The other device writes a document (a new one, or a new revision of one it read) on the gateway. */
    private void writeOnGateway(String docId, JsonObject doc) throws Exception {
        // A body holding the _rev read from the gateway writes a new revision of that document; a
        // body without _rev creates a new document.
        assertNotNull(http("PUT", db + "/" + URLEncoder.encode(docId, "UTF-8"), doc));
    }

    private void renameOnGateway(String eventId, String title) throws Exception {
        // The fetched document carries its current _rev, so the write below is a new revision on
        // top of the gateway's latest.
        JsonObject doc = onGateway(eventId);
        doc.addProperty("title", title);
        writeOnGateway(eventId, doc);
    }

    /** The live branches of the document on this device: more than one while it is in conflict. */
    private static int branches(String docId) {
        try {
            return DatabaseManager.getInstance().getDatabase().getExistingDocument(docId).getConflictingRevisions().size();
        } catch (com.couchbase.lite.CouchbaseLiteException e) {
            throw new AssertionError(e);
        }
    }

    private static EvEvent newEvent(String title) {
        // A planned event starting one day (86 400 000 ms) from now.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, new Date(System.currentTimeMillis() + 86400000L));
        event.setTitle(title);
        return event;
    }

    private static String title(String eventId) {
        EvEvent event = EventController2.findEvent(eventId);
        // null when the event is gone, which the deletion and purge checks rely on.
        return event == null ? null : event.getTitle();
    }

    // Y1
    @Test
    public void replicationExchangesAnEventWithAnotherDeviceThroughTheGateway() throws Exception {
        startSyncService(false);
        // a simple event sends its invitations as it is saved
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(System.currentTimeMillis() + 86400000L));
        event.setTitle("Team lunch");
        event.getInvitees().add(new AddressBookPersonEntry("bob@mail.example", "Bob", null, null, "bob@mail.example", EvEventRole.createInviteeRole()));
        // Saving through the controller, not DataAccess, is what also writes the invitation
        // documents checked below.
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        String id = event.getId();

        waitFor("the event is pushed", () -> onGateway(id) != null);
        assertEquals("Team lunch", onGateway(id).get("title").getAsString());
        // User data has its own document, with the id "EventUserData@@<event id>@@<user e-mail>".
        waitFor("its user data is pushed", () -> onGateway("EventUserData@@" + id + "@@" + EMAIL) != null);
        // the signed-in user owns the event: the invitee's invitation goes out under that user's e-mail
        waitFor("its invitation is pushed", () -> onGateway("EventInvitation@@" + id + "@@bob@mail.example") != null);
        assertEquals(EMAIL, onGateway("EventInvitation@@" + id + "@@bob@mail.example").get("creatorMail").getAsString());

        // Writes a new revision as the other device would; the pull must bring it back and update
        // the local title.
        renameOnGateway(id, "Team dinner");
        waitFor("the other device's change is pulled", () -> "Team dinner".equals(title(id)));

        // a forced restart rebuilds the replication, which goes on exchanging; its sync login gives the
        // gateway session (a replication started during the sign-in had none), kept as its cookie
        startSyncService(true);
        waitFor("the gateway session is the replication's cookie", () -> {
            LoginSyncGatewayResponse login = AccountFacade.getSyncGatewayResponse();
            Map<String, Object> cookies = DatabaseManager.getInstance().getDatabase().getExistingLocalDocument("PersistentCookieStore");
            return login != null && cookies != null && cookies.containsKey("SyncGatewaySession127.0.0.1") && String.valueOf(cookies)
                    .contains(String.format("%x", new java.math.BigInteger(1, login.getTisynch_token().getBytes(StandardCharsets.UTF_8))));
        });
        renameOnGateway(id, "Team brunch");
        waitFor("pulled after the restart", () -> "Team brunch".equals(title(id)));
        // Moves the event 30 minutes; the conflict test shows the shift is in minutes.
        EventNativeController.getInstance().shiftEventTimes(app, EventController2.findEvent(id), 30);
        // The test expects revision 4: the first pushed revision, the two gateway renames and this
        // local shift each add one.
        waitFor("pushed after the restart", () -> onGateway(id).get("_rev").getAsString().startsWith("4-"));

        // the server time learnt from the backend's answers dates what this device creates
        assertTrue(ResourceFacade.getLongPreference("key_pref_last_server_time_in_millis") > 0);
        // The creation date must fall between two server-time estimates taken before and after the
        // save, so it comes from the estimated server clock, not the device's.
        long before = ServerTimeFacade.estimateServerTime();
        EvEvent later = newEvent("Follow-up");
        DataAccess.saveEvent(later);
        long created = later.getEventData().getCreationDate().getTime();
        assertTrue(before <= created && created <= ServerTimeFacade.estimateServerTime());
    }

    // Y1: sync restarted as the app does (service stopped, then started) left the old pull running instead of a new one
    @Test
    public void syncServiceStoppedThenStartedRunsANewPull() throws Exception {
        startSyncService(false);
        SyncController2 controller = (SyncController2) SyncController2.getInstance();
        waitFor("the pull runs", controller::isSyncing);
        // Keeps the first pull, so the checks below can tell a new replication object from the old
        // one.
        Replication before = controller.pullReplication;

        SyncFacade.stopSyncService();
        startSyncService(false);
        // A new pull object must run and the old one must reach STOPPED; reusing or leaving the
        // old one running fails these checks.
        waitFor("a new pull runs", () -> controller.pullReplication != null && controller.pullReplication != before && controller.isSyncing());
        waitFor("the old pull is stopped", () -> before.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED);
    }

    // Y2
    @Test
    public void syncFollowsTheAllowedNetworksAndPowerAndBroadcastsItsState() throws Exception {
        List<Intent> states = new ArrayList<>();
        // Records every sync state broadcast, so the test can check later that at least one was
        // sent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter("com.alnomex.evgenie.couchbase.ACTION_SYNC_SERVICE_STATE_CHANGE"));
        // a document of another device: once the pull has brought it, the push waits 10 s to start
        JsonObject weekDays = new JsonObject();
        weekDays.addProperty("docType", "WeekDays");
        writeOnGateway("WeekDays@@other", weekDays);
        startSyncService(false);
        // The pulled document triggers the delayed push, which the network change below has to
        // cancel.
        waitFor("the pull runs", () -> SyncController2.getInstance().isSyncing()
                && DatabaseManager.getInstance().getDatabase().getExistingDocument("WeekDays@@other") != null);

        // 3G is not an allowed network: sync stops, the waiting push with it
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertFalse(SyncFacade.isSyncAllowed());
        waitFor("sync stops", () -> !SyncController2.getInstance().isSyncing());
        EvEvent event = newEvent("Offline note");
        DataAccess.saveEvent(event);
        // Twelve seconds passes the 10-second push delay, so the event would have reached the
        // gateway if the delayed push were still pending.
        Thread.sleep(12000);
        assertNull(onGateway(event.getId()));
        assertNull(((SyncController2) SyncController2.getInstance()).pushReplication);

        // the user allows 3G: sync starts again and sends what was kept
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("key_pref_allowed_connectivity_for_sync", new HashSet<>(Arrays.asList("CONNECTED_WIFI", "CONNECTED_THREEG")))
                .commit();
        waitFor("sync starts again", () -> SyncController2.getInstance().isSyncing());
        waitFor("the kept event is pushed", () -> onGateway(event.getId()) != null);
        assertFalse(states.isEmpty());

        // on battery, which is not allowed, sync stops again
        setPower(0, Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(SyncFacade.isSyncAllowed());
        waitFor("sync stops on battery", () -> !SyncController2.getInstance().isSyncing());
    }

    // Y3
    @Test
    public void pulledUpdateAndDeletionOfAnEventTheUserIsInvitedToAreNotified() throws Exception {
        startSyncService(false);
        // Builds the event as another user's device would: another creator id, that user as
        // creator, and the signed-in user invited with the contribute role.
        EvgenieEventData other = EvgenieEventData.create();
        String id = "EventData@@" + UUID.randomUUID();
        other.put(CouchbaseDocument.KEY_CREATOR_ID, "did-of-bob");
        other.setTitle("Choir rehearsal");
        other.setStart(new Date(System.currentTimeMillis() + 86400000L));
        other.setEnd(new Date(System.currentTimeMillis() + 90000000L));
        other.setNature(EvEvent.NATURE_SIMPLE_STRING);
        AddressBookPersonEntry bob = new AddressBookPersonEntry();
        bob.setEmail("bob@mail.example");
        bob.setParticipantRole(EvEventRole.createCreatorRole(), true);
        other.getInvitees().add(bob);
        AddressBookPersonEntry anna = new AddressBookPersonEntry();
        anna.setEmail(EMAIL);
        anna.setParticipantRole(new EvEventRole(EvEventRole.EnumInviteeRole.contribute), true);
        other.getInvitees().add(anna);
        // Serialised with Couchbase Lite's Jackson mapper, so the gateway stores the fields in the
        // form the pull parses, then wrapped as a Gson object for the request body.
        writeOnGateway(id, new JsonParser().parse(Manager.getObjectMapper().writeValueAsString(other)).getAsJsonObject());
        waitFor("the invitation's event is pulled", () -> "Choir rehearsal".equals(title(id)));
        // Pulling the first version of the event must not create a notification; only the later
        // update does.
        assertTrue(DataAccess.getEventNotifications(5, false).isEmpty());

        renameOnGateway(id, "Choir concert");
        waitFor("its update is notified", () -> !DataAccess.getEventNotifications(5, false).isEmpty());
        EvEventNotification notification = DataAccess.getEventNotifications(5, false).get(0);
        assertEquals(id, notification.getEventId());
        assertEquals("Choir concert", title(id));

        // bob deletes it: the event leaves this device, which keeps the deletion's notice
        JsonObject deletion = onGateway(id);
        deletion.addProperty("_deleted", true);
        writeOnGateway(id, deletion);
        // Besides the event, its device data and the in-memory list of events must go too.
        waitFor("the deletion is pulled and its event's data dropped", () -> title(id) == null && DataAccess.getEventDeviceData(id) == null
                && EventRepositoryHolder.getInstance().getAllEvents().isEmpty());
        waitFor("its deletion is notified", () -> !DataAccess.getEventNotifications(4, false).isEmpty());
        assertEquals(id, DataAccess.getEventNotifications(4, false).get(0).getEventId());
    }

    // Y3: a conflicting edit of one's own event made by another device
    @Test
    public void conflictOnOwnEventIsMergedOrLeftFlaggedToTheUser() throws Exception {
        startSyncService(false);
        EvEvent event = newEvent("Team lunch");
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        String id = event.getId();
        // The original start, kept to check later that the local 30-minute shift survives the
        // merge.
        long start = event.getEventData().getStart().getTime();
        waitFor("the event is pushed", () -> onGateway(id) != null);

        // offline, this device moves it while the other device renames it: both changes are kept
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        waitFor("sync stops", () -> !SyncController2.getInstance().isSyncing());
        EventNativeController.getInstance().shiftEventTimes(app, EventController2.findEvent(id), 30);
        // The local shift and the gateway rename share one base revision, so the next pull creates
        // two branches.
        renameOnGateway(id, "Team dinner");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // The changes touch different fields, so the merge keeps both: the gateway's title and a
        // start later by 30 × 60000 = 1 800 000 ms, leaving one branch.
        waitFor("the branches are merged", () -> "Team dinner".equals(title(id))
                && EventController2.findEvent(id).getEventData().getStart().getTime() == start + 30 * 60000L
                && branches(id) == 1);

        // both rename it: the conflict is left to the user, flagged on the event and notified
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        waitFor("sync stops", () -> !SyncController2.getInstance().isSyncing());
        EvEvent here = EventController2.findEvent(id);
        // Both sides now change the same field, which is the case left to the user.
        here.setTitle("Team picnic");
        assertTrue(EventController.updateEvent(null, here, true, false));
        renameOnGateway(id, "Team brunch");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // A single notice for the event goes with the flag; both branches stay until the user
        // acts.
        waitFor("the conflict is flagged and notified", () -> DataAccess.getEventDeviceData(id) != null && DataAccess.getEventDeviceData(id).isConflict()
                && NotificationRepository.getNotificationsForEvent(id).size() == 1);
        assertEquals(2, branches(id));

        // the user saves the event: its branches are merged, the flag and the notice cleared
        assertTrue(EventController.updateEvent(null, EventController2.findEvent(id), true, false));
        assertEquals(1, branches(id));
        assertFalse(DataAccess.getEventDeviceData(id).isConflict());
        assertTrue(NotificationRepository.getNotificationsForEvent(id).isEmpty());
    }

    // Y3: a purge sent by another device removes the event here
    @Test
    public void pulledPurgeCommandRemovesTheEventFromThisDevice() throws Exception {
        EvEvent event = newEvent("Cancelled trip");
        // Saved before sync starts, so the first push sends it.
        DataAccess.saveEvent(event);
        String id = event.getId();
        startSyncService(false);
        waitFor("the event is pushed", () -> onGateway(id) != null);
        assertEquals(1, EventRepositoryHolder.getInstance().getAllEvents().size());

        JsonObject command = new JsonObject();
        command.addProperty("docType", "RemoteCommand");
        command.addProperty("commandType", "PURGE_EVENT");
        command.addProperty("eventId", id);
        // Another device's command arrives as a pulled document that names the event to purge.
        writeOnGateway("RemoteCommand@@purge-1", command);

        // A purge removes the local document outright (getExistingDocument returns null) rather
        // than leaving a deleted revision.
        waitFor("the event is purged", () -> DatabaseManager.getInstance().getDatabase().getExistingDocument(id) == null);
        assertNull(EventController2.findEvent(id));
        // the purge drops the event's data kept on this device, and the events shown
        waitFor("its device data is dropped", () -> DataAccess.getEventDeviceData(id) == null
                && EventRepositoryHolder.getInstance().getAllEvents().isEmpty());
        // The command document is purged locally too, so it does not run again.
        waitFor("the command is purged once run", () -> DatabaseManager.getInstance().getDatabase().getExistingDocument("RemoteCommand@@purge-1") == null);
        // The gateway keeps the event, so the purge removes it only here.
        assertNotNull(onGateway(id));
    }

    // Y3: this device reported lost from another one
    @Test
    public void deviceReportedLostWipesTheLocalData() throws Exception {
        EvEvent event = newEvent("Private meeting");
        DataAccess.saveEvent(event);
        startSyncService(false);

        JsonObject device = new JsonObject();
        device.addProperty("docType", "EvgenieDevice");
        device.addProperty("uuid", DeviceManager.getDeviceUuid());
        device.addProperty("deviceState", "LOST");
        // The device document's id is built from this device's uuid, with the LOST state in its
        // body.
        writeOnGateway("EvgenieDevice@@" + DeviceManager.getDeviceUuid(), device);

        waitFor("the device knows it is lost", DeviceManager::isLostState);
        // signIn cleared earlier starts and startSyncService consumed its own, so any recorded
        // start now comes from the restart after the wipe.
        waitFor("sync is restarted on the wiped database", () -> shadowOf(app).peekNextStartedService() != null);
        assertNull(EventController2.findEvent(event.getId()));
        // The database is wiped but open again for the restarted sync.
        assertTrue(DatabaseManager.getInstance().getDatabase().isOpen());
        // the server settings stay, as the build values they stand for do
        assertEquals(db, ResourceFacade.getSyncGatewayUrl());
        assertEquals(backend.getBaseUrl(), ResourceFacade.getBackendUrl());
    }

    // Y4
    @Test
    public void localChangeStaysPendingUntilThePushHasSentIt() throws Exception {
        List<DocumentSyncStateEvent> documentStates = new ArrayList<>();
        // Collects the per-document sync state events the database manager publishes, to check
        // that this event's is among them.
        DatabaseManager.getInstance().addObserver((observable, data) -> {
            if (data instanceof DocumentSyncStateEvent) {
                documentStates.add((DocumentSyncStateEvent) data);
            }
        });
        EvEvent event = newEvent("Quarterly review");
        DataAccess.saveEvent(event);
        String id = event.getId();

        // Before any sync has started, the save alone marks the event pending in both trackers.
        assertTrue(ChangeTracker.hasPendingChanges());
        assertTrue(ChangeTracker.getChangedEventIds().containsKey(id));
        assertTrue(DocumentPushTracker.getInstance().hasDocument(id));

        startSyncService(false);
        SyncController2 controller = (SyncController2) SyncController2.getInstance();
        // Pending marks must clear only once the document is on the gateway and the push has gone
        // idle.
        waitFor("the push has sent it and shows it synced", () -> onGateway(id) != null && controller.pushReplication != null
                && controller.pushReplication.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE
                && !ChangeTracker.hasPendingChanges() && !DocumentPushTracker.getInstance().hasDocument(id));
        boolean notified = false;
        // Iterates over a copy, because the observer can still append while the loop runs.
        for (DocumentSyncStateEvent state : new ArrayList<>(documentStates)) {
            notified |= id.equals(state.getDocId());
        }
        assertTrue(notified);
    }
}
