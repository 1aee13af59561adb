package com.alnomex.evgenie;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import com.alnomex.evgenie.account.AccountAuthenticationAnimatedActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.task.BackgroundTask;

/**
 * Robolectric keeps one class loader for the tests of a run, so the app's singletons (the database,
 * caches, controllers) would outlive the test that made them. Each app test calls reset() first:
 * every "instance" singleton of the app (but those built in a static initializer) and its "cached"
 * values are dropped after each test (@After) and the app's data folder (databases, files, shared
 * preferences) is emptied, so that the next test's Application starts anew.
 */
public final class TestSupport {

    private static List<String> appClasses;

    /** Classes that build their singleton once, in their static initializer: it must be kept. */
    private static final Set<String> EAGER = new HashSet<>(Arrays.asList(
            "com.alnomex.evgenie.resources.ResourceFacade", "com.alnomex.evgenie.sync.SyncFacade",
            "com.alnomex.evgenie.edition.EditionNotifier", "com.alnomex.evgenie.notification.NotificationRepository",
            "com.alnomex.evgenie.utils.PlatformDependentUtilitiesImpl"));

    private TestSupport() {
    }

    public static void reset() throws Exception {
        awaitBackground();
        if (appClasses == null) {
            String self = "com/alnomex/evgenie/EvgenieApplication.class";
            Path classes = Paths.get(ClassLoader.getSystemResource(self).toURI()).getParent().getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(classes.resolve("com/alnomex"))) {
                appClasses = files.map(p -> classes.relativize(p).toString())
                        .filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                        .collect(Collectors.toList());
            }
        }
        dropSingletons();
        Path data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
        }
        // a late thread of the test (an AsyncTask, a replication) may have built one on the folder being emptied
        dropSingletons();
    }

    /**
     * Waits (10 s at most) for the test's AsyncTasks and BackgroundTasks to end: one that ends once its data or
     * server is gone throws, and ACRA's handler then ends the whole run.
     */
    private static void awaitBackground() throws Exception {
        Field pool = BackgroundTask.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        for (Object executor : new Object[] {AsyncTask.THREAD_POOL_EXECUTOR, pool.get(null)}) {
            ThreadPoolExecutor threads = (ThreadPoolExecutor) executor;
            while (System.currentTimeMillis() < end && (threads.getActiveCount() > 0 || !threads.getQueue().isEmpty())) {
                Thread.sleep(20);
            }
        }
    }

    private static void dropSingletons() throws Exception {
        ClassLoader loader = TestSupport.class.getClassLoader();
        for (String name : appClasses) {
            Class<?> type = Class.forName(name, false, loader);
            Field[] fields = type.getDeclaredFields();
            // the database factory first: a DatabaseManager built meanwhile by a late thread then opens its database
            Arrays.sort(fields, Comparator.comparing((Field f) -> !f.getName().equals("databaseFactory")));
            for (Field field : fields) {
                int modifiers = field.getModifiers();
                String fieldName = field.getName();
                boolean drop = !EAGER.contains(name) && (fieldName.equals("instance") || fieldName.equals("databaseFactory")
                        || fieldName.startsWith("cached") || fieldName.equals("activeEmails"));
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && (drop || fieldName.equals("delegate"))) {
                    field.setAccessible(true);
                    // the local SQLite helper, also kept by its facade: emptied, it reopens a new database file
                    if (field.get(null) instanceof SQLiteOpenHelper) {
                        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
                        File file = new File(helper.getWritableDatabase().getPath());
                        helper.close();
                        SQLiteDatabase.deleteDatabase(file);
                    }
                    if (drop) {
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * Signs in as a new user does, against the backend stand-in the preference "key_pref_backend_url"
     * names: the install's Android account, the user registered at the backend, then the login form.
     */
    public static void signIn(String email, String nickname, String password) throws Exception {
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account(email, "com.alnomex.evgenie.app"), null, null);
        UserAccount user = UserAccount.create();
        user.setMainEmail(email);
        user.setPseudo(nickname);
        user.setPassword(password);
        if (!AccountFacade.saveAccount(user)) {
            throw new AssertionError("not registered");
        }
        AccountAuthenticationAnimatedActivity form = Robolectric.buildActivity(AccountAuthenticationAnimatedActivity.class).setup().get();
        form.findViewById(R.id.logInTv).performClick();
        ((EditText) form.findViewById(R.id.emailOrPseudo)).setText(nickname);
        ((EditText) form.findViewById(R.id.pwdEdt)).setText(password);
        form.findViewById(R.id.loginImg).performClick();
        for (int i = 0; i < 300 && !form.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        if (!form.isFinishing()) {
            throw new AssertionError("not signed in");
        }
    }

    /**
     * Robolectric has no contacts provider (queries give null cursors): this one answers the address
     * book queries the app makes, from rows {contact id, display name, e-mail, mobile number}.
     */
    public static void registerContacts(final String[]... contacts) {
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                if (uri.getPath().startsWith("/contacts")) {
                    MatrixCursor cursor = new MatrixCursor(new String[] {"display_name", "_id"});
                    for (String[] contact : contacts) {
                        cursor.addRow(new Object[] {contact[1], contact[0]});
                    }
                    return cursor;
                }
                int column = uri.getPath().endsWith("/emails") ? 2 : 3;
                MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "data1", "data2"});
                for (String[] contact : contacts) {
                    if (contact[column] != null && (args == null || args[0].equals(contact[0]))) {
                        cursor.addRow(new Object[] {contact[0], contact[column], 2});
                    }
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }
}
