/*
 * Shows a full-width overlay window with a shaking image for as long as the service runs, and
 * takes it off screen when the service is destroyed. Everything is built once in onCreate, and
 * onDestroy undoes it.
 */
package com.alnomex.evgenie.capture;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alnomex.evgenie.app.R;

public class CaptureCloseHeadService extends Service {

    private WindowManager windowManager;
    private View closeView;
    private int screenHeight;
    private int screenWidth;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the overlay's lifetime follows only startService and
        // stopService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The screen size is read once at creation, so a later rotation does not move the window.
        screenHeight = this.windowManager.getDefaultDisplay().getHeight();
        screenWidth = this.windowManager.getDefaultDisplay().getWidth();

        closeView = LayoutInflater.from(this).inflate(R.layout.visit_service_close_layout, null);
        // Full width, wrapped height, not focusable and translucent pixel format.
        // Because the overlay never takes focus, key input still reaches the app underneath.
        WindowManager.LayoutParams closeViewLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // A gravity of TOP|LEFT makes x and y count from the top-left corner of the screen.
        closeViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The window's left edge starts at the horizontal middle and its top at the screen height.
        // For a 1080 by 1920 screen that asks for x 540 and y 1920.
        closeViewLayoutParams.x = screenWidth / 2;
        closeViewLayoutParams.y = screenHeight;
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        // The animation starts before the view is attached, so it is already running when the
        // window first shows.
        closeView.findViewById(R.id.imageView).startAnimation(shakeAnimation);
        windowManager.addView(closeView, closeViewLayoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (closeView != null){
            windowManager.removeView(closeView);
        }
    }


}
