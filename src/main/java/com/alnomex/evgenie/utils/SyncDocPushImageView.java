/*
 * Shows a per-document sync indicator. As an Observer it receives DocumentSyncStateEvent
 * notifications and ignores those for other documents. For its own document it asks DataAccess
 * whether any pending push change is still CHANGED, then switches between the changed and default
 * images on the UI thread. docId and activity must be set before events arrive, and without a
 * docId every event is ignored. finalize removes the view from DatabaseManager's observers.
 */
package com.alnomex.evgenie.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.observerevent.DocumentSyncStateEvent;
import com.alnomex.evgenie.sync.ChangeTracker;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDocPushImageView extends ImageView implements Observer
{
	static final Logger logger = LoggerFactory.getLogger(SyncDocPushImageView.class);
	public SyncDocPushImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public SyncDocPushImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/** The last resource id to display when nothing is in the pipeline to be synced. If not set, hides this view on default state.*/
	Integer defaultImageResId;
	/** The last resource id to display when something is in the pipeline to be synced. */
	Integer changedImageResId;
	/** The document this widget is attached to. Used in the update method to filter by document id. */
	private String docId;
	/** The surrounding activity this widget is placed in. Used to enable Activity.runOnUiThread() */
	Activity activity;
	
	/**
	 * The removal is wrapped so that a failure is only logged and super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			DatabaseManager.getInstance().deleteObserver(this);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		super.finalize();
	}
	
	/**
	 * Observable calls this on whichever thread sends the notification, so the state is worked out
	 * here and every view change is posted to the activity's UI thread.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		if (docId != null) //There's no point in running the entire method if there's no docId to compare with.
		{
			if (data != null && data instanceof DocumentSyncStateEvent)
			{
				if (docId.equals(((DocumentSyncStateEvent) data).getDocId())) //It checks if the ID of the event document matches the ID of this one.
				{
					ChangeTracker.getInstance();
					DataAccess.getInstance();
					List<DocumentPushChangeState> chStates = DataAccess.getDocumentPushChanges(docId);
					boolean changed = false;
					// One CHANGED entry is enough to show the changed state, and an empty list
					// falls through to the default state.
					for (DocumentPushChangeState chState : chStates)
					{
						if (DocumentPushChangeState.ENUM_CHANGE_STATE.CHANGED.equals(chState.getState()))
						{
							changed = true;
							break;
						}
					}
					
					final boolean animate = true;
					final boolean changedParam = changed;
					try
					{
						// Any failure to post the update is logged, and the view stays as it was.
						activity.runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{
								try
								{
									if (changedParam)
									{
										if (changedImageResId != null)
										{
											setImageResource(changedImageResId);
										}
										if (getVisibility() != View.VISIBLE)
										{
											setVisibility(View.VISIBLE);
										}
									}
									else
									{
										// With a default image the view keeps its visibility.
										// Without one it is hidden, and the next CHANGED state
										// makes it visible again.
										if (defaultImageResId != null)
										{
											setImageResource(defaultImageResId);
										}
										else if (getVisibility() != View.INVISIBLE)
										{
											setVisibility(View.INVISIBLE);
										}
										// Since animate is always true, the fade_repeat_x3
										// animation plays every time the document returns to the
										// default state.
										if (animate)
										{
											Animation a = AnimationUtils.loadAnimation(activity, R.anim.fade_repeat_x3);

											startAnimation(a);
										}
									}
								}
								catch (Exception e)
								{
									logger.error(e.getMessage(), e);
								}
							}
						});
					}
					catch (Exception ex)
					{
						logger.error(ex.getMessage(), ex);
					}
				}
			}
		}
	}
}
