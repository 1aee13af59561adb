/*
 * Service that keeps sync going while a user is logged in. A worker thread checks every 20 to 60
 * seconds whether sync is running or allowed. When sync is allowed, the thread logs in and starts
 * the sync service, then records the outcome in a static flag that every change broadcasts through
 * DatabaseManager's observers. The service also observes DatabaseManager, so it can switch the
 * flag on when a sync event arrives during syncing. The running field decides how long the loop
 * lives.
 */
package com.alnomex.evgenie.couchbase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.observerevent.SyncServiceEvent;
import com.alnomex.evgenie.observerevent.SyncServiceRefreshStateEvent;
import com.alnomex.evgenie.sync.ServerTimeFacade;
import com.alnomex.evgenie.sync.SyncController2;
import com.alnomex.evgenie.sync.SyncFacade;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SyncServiceObserver.
 */
public class SyncServiceObserver extends Service implements Observer
{
	/** The Constant logger. */
	static final Logger logger = LoggerFactory.getLogger(SyncServiceObserver.class);
	
	/** The sync enabled. */
	@SuppressWarnings("FieldCanBeLocal")
    private static boolean syncEnabled = true;
	
	/** The syncThread. */
	private Thread syncThread;

	/** The running. */
	volatile boolean running;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A new thread starts only when none exists or the previous loop has been told to stop, so
		// repeated start commands share one loop.
		if (AccountFacade.isLoggedIn() && (syncThread == null || !this.running))
		{
			syncThread = new Thread(new Runnable()
			{
				// Two-step cycle: a check that finds sync allowed but not running sets this flag,
				// and the next pass, about 20 seconds later, logs in and starts sync.
				boolean skipNextCheck = false;

				@Override
				public final void run()
				{
					try
					{
						while (SyncServiceObserver.this.running)
						{
							try
							{
								if (!this.skipNextCheck)
								{
									// While sync is running the flag stays on, and the next check
									// comes a minute later.
									if (SyncController2.getInstance().isSyncing())
                                    {
                                        setSyncEnabled(true);
                                        Thread.sleep(60000);
                                    }
									else if (ServerTimeFacade.isSyncAllowed())
									{
										this.skipNextCheck = true;
										Thread.sleep(20000);
									}
									else
									{
										setSyncEnabled(false);
										Thread.sleep(60000);
									}
								}
								else
								{
									this.skipNextCheck = false;
									
									// A failed login turns the flag off; in both cases the loop
									// goes back to checking after 60 seconds.
									if (AccountFacade.syncLogin())
									{
										SyncFacade.startSyncService();
									}
									else
									{
										setSyncEnabled(false);
									}
									
									Thread.sleep(60000);
								}
							}
							catch (Exception e)
							{
								// Exceptions, including an interrupted sleep, are logged and the
								// loop carries on; only running becoming false ends it.
								logger.error(e.getMessage(), e);
							}
						}
					}
					catch (Exception e1)
					{
						logger.error(e1.getMessage(), e1);
					}
				}
			});
			
			// Set before start, so the new thread's first loop test reads true.
			this.running = true;
			syncThread.start();
		}
		
		try
		{
			// Called on every start command; Observable ignores an observer that is already
			// registered.
			DatabaseManager.getInstance().addObserver(this);
		}
		catch (Exception e2)
		{
			logger.error(e2.getMessage(), e2);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContextWrapper#stopService(android.content.Intent)
	 */
	@Override
	public boolean stopService(Intent name)
	{
		this.running = false;
		stopObserving();
		return super.stopService(name);
	}
	
	/**
	 * Stop observing.
	 */
	private void stopObserving()
	{
		try
		{
			DatabaseManager.getInstance().deleteObserver(this);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		this.running = false;
		stopObserving();
		super.onDestroy();
	}
	
	/**
	 * Sets the sync enabled.
	 *
	 * @param enabled the new sync enabled
	 */
    static void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
        final SyncServiceRefreshStateEvent syncServiceRefreshStateEvent = new SyncServiceRefreshStateEvent();
        // Every call is broadcast as a SyncServiceRefreshStateEvent, even when the value has not
        // changed.
        DatabaseManager.getInstance().notifyChanged(syncServiceRefreshStateEvent);
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Observer#update(java.util.Observable,
	 * java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		try
		{
			if (data instanceof SyncServiceEvent && SyncController2.getInstance().isSyncing())
			{
				setSyncEnabled(true);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Checks if is sync enabled.
	 * 
	 * @return true, if is sync enabled
	 */
    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

}
