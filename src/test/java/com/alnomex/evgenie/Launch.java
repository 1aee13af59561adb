/*
 * Boots the app under Robolectric with native graphics, starts the BackendStub and
 * GoogleServicesStub servers and a Node sync-gateway process on a free loopback port, and writes
 * their URLs into the app's preferences before the launcher intent opens StartActivity. It then
 * advances the main looper in one-second steps, ten at most, and builds each activity the current
 * one starts, so the last activity reached counts as the first screen. That screen's visible view
 * tree is printed with indentation and drawn into a PNG, and the finally block stops the gateway
 * and both servers even when a step throws.
 */
package com.alnomex.evgenie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnomex.evgenie.stubs.BackendStub;
import com.alnomex.evgenie.stubs.GoogleServicesStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in Robolectric as Android starts it from the manifest's
 * launcher, with the stand-in servers on loopback, follows StartActivity to the first screen, prints
 * what that screen shows and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Launch.Device.class)
public class Launch {

    /** The app's Application on a device on its charger: the battery's sticky broadcast stands before it starts. */
    public static class Device extends EvgenieApplication {
        @Override
        public void onCreate() {
            // The sticky broadcast is sent before super.onCreate so that anything the app's
            // startup reads from the sticky ACTION_BATTERY_CHANGED intent already finds
            // EXTRA_PLUGGED set to AC.
            sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        // Both servers are started before the preferences are written below, because their base
        // URLs are read from the running instances.
        BackendStub backend = new BackendStub();
        GoogleServicesStub google = new GoogleServicesStub();
        backend.start();
        google.start();
        int port;
        // Port 0 lets the OS pick a free port. The socket is closed before node binds, so the port
        // is only likely to still be free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Merging stderr into stdout lets the single reader below see error output too. The script
        // path is relative, so the working directory must contain stubs/sync-gateway.
        Process gateway = new ProcessBuilder("node", "stubs/sync-gateway/server.js", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader gatewayOut = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
        // readLine blocks until the gateway prints its first line, which holds the launch back
        // until the process has produced output. If the process exits first, readLine returns null
        // and "null" is printed.
        System.out.println(gatewayOut.readLine());
        try {
            // commit writes synchronously, so all three URLs are stored before StartActivity is
            // created and reads them.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("key_pref_backend_url", backend.getBaseUrl())
                    .putString("key_pref_google_services_url", google.getBaseUrl())
                    .putString("key_pref_sync_gateway_url", "http://127.0.0.1:" + port + "/evgenie_db")
                    .commit();
            // Together with the sticky battery state set in Device.onCreate, this reports the
            // device as connected to power.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

            // getLaunchIntentForPackage resolves the activity declared in the manifest for
            // MAIN/LAUNCHER, so the intent matches what a real launcher sends.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
            // Each pass advances the clock by one second and checks only the current activity for
            // a start. A chain of redirects or splash delays therefore has about ten seconds in
            // all to reach its last screen.
            for (int i = 0; i < 10; i++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    activity = Robolectric.buildActivity(screen, next).setup().get();
                }
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName());
            print(root, "");
            // The bitmap takes the decor view's laid-out size. A width or height of zero makes
            // createBitmap throw IllegalArgumentException.
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            File file = new File("target/screenshot.png");
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream(file)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            gateway.destroy();
            google.stop();
            backend.stop();
        }
    }

    /**
     * Walks the tree depth first and adds two spaces of indent per level. A view that is not
     * VISIBLE is skipped together with its whole subtree. Any TextView subclass, such as a Button,
     * shows its text in quotes when that text is non-empty.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
