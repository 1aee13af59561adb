/*
 * A started service that shows a small overlay at the top of the screen, above other apps and
 * without focus, inviting the user to open the app. onCreate adds the view and a close listener.
 * onStartCommand makes the discover view start StartActivity in a new task and stop this service.
 * Every failure in setup is caught and logged instead of thrown. onDestroy removes the view only
 * if it is still attached to a window.
 */
package com.alnomex.evgenie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alnomex.evgenie.app.R;

public class ShakeAlertWindow extends Service
{
	private final static String tag = "ShakeAlertWindow";
	private WindowManager windowManager;
	private Context context;

	private static ShakeAlertWindow instance;
	private View view;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		try{
		super.onCreate();

		context = this;

		instance = this;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		view = LayoutInflater.from(ShakeAlertWindow.this).inflate(R.layout.shake_alert_window, null);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP|Gravity.CENTER;
		layoutParams.windowAnimations = android.R.style.Animation_InputMethod;
		windowManager.addView(view, layoutParams);
		
		setupCloseButton();
		}
		catch( Exception ex ){Log.e(tag, ex.getMessage(), ex);}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try{
		// If onCreate failed before inflating, view is null here, and the resulting exception is
		// logged.
		view.findViewById(R.id.viewDiscover).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				startActivity(new Intent(ShakeAlertWindow.this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				stopService(new Intent(ShakeAlertWindow.this, ShakeAlertWindow.class));
			}
		});
		}
		catch( Exception ex ){Log.e(tag, ex.getMessage(), ex);}
		// The close listener is set again on each start; this is harmless because it only replaces
		// the same action.
		setupCloseButton();

		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setupCloseButton()
	{
		try{
		//Listen for user click on the 'close' image
		view.findViewById(R.id.viewClose).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				stopService(new Intent(ShakeAlertWindow.this, ShakeAlertWindow.class));
			}
		});
		}
		catch( Exception ex ){Log.e(tag, ex.getMessage(), ex);}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		instance = null;
		// The parent check skips removal when addView failed in onCreate and the view was never
		// attached.
		if(view != null && view.getParent() != null) windowManager.removeView(view);
	}

}
