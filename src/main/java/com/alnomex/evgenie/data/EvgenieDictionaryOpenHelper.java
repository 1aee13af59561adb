/*
 * Stores the app's local data in one SQLite database: notifications, per-document push states,
 * download records, per-event device sync data, document hashes and a set of imported event ids. A
 * single instance from getInstance serves every caller, and each public method takes one shared
 * read/write lock around its database work, shared for reads and exclusive for writes. Read
 * methods go through one private query helper per table, which maps cursor rows onto model
 * objects. Every failure is caught and logged rather than thrown, so callers get an empty list,
 * null, zero or false, or simply no change.
 */
package com.alnomex.evgenie.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.model.DocumentData;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.model.EnumPullState;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgenie.sync.ServerTimeFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will open the EvGenie local database and will allow access to it.
 * <p>
 * The access will be done through thread safe methods.
 * <p/>
 */
class EvgenieDictionaryOpenHelper extends SQLiteOpenHelper implements EvgenieDatabase {

    /**
     * Passed to SQLiteOpenHelper; when an installed database has a lower version, onUpgrade
     * receives the stored and the new number, so raising this value requires a matching branch
     * there.
     */
    public static final int DATABASE_VERSION = 2;
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static EvgenieDictionaryOpenHelper instance;
    private final Logger logger = LoggerFactory.getLogger(EvgenieDictionaryOpenHelper.class);


    /**
     * Static, so every use in this process shares one lock. Several readers may hold the read lock
     * at once, while the write lock is exclusive and waits for all readers to release.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();


    /**
     * Private so that instances come only from getInstance; the database name and version are
     * fixed here.
     */
    private EvgenieDictionaryOpenHelper(Context context) {
        super(context, "EVGENIE_LOCAL_DB", null, DATABASE_VERSION);
    }


    /**
     * Synchronized so that two threads calling this at once cannot each build an instance. It
     * takes the context from EvgenieApplication.getAppContext rather than from the caller.
     */
    public synchronized static EvgenieDictionaryOpenHelper getInstance() {
        if (null == instance) {
            instance = new EvgenieDictionaryOpenHelper(EvgenieApplication.getAppContext());
        }
        return instance;
    }


    /**
     * Runs only when the database file does not exist yet and creates all seven tables. The
     * statements run in order inside one try, so if one fails the rest are skipped and the error
     * is only logged.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each statement below defines the columns that the query and save methods further down
        // read and write by name, so a column renamed here must be renamed there too.
        try {
            //tabla que mantiene el uri de cada evento exportado a android en la base del sistema
            String query = "CREATE TABLE CALENDAR_URI (EVENT_ID NUMERIC PRIMARY KEY, CALENDAR_ID TEXT, URI TEXT);";

            sqLiteDatabase.execSQL(query);

            //tabla que mantiene las notificaciones de evgenie
            query = "CREATE TABLE NOTIFICATION (ID INTEGER PRIMARY KEY AUTOINCREMENT, TYPE NUMERIC, EVENT_ID TEXT, DATE NUMERIC, EVENT_START_DATE NUMERIC, SUBJECT TEXT, CONTENT TEXT, EXTRA_DATA TEXT, HANDLED NUMERIC DEFAULT 0);";
            sqLiteDatabase.execSQL(query);

            //tabla que guarda el estado de los documentos a enviar
            query = "CREATE TABLE PUSH_CHANGE_STATE (DOC_ID  TEXT PRIMARY KEY, EVENT_ID TEXT, STATE TEXT,CREATION_DATE NUMERIC, DOC_TYPE TEXT);";
            sqLiteDatabase.execSQL(query);

            //tabla que guarda los recursos descargados
            query = "CREATE TABLE DOWNLOAD (EVENT_ID TEXT, PARENT_CONTRIBUTION_ID TEXT, DOWNLOAD_ID NUMERIC, MIME_TYPE TEXT, URL TEXT,MEDIA_URL TEXT,DOWNLOAD_FILE TEXT,BUNDLE_ID TEXT );";
            sqLiteDatabase.execSQL(query);

            //tabla que mantiene datos de sincronización de eventos con el device
            query = "CREATE TABLE EVENT_DEVICE_DATA (EVENT_ID TEXT PRIMARY KEY, PULL_STATE TEXT, CONFLICT NUMERCIC,HASH TEXT);";
            sqLiteDatabase.execSQL(query);


            //tabla de eventos importados
            query = "CREATE TABLE IMPORTED_EVENTS (EVENT_ID NUMERIC PRIMARY KEY);";
            sqLiteDatabase.execSQL(query);

            //tabla de documentos con hash
            query = "CREATE TABLE DOCUMENT_DATA (DOC_ID TEXT PRIMARY KEY,HASH TEXT);";
            sqLiteDatabase.execSQL(query);


        } catch (Exception e) {
            // The exception is swallowed here, so the helper still opens the database even if
            // tables are missing.
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Handles only the step from version 1 to 2, adding the PARENT_CONTRIBUTION_ID column that
     * saveDownloadCapture and queryDownloads use; any other pair of versions leaves the schema as
     * it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The same statement run on a table that already has the column fails and is only logged.
        if (oldVersion == 1 && newVersion == 2) {
            String query;
            try {
                //tabla que guarda los recursos descargados
                query = "ALTER TABLE  DOWNLOAD ADD COLUMN PARENT_CONTRIBUTION_ID TEXT";
                sqLiteDatabase.execSQL(query);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the writable or the readable database, depending on mWriter; if opening fails it
     * logs the error and returns null.
     */
    private SQLiteDatabase getDatabase(boolean mWriter) {
        try {
            return mWriter ? this.getWritableDatabase() : this.getReadableDatabase();
        } catch (Exception ex) {
            Exception ex2 = ex;
            while (true) {
                logger.error("" + ex2.getMessage(), ex2);
                try {
                    return null;
                } catch (Exception e) {
                    ex2 = e;
                }
            }
        }
    }


    /**
     * Callers take the lock before getDatabase and release it in a finally block, so each call
     * must be paired with releaseLock using the same flag.
     */
    private void acquireLock(boolean write) {
        try {
            if (write)
                writeLock.lock();
            else
                readLock.lock();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Unlocking a lock that this thread does not hold throws, which is caught and logged here
     * rather than passed to the caller.
     */
    private void releaseLock(boolean write) {
        try {
            if (write)
                writeLock.unlock();
            else
                readLock.unlock();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Accepts null, since a query that threw leaves the cursor unset when the finally block runs.
     */
    private void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }


    /**
     * Passing no selection returns every row of NOTIFICATION, newest DATE first.
     */
    @Override
    public final List<EvEventNotification> getNotifications() {
        return queryNotifications(null, null);
    }


    /**
     * Shared reader for every notification query: takes the read lock, runs the given selection
     * and maps each row onto an EvEventNotification. The result is never null; if the database is
     * null or the query fails, the exception is logged and the rows gathered so far, possibly
     * none, are returned.
     */
    private List<EvEventNotification> queryNotifications(String mSelection, String[] mSelectionArgs) {
        // Taken before getDatabase, and the finally block releases it even when the query throws.
        acquireLock(false);
        //obtenemos la instancia de la base de datos
        SQLiteDatabase database = getDatabase(false);
        Cursor cursor = null;
        List<EvEventNotification> notificationsResult = new ArrayList<EvEventNotification>();

        // The column order in the projection fixes the indexes 0 to 8 read below, so adding a
        // column means shifting those indexes too.
        try {
            //query para obtener las notificaciones
            cursor = database.query("NOTIFICATION", new String[]{"ID", "TYPE", "EVENT_ID", "DATE", "EVENT_START_DATE", "SUBJECT", "CONTENT", "HANDLED", "EXTRA_DATA"}, mSelection, mSelectionArgs, null, null, "DATE DESC");

            // moveToFirst is false for an empty result, which skips the loop and leaves the list
            // empty.
            if (cursor.moveToFirst()) {
                do {
                    // Each notification is built with the current estimated server time before its
                    // stored fields are copied in.
                    EvEventNotification notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());
                    notification.setId(cursor.getLong(0));
                    notification.setType(cursor.getInt(1));
                    notification.setEventId(cursor.getString(2));
                    notification.setDate(cursor.getLong(3));
                    notification.setEventStartDate(cursor.getLong(4));
                    notification.setSubject(cursor.getString(5));
                    notification.setContent(cursor.getString(6));
                    // Any non-zero HANDLED counts as handled; a NULL HANDLED reads as 0 and so as
                    // not handled.
                    notification.setHandled(cursor.getInt(7) != 0);
                    notification.setExtraData(cursor.getString(8));
                    notificationsResult.add(notification);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeCursor(cursor);
            // Released after the cursor is closed, so no other thread writes while rows are still
            // being read.
            releaseLock(false);
        }

        //retornamos el resultado
        return notificationsResult;
    }


    /**
     * Matches a single TYPE. The code arrives as a string argument, and the column's NUMERIC
     * affinity converts it back to a number, so "3" matches a stored 3. When isReported is true,
     * only rows with HANDLED 0 or NULL are kept.
     */
    @Override
    public final List<EvEventNotification> getNotificationsByCode(int cod, boolean isReported) {
        String where = "TYPE = ?";
        String[] args = new String[1];
        args[0] = String.valueOf(cod);
        if (isReported) {
            where = where + " AND (HANDLED = 0 OR HANDLED IS NULL)";
        }
        return queryNotifications(where, args);
    }

    /**
     * Builds one placeholder per code, and the codes array itself is passed as the arguments, so
     * its length and order must match the placeholders. For codes {"3","9"} the selection is
     * "(TYPE = ? OR TYPE = ?)". codes must not be null.
     */
    @Override
    public final List<EvEventNotification> getNotificationsByIds(String[] codes, boolean isReported) {
        int i;
        String where = "";
        // An empty array skips the query and returns a new empty list.
        if (codes.length > 0) {
            String where2 = where + "(";
            int nextIndex = 0;
            while (true) {
                i = nextIndex;
                if (i >= codes.length) {
                    break;
                }
                // The " OR " goes between terms only, so the last term ends the string before the
                // closing bracket.
                where2 = where2 + "TYPE = ?";
                if (i < codes.length - 1) {
                    where2 = where2 + " OR ";
                }
                nextIndex = i + 1;
            }
            where = where2 + ")";
            // The parentheses around the OR chain keep this AND applied to every TYPE term, not
            // only the last one.
            if (isReported) {
                where = where + " AND (HANDLED = 0 OR HANDLED IS NULL)";
            }
            return queryNotifications(where, codes);
        }
        return new ArrayList<EvEventNotification>();
    }

    /**
     * Inserts a new row and writes the generated ID back into the given notification, so the
     * caller can later pass it to removeNotification or markNotificationSent.
     */
    @Override
    public final void saveNotification(EvEventNotification notification) {
        acquireLock(true);

        ContentValues values = new ContentValues();
        //obtenemos la instancia de la base de datos
        SQLiteDatabase database = getDatabase(true);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is
        // stored as the notification's id.
        try {
            //guardamos los datos de la notificación
            values.put("TYPE", notification.getType());
            values.put("EVENT_ID", notification.getEventId());
            values.put("DATE", notification.getDate());
            values.put("EVENT_START_DATE", notification.getEventStartDate());
            values.put("SUBJECT", notification.getSubject());
            values.put("CONTENT", notification.getContent());
            // The boolean is put as is; SQLite on Android stores it as 1 or 0, which is what
            // queryNotifications and the HANDLED = 0 filters compare against.
            values.put("HANDLED", notification.isHandled());
            values.put("EXTRA_DATA", notification.getExtraData());

            //guardamos los cambios
            notification.setId(database.insert("NOTIFICATION", (String) null, values));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Deletes at most one row, since ID is the table's primary key; an unknown id changes nothing.
     */
    @Override
    public final void removeNotification(long id) {
        acquireLock(true);

        //obtenemos la instancia de la base de datos
        SQLiteDatabase database = getDatabase(true);
        try {
            database.delete("NOTIFICATION", "ID = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Sets HANDLED to 1 for the row with this ID, so it drops out of countNotifications and of
     * every query that filters on HANDLED = 0.
     */
    @Override
    public final void markNotificationSent(long notificationId) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("HANDLED", 1);
            // SQLite column names are case-insensitive, so "id" here matches the ID column.
            database.update("NOTIFICATION", contentValues, " id = ?", new String[]{String.valueOf(notificationId)});
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Returns the number of rows with HANDLED exactly 0; rows with NULL HANDLED are not counted
     * because the comparison is not true for NULL.
     */
    @Override
    public final int countNotifications() {
        Cursor cursor = null;
        acquireLock(false);
        //obtenemos la instancia de la base de datos
        SQLiteDatabase database = getDatabase(false);
        // The return inside the try still runs the finally block, so the cursor is closed and the
        // lock released before the count reaches the caller.
        try {
            //query para obtener cantidad
            cursor = database.rawQuery("SELECT COUNT(ID) AS count FROM NOTIFICATION WHERE HANDLED = 0", (String[]) null);

            //leer counto de la consulta
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeCursor(cursor);
            releaseLock(false);
        }

        //retornamos el resultado
        return 0;
    }


    /**
     * Removes every notification whose EVENT_ID equals the given id, whatever its type or handled
     * state.
     */
    @Override
    public final void removeNotificationsByEvent(String eventId) {
        acquireLock(true);

        //obtenemos la instancia de la base de datos
        SQLiteDatabase database = getDatabase(true);
        try {
            database.delete("NOTIFICATION", "EVENT_ID = ?", new String[]{eventId});
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }


    /**
     * Only type 3 rows for this event that have HANDLED 0; rows with NULL HANDLED are left out.
     */
    @Override
    public final List<EvEventNotification> getNotificationsForEvent(String eventId) {
        return queryNotifications("EVENT_ID = ? AND TYPE = 3 AND HANDLED = 0", new String[]{eventId});
    }

    /**
     * No arguments are passed because the selection has no placeholders.
     */
    @Override
    public final List<EvEventNotification> getPendingNotifications() {
        return queryNotifications("TYPE = 6 AND HANDLED = 0", null);
    }

    /**
     * The category id is matched against EVENT_ID; unhandled rows for it are fetched first and
     * then filterNotifications drops types 10, 2 and 1.
     */
    @Override
    public final List<EvEventNotification> getNotificationsForCategory(String categoryId) {
        final List<EvEventNotification> notifications = queryNotifications("EVENT_ID = ? AND HANDLED = 0", new String[]{categoryId});
        return filterNotifications(notifications);
    }

    /**
     * Keeps unhandled rows whose EVENT_ID is neither NULL nor empty, then applies the same type
     * filter as getNotificationsForCategory.
     */
    @Override
    public final List<EvEventNotification> getUnreadNotifications() {
        final List<EvEventNotification> notifications = queryNotifications("EVENT_ID IS NOT NULL AND EVENT_ID != ? AND HANDLED = 0", new String[]{""});
        return filterNotifications(notifications);
    }

    /**
     * Works on the list in memory and returns a new list in the same order, leaving the input
     * unchanged. For types [3, 2, 6, 1] the result holds the 3 and the 6.
     */
    private static List<EvEventNotification> filterNotifications(final List<EvEventNotification> notifications) {
        final List<EvEventNotification> result = new ArrayList<EvEventNotification>();
        for (EvEventNotification notification : notifications) {
            //types 10, 2 and 1 are left out of the result
            if (notification.getType() != 10
                    && notification.getType() != 2
                    && notification.getType() != 1) {
                result.add(notification);
            }

        }
        return result;
    }


    /**
     * Takes the write lock because it sets HANDLED to 1 for every unhandled row of the event, and
     * returns how many rows it changed. A second call right after returns 0, since those rows are
     * now handled.
     */
    @Override
    public final int countNotificationsForEvent(String eventId) {
        int updated = 0;
        acquireLock(true);


        //obtenemos la instancia de la base de datos
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("HANDLED", 1);
            // Stays 0 if the update throws, so a failure looks the same as an event with no
            // unhandled rows.
            updated = database.update("NOTIFICATION", contentValues, " EVENT_ID = ? AND (HANDLED = 0 OR HANDLED IS NULL)", new String[]{eventId});
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }

        return updated;
    }

    /**
     * Returns notifications of type 9 whose EVENT_ID holds the given device id; the "9" string is
     * matched through the column's NUMERIC affinity.
     */
    @Override
    public final List<EvEventNotification> getNotificationsForDevice(String deviceId) {
        List<EvEventNotification> notificationsResult = null;
        // queryNotifications catches its own errors and returns a list, so in practice this catch
        // only covers errors outside it.
        try {
            //query para obtener las notificaciones
            notificationsResult = queryNotifications("TYPE = ? AND EVENT_ID = ?", new String[]{"9", deviceId});

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        //retornamos el resultado
        return notificationsResult;
    }


    /**
     * Updates the document state
     */
    @Override
    public final void saveDocumentPushChange(DocumentPushChangeState documentPushChangeState) {
        // Writes with CONFLICT_REPLACE on the DOC_ID primary key, so each document keeps one row.
        // The old row is deleted and a new one inserted, which resets CREATION_DATE to now and
        // leaves EVENT_ID or DOC_TYPE NULL when they were not given this time.
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("DOC_ID", documentPushChangeState.getDocId());
            if (documentPushChangeState.getEventId() != null)
                values.put("EVENT_ID", documentPushChangeState.getEventId());
            if (documentPushChangeState.getDocType() != null)
                values.put("DOC_TYPE", documentPushChangeState.getDocType());
            // The state must be set; a null state throws here, which is logged and nothing is
            // saved.
            values.put("STATE", documentPushChangeState.getState().name());
            values.put("CREATION_DATE", System.currentTimeMillis());
            database.insertWithOnConflict("PUSH_CHANGE_STATE", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            releaseLock(true);
        }
    }


    /**
     * Gets the state of a document
     */
    @Override
    public final List<DocumentPushChangeState> getDocumentPushChanges(String docId) {
        // DOC_ID is the table's primary key, so the list holds at most one entry.
        return queryPushChangeStates("DOC_ID = ?", new String[]{docId});
    }

    /**
     * Shared reader for PUSH_CHANGE_STATE. It never returns null, and on any error it returns the
     * rows mapped before the failure.
     */
    private List<DocumentPushChangeState> queryPushChangeStates(String where, String[] args) {
        acquireLock(false);
        List<DocumentPushChangeState> result = new ArrayList<DocumentPushChangeState>();
        SQLiteDatabase database = getDatabase(false);

        Cursor cursor = null;
        try {
            cursor = database.query("PUSH_CHANGE_STATE", new String[]{"DOC_ID", "EVENT_ID", "DOC_TYPE", "STATE", "CREATION_DATE", "ROWID"}, where, args, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    DocumentPushChangeState action = new DocumentPushChangeState();
                    action.setDocId(cursor.getString(0));
                    action.setEventId(cursor.getString(1));
                    action.setDocType(cursor.getString(2));
                    // A NULL or empty STATE leaves the object's state unset rather than failing
                    // the whole row.
                    String cs = cursor.getString(3);
                    if (cs != null && !"".equals(cs)) {
                        DocumentPushChangeState.ENUM_CHANGE_STATE changeState = null;
                        try {
                            // valueOf throws for a name that is not in the enum; that is logged
                            // and the state is set to null, so the row is still returned.
                            changeState = DocumentPushChangeState.ENUM_CHANGE_STATE.valueOf(cs);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                        action.setState(changeState);
                    }
                    action.setCreationDate(cursor.getLong(4));
                    // SQLite's implicit ROWID is read as text and kept on the object.
                    action.setRowId(cursor.getString(5));
                    result.add(action);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeCursor(cursor);
            releaseLock(false);
        }

        return result;
    }

    /**
     * A null or empty list returns an empty result without touching the database or the lock.
     */
    @Override
    public final List<DocumentPushChangeState> getDocumentPushChangesByState(List<DocumentPushChangeState.ENUM_CHANGE_STATE> states) {

        if (states == null || states.size() == 0) {
            return new ArrayList<DocumentPushChangeState>();
        }

        String where = "";

        String[] args = new String[states.size()];

        // Builds one "STATE = ? " term per state, joined with " OR ", while filling args with the
        // enum names in the same order. Two states give "STATE = ?  OR STATE = ? ".
        for (int i = 0; i < states.size(); i++) {
            where += ("STATE = ? ");
            if (i != states.size() - 1) {
                where += " OR ";
            }
            args[i] = states.get(i).name();
        }

        // With no other condition, the OR chain needs no parentheses.
        return queryPushChangeStates(where, args);

    }

    /**
     * Deletes every push state row tied to the event.
     */
    @Override
    public final void removeDocumentPushChanges(String eventId) {
        // A null event id returns without taking the lock or touching the database.
        if (eventId != null) {
            acquireLock(true);
            SQLiteDatabase database = getDatabase(true);
            try {
                database.delete("PUSH_CHANGE_STATE", "EVENT_ID = ?", new String[]{eventId});
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                releaseLock(true);
            }
        }

    }


    /**
     * Sets STATE to SYNCED on every row of PUSH_CHANGE_STATE; the NOTIFICATION table is not
     * touched.
     */
    @Override
    public final void clearNotifications() {
        acquireLock(true);

        //obtenemos la instancia de la base de datos
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("STATE", DocumentPushChangeState.ENUM_CHANGE_STATE.SYNCED.name());
            // A null where clause makes the update apply to all rows.
            database.update("PUSH_CHANGE_STATE", values, null, null);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Stores one download record. DOWNLOAD declares no primary key or unique column, so the
     * replace conflict rule never fires and each call adds a new row, even for a DOWNLOAD_ID
     * already stored.
     */
    @Override
    public final void saveDownloadCapture(EvgenieDownloadCapture capture) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("EVENT_ID", capture.getEventId());
            values.put("PARENT_CONTRIBUTION_ID", capture.getParentContributionId());
            values.put("DOWNLOAD_ID", capture.getDownloadId());
            values.put("MIME_TYPE", capture.getMimeType());
            values.put("URL", capture.getUrl());
            values.put("MEDIA_URL", capture.getMediaUrl());
            // getDownloadFile must not be null; otherwise the exception is logged and no row is
            // written.
            values.put("DOWNLOAD_FILE", capture.getDownloadFile().getAbsolutePath());
            values.put("BUNDLE_ID", capture.getBundleId());
            database.insertWithOnConflict("DOWNLOAD", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Shared reader for DOWNLOAD, built the same way as the other query helpers: read lock,
     * projection order fixing the indexes, and a list that is never null.
     */
    private List<EvgenieDownloadCapture> queryDownloads(String where, String[] args) {
        acquireLock(false);
        List<EvgenieDownloadCapture> result = new ArrayList<EvgenieDownloadCapture>();
        SQLiteDatabase database = getDatabase(false);

        Cursor cursor = null;
        try {
            cursor = database.query("DOWNLOAD", new String[]{"EVENT_ID", "PARENT_CONTRIBUTION_ID", "DOWNLOAD_ID", "MIME_TYPE", "URL", "MEDIA_URL", "DOWNLOAD_FILE", "BUNDLE_ID"}, where, args, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    EvgenieDownloadCapture capture = new EvgenieDownloadCapture();
                    capture.setEventId(cursor.getString(0));
                    capture.setParentContributionId(cursor.getString(1));
                    capture.setDownloadId(cursor.getLong(2));
                    capture.setMimeType(cursor.getString(3));
                    capture.setUrl(cursor.getString(4));
                    capture.setMediaUrl(cursor.getString(5));
                    String downloadFilePath = cursor.getString(6);
                    // A NULL or empty path leaves the capture without a File rather than creating
                    // one for an empty name.
                    if (downloadFilePath != null && !"".equals(downloadFilePath)) {
                        capture.setDownloadFile(new File(downloadFilePath));
                    }
                    capture.setBundleId(cursor.getString(7));
                    result.add(capture);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeCursor(cursor);
            releaseLock(false);
        }

        return result;
    }


    /**
     * Returns the first row for the download id or null when there is none; if several rows share
     * the id, which one comes first is not specified.
     */
    @Override
    public final EvgenieDownloadCapture getDownloadCapture(long downloadId) {

        List<EvgenieDownloadCapture> result = queryDownloads("DOWNLOAD_ID = ?", new String[]{String.valueOf(downloadId)});

        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Deletes every row with this DOWNLOAD_ID, so repeated saves for one download are all removed
     * together.
     */
    @Override
    public final void deleteDownloadCapture(long downloadId) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            database.delete("DOWNLOAD", "DOWNLOAD_ID = ?", new String[]{String.valueOf(downloadId)});
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Reader for EVENT_DEVICE_DATA; a stored PULL_STATE that does not match an EnumPullState name
     * is logged and the pull state is left unset.
     */
    private List<EventDeviceData> queryEventDeviceData(String where, String[] args) {
        acquireLock(false);
        List<EventDeviceData> result = new ArrayList<EventDeviceData>();
        SQLiteDatabase database = getDatabase(false);

        Cursor cursor = null;
        try {
            cursor = database.query("EVENT_DEVICE_DATA", new String[]{"EVENT_ID", "PULL_STATE", "CONFLICT", "ROWID", "HASH"}, where, args, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    EventDeviceData item = new EventDeviceData();
                    item.setEventId(cursor.getString(0));
                    String state = cursor.getString(1);
                    if (state != null && !"".equals(state)) {
                        try {
                            item.setPullState(EnumPullState.valueOf(state));
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }

                    // Any non-zero CONFLICT value reads as true, whether it was stored as a
                    // boolean by saveEventDevice or as 1 by updateEventDevice.
                    item.setConflict(cursor.getInt(2) != 0);
                    item.setHash(cursor.getString(4));

                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeCursor(cursor);
            releaseLock(false);
        }

        return result;
    }

    /**
     * Returns null when the event has no row. EVENT_ID is the table's primary key, so more than
     * one row is not expected; if it happens, the first is returned after a warning.
     */
    @Override
    public final EventDeviceData getEventDevice(String eventId) {

        List<EventDeviceData> result = queryEventDeviceData("EVENT_ID = ?", new String[]{eventId});

        if (result.size() == 0) {
            return null;
        }
        if (result.size() > 1) {
            logger.warn("More than one EventDeviceData for event " + eventId);
        }
        return result.get(0);
    }

    /**
     * Inserts the row when none exists for the event, otherwise updates it. The check calls
     * getEventDevice, which takes the read lock while this thread holds the write lock;
     * ReentrantReadWriteLock allows that, so no deadlock occurs.
     */
    @Override
    public final void saveEventDevice(EventDeviceData eventDevice) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("EVENT_ID", eventDevice.getEventId());
            values.put("PULL_STATE", eventDevice.getPullState().name());
            values.put("CONFLICT", eventDevice.isConflict());
            values.put("HASH", eventDevice.getHash());
            // The read and the write happen under the same write lock, so no other thread can add
            // the row between the check and the insert.
            if (getEventDevice(eventDevice.getEventId()) == null)
                database.insert("EVENT_DEVICE_DATA", null, values);
            else
                database.update("EVENT_DEVICE_DATA", values, "EVENT_ID = ?", new String[]{eventDevice.getEventId()});
        } catch (Exception ex) {
            logger.error("" + ex.getMessage());
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Removes the event's row; EVENT_ID is the primary key, so at most one row is deleted.
     */
    @Override
    public final void clearDevicesForEvent(String eventId) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            database.delete("EVENT_DEVICE_DATA", "EVENT_ID = ?", new String[]{eventId});
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Updates only; when no row exists for the event, zero rows change and nothing is added.
     */
    @Override
    public final void updateEventDevice(EventDeviceData eventDevice) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("EVENT_ID", eventDevice.getEventId());
            values.put("PULL_STATE", eventDevice.getPullState().name());
            values.put("CONFLICT", eventDevice.isConflict() ? 1 : 0);
            values.put("HASH", eventDevice.getHash());
            // A null pull state throws while building the values above, so the update is skipped
            // and only the message is logged.
            database.update("EVENT_DEVICE_DATA", values, "EVENT_ID = ?", new String[]{eventDevice.getEventId()});
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Builds the same values as updateEventDevice but inserts a new row instead of removing one.
     */
    @Override
    public final void deleteEventDevice(EventDeviceData eventDevice) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("EVENT_ID", eventDevice.getEventId());
            values.put("PULL_STATE", eventDevice.getPullState().name());
            values.put("CONFLICT", eventDevice.isConflict() ? 1 : 0);
            values.put("HASH", eventDevice.getHash());


            // EVENT_ID is the primary key, so when a row for the event already exists the plain
            // insert fails with -1 and the stored row stays as it was.
            database.insert("EVENT_DEVICE_DATA", null, values);
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            releaseLock(true);
        }
    }


    /**
     * Reader for DOCUMENT_DATA, mapping the two columns onto DocumentData in projection order.
     */
    private List<DocumentData> queryDocuments(String where, String[] args) {
        acquireLock(false);
        List<DocumentData> result = new ArrayList<DocumentData>();
        SQLiteDatabase database = getDatabase(false);

        Cursor cursor = null;
        try {
            cursor = database.query("DOCUMENT_DATA", new String[]{"DOC_ID", "HASH"}, where, args, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    DocumentData item = new DocumentData();
                    item.setDocId(cursor.getString(0));
                    item.setHash(cursor.getString(1));

                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeCursor(cursor);
            releaseLock(false);
        }

        return result;
    }

    /**
     * Returns null when the document has no row; DOC_ID is the primary key, so the warning only
     * covers an unexpected duplicate.
     */
    @Override
    public final DocumentData getDocument(String doc) {

        List<DocumentData> result = queryDocuments("DOC_ID = ?", new String[]{doc});

        if (result.size() == 0) {
            return null;
        }
        if (result.size() > 1) {
            logger.warn("More than one DocumentData for doc " + doc);
        }
        return result.get(0);
    }


    /**
     * Removes the document's hash row; the logged count is 0 when the id was not stored.
     */
    @Override
    public final void deleteDocument(String doc) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            // delete returns the number of rows removed, which here is 0 or 1.
            int ret = database.delete("DOCUMENT_DATA", "DOC_ID = ?", new String[]{doc});
            logger.info("Deleted " + ret + " from DOCUMENT_DATA");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Runs an update only, so a document with no stored row gets none; the row has to be created
     * first with updateDocument.
     */
    @Override
    public final void saveDocument(DocumentData document) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("DOC_ID", document.getDocId());
            values.put("HASH", document.getHash());
            // The DOC_ID in the values equals the one in the where clause, so the key never
            // changes and only HASH is rewritten.
            database.update("DOCUMENT_DATA", values, "DOC_ID = ?", new String[]{document.getDocId()});
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Runs a plain insert, so it creates the row only when none exists; with DOC_ID as the primary
     * key, a second call for the same id fails and keeps the old hash.
     */
    @Override
    public final void updateDocument(DocumentData document) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("DOC_ID", document.getDocId());
            values.put("HASH", document.getHash());
            // insert returns -1 on a constraint conflict instead of throwing, so the catch below
            // does not see that case.
            database.insert("DOCUMENT_DATA", null, values);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            releaseLock(true);
        }
    }

    /**
     * Records the code in IMPORTED_EVENTS; hasNotificationCode later reports whether it is there.
     * Nothing in this method reads or deletes notifications.
     */
    @Override
    public final void clearByCode(int notificationCode) {
        acquireLock(true);
        SQLiteDatabase database = getDatabase(true);
        try {
            ContentValues values = new ContentValues();
            values.put("EVENT_ID", notificationCode);
            // With EVENT_ID as the primary key, CONFLICT_REPLACE makes a repeated code overwrite
            // its own row, so the table works as a set and a duplicate call is harmless.
            database.insertWithOnConflict("IMPORTED_EVENTS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            releaseLock(true);
        }
    }


    /**
     * Returns true when the code was stored by clearByCode. The string argument matches the
     * NUMERIC EVENT_ID through column affinity.
     */
    @Override
    public final boolean hasNotificationCode(int notificationCode) {
        Cursor cursor = null;
        acquireLock(false);
        SQLiteDatabase database = getDatabase(false);
        try {
            String[] args = new String[1];
            args[0] = String.valueOf(notificationCode);
            cursor = database.query("IMPORTED_EVENTS", new String[]{"EVENT_ID"}, "EVENT_ID = ?", args, null, null, null);
            // moveToFirst is true as soon as one matching row exists, so the rows themselves are
            // never read.
            return cursor.moveToFirst();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            closeCursor(cursor);
            releaseLock(false);
        }

        // Reached only when the query threw, so an error reads the same as an absent code.
        return false;
    }
}
