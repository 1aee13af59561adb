/*
 * Owns the app's single Couchbase Lite database and tells observers about data changes. The first
 * instance gets CouchbaseDatabaseImpl by reflection, opens or creates "evgenie_db", registers four
 * named replication filters and forwards every database change to DatabaseChangeHandler.
 * notifyChanged is the shared route to observers. reset deletes the database in the background and
 * builds a new singleton. Compaction is deferred through a stored preference that
 * markCompactNeeded sets and compactIfNeeded acts on.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.EvgenieEventUserData;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.sync.SyncFacade;
import com.alnomex.evgenie.task.BackgroundTask;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager extends Observable
{
	private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);

	private static DatabaseManager instance;

    /**
     * Static, so it outlives instances. While it is non-null the constructor opens nothing, so it
     * must be cleared before a new instance is built.
     */
    private static DatabaseSource databaseFactory;

	private Database database;
	
	private Database.ChangeListener changeListener;
	
	/**
	 * Set while a reset runs, so that overlapping reset calls return at once.
	 */
	private AtomicBoolean clearing = new AtomicBoolean(false);
	
	private DatabaseManager()
	{
        if (databaseFactory == null) {
            try {

                String databaseFactoryClassName = "com.alnomex.evgenie.couchbase.CouchbaseDatabaseImpl";

                Class clazz = Class.forName(databaseFactoryClassName);
                Method method = clazz.getDeclaredMethod("getInstance");
                // getInstance is static, so invoke takes a null target.
                databaseFactory = (DatabaseSource) method.invoke(null);
                try {
                    final Manager manager = databaseFactory.openManager();

                    DatabaseOptions options = new DatabaseOptions();
                    options.setCreate(true);
                    database = manager.openDatabase("evgenie_db", options);

                    ReplicationFilter baseFilter = new ReplicationFilter() {
                        @Override
                        public boolean filter(SavedRevision savedRevision, Map<String, Object> stringObjectMap) {
                            return isReplicableRevision(savedRevision);
                        }
                    };

                    ReplicationFilter excludeConflictFilter = new ReplicationFilter() {
                        @Override
                        public boolean filter(SavedRevision savedRevision, Map<String, Object> stringObjectMap) {
                            return isReplicableRevision(savedRevision) && !isConflictedEventData(savedRevision);
                        }
                    };

                    ReplicationFilter noMediaFilter = new ReplicationFilter() {
                        @Override
                        public boolean filter(final SavedRevision savedRevision, final Map<String, Object> params) {
                            boolean result = isReplicableRevision(savedRevision);

                            if (result) {
                                result = shouldReplicateMedia(savedRevision, true) && !isConflictedEventData(savedRevision);
                            }

                            return result;
                        }
                    };

                    ReplicationFilter mediaOnlyFilter = new ReplicationFilter() {
                        @Override
                        public boolean filter(SavedRevision savedRevision, Map<String, Object> stringObjectMap) {
                            boolean result = isReplicableRevision(savedRevision);

                            if (result) {
                                result = shouldReplicateMedia(savedRevision, false);
                            }
                            return result;
                        }
                    };

                    // FILTER_NO_MEDIA and FILTER_MEDIA_ONLY split replicable documents by media
                    // type. Only FILTER_EXCLUDE_CONFLICT_EVENTS and FILTER_NO_MEDIA also drop
                    // conflicted event data.
                    database.setFilter("FILTER_BASE", baseFilter);
                    database.setFilter("FILTER_EXCLUDE_CONFLICT_EVENTS", excludeConflictFilter);
                    database.setFilter("FILTER_NO_MEDIA", noMediaFilter);
                    database.setFilter("FILTER_MEDIA_ONLY", mediaOnlyFilter);

                    changeListener = new  Database.ChangeListener() {
                        @Override
                        public void changed(final Database.ChangeEvent event) {
                            try {
                                DatabaseChangeHandler.getInstance().onDatabaseChanged(event);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    };

                    database.addChangeListener(changeListener);
                } catch (final Exception e) {
                    // If the manager or database cannot be opened, the instance still exists and
                    // getDatabase returns null.
                    logger.error("Cannot get Database", e);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
	}

	public static synchronized DatabaseManager getInstance()
	{
		if (null == instance)
		{
			instance = new DatabaseManager();
		}

		return instance;
	}

	/**
	 * A revision replicates only when its docType is non-null and not "InitialConfigItem" and its
	 * archived flag is absent or false. For example, docType "EventData" with archived true is
	 * held back.
	 */
	public static boolean isReplicableRevision(final SavedRevision savedRevision) {
		String docType = (String) savedRevision.getProperty("docType");

		Boolean archived = (Boolean) savedRevision.getProperty("archived");
		if (archived == null) {
			archived = false;
		}

        return !(docType == null || archived || docType.equals("InitialConfigItem"));
	}

    /**
     * An event whose device data is flagged as in conflict is kept out of the push.
     */
    private static boolean isConflictedEventData(final SavedRevision savedRevision) {
        if (!"EventData".equals(savedRevision.getProperty("docType"))) {
            return false;
        }
        // The document id is used as the event id for the device-data lookup.
        EventDeviceData eventDeviceData = DataAccess.getInstance().getEventDeviceData(savedRevision.getDocument().getId());
        return eventDeviceData != null && eventDeviceData.isConflict();
    }

    private static boolean shouldReplicateMedia(final SavedRevision savedRevision, final boolean excludeMedia) {

        Object docType;
        boolean result;
        try {
            docType = savedRevision.getProperty("docType");

            if (!("Media".equals(docType) || "MediaContribution".equals(docType) || "ContributionAction".equals(docType))) {
                result = true;
            } else {
                result = false;
            }

        } catch (Exception ee) {
            logger.error(ee.getMessage(), ee);
            // If a property read throws, the revision passes under both flag values.
            return true;
        }

        // Returns excludeMedia == isNonMedia. With excludeMedia true, a "Media" document gives
        // false == true, which is false, so it is kept out, while non-media documents pass. With
        // excludeMedia false the answers flip, so only the three media types pass.
        return excludeMedia == result;
    }
			

	public final Database getDatabase()
	{
		return database;
	}

	public final synchronized void notifyChanged(Object data)
	{
		try
		{
			// EvEvent.class matches only the Class object itself, as reset passes it, and not an
			// EvEvent instance. These cases clear the cached event repository before observers
			// run.
			if (
			       EvEvent.class.equals(data)
                || data instanceof EvgenieEventData
                || data instanceof EvgenieEventUserData
			    ) {
				EventRepositoryHolder.reset();
			}
			
			// Observable.notifyObservers does nothing unless setChanged is called first.
			this.setChanged();
			this.notifyObservers(data);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}
	
	public final synchronized void reset()
	{
		// getAndSet lets only the first of concurrent calls proceed until the task's finally block
		// clears the flag.
		if(!clearing.getAndSet(true))
		{
			if(changeListener != null)
			{
				// The listener is removed first, so deleting the database does not feed changes to
				// DatabaseChangeHandler.
				getInstance().database.removeChangeListener(changeListener);
			}
			
			new BackgroundTask()
			{
				@Override
				public void run()
				{
					try
					{
						ResourceFacade.putBooleanPreference("key_initial_config_saved", false);

						getInstance().getDatabase().delete();
						// the next instance opens a new database only when no factory is kept: the
						// factory goes first, so an instance made meanwhile is not left without one
						databaseFactory = null;
						instance = null;
						// This getInstance call builds the new instance, which opens a fresh
						// database and registers the filters and listener again. Passing
						// EvEvent.class also resets EventRepositoryHolder.
						getInstance().notifyChanged(EvEvent.class);
					}
					catch (Exception ce)
					{
						logger.error(ce.getMessage()  + "", ce);
					}
					finally
					{
						// Runs even when deletion fails: close may restart the app while sync is
						// active, and then the sync service is stopped and started again.
						databaseFactory.close();
						SyncFacade.stopSyncService();
						SyncFacade.startSyncService();
						clearing.set(false);
					}
				}
					
			}.execute();
		}
	}
	
	public static void markCompactNeeded()
	{
		ResourceFacade.putBooleanPreference("key_pref_database_need_compact", true);
	}
	
	public static boolean isCompactNeeded()
	{
		return ResourceFacade.getBooleanPreference("key_pref_database_need_compact", false);
	}
	
	public final synchronized void compactIfNeeded()
	{
		if (ResourceFacade.getBooleanPreference("key_pref_database_need_compact", false))
		{
			try
			{
				long start = System.currentTimeMillis();
				getInstance().database.compact();
				long l = System.currentTimeMillis();
				// Integer division reports whole seconds, so 2500 ms is logged as 2.
				logger.info("Time to compact DB " + ((l - start) / 1000) + " secondes");
			}
			catch (CouchbaseLiteException e)
			{
				logger.error(e.getMessage(), e);
			}
			
			// The flag is cleared even when compaction fails, so it is not retried until
			// markCompactNeeded is called again.
			ResourceFacade.putBooleanPreference("key_pref_database_need_compact", false);
		}
	}

}
